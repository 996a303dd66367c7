/*
 * Opens the carrier dialog for the chip's main carrier, writing to the carrier detail, unless the
 * fragment is locked.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;

class CarrierClickListener implements View.OnClickListener {
    final SimChipFragment fragment;

    CarrierClickListener(SimChipFragment simChipFragment) {
        this.fragment = simChipFragment;
    }

    @Override
    public void onClick(View view) {
        // While the fragment is locked, the click does nothing.
        if (!this.fragment.locked) {
            this.fragment.showCarrierDialog(this.fragment.simChip.getCarrier(), "carrier", false);
        }
    }
}
