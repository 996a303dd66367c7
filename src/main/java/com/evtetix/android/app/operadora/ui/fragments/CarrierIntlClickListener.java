/*
 * Opens the carrier dialog for the chip's international carrier, writing to the carrierIntl
 * detail, unless the fragment is locked.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;

class CarrierIntlClickListener implements View.OnClickListener {
    final SimChipFragment fragment;

    CarrierIntlClickListener(SimChipFragment simChipFragment) {
        this.fragment = simChipFragment;
    }

    @Override
    public void onClick(View view) {
        // While the fragment is locked, the click does nothing.
        if (!this.fragment.locked) {
            this.fragment.showCarrierDialog(this.fragment.simChip.getCarrierIntl(), "carrierIntl", false);
        }
    }
}
