/*
 * Opens the carrier dialog for the chip's cell carrier, writing to the carrierCell detail, unless
 * the fragment is locked.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;

class CarrierCellClickListener implements View.OnClickListener {
    final SimChipFragment fragment;

    CarrierCellClickListener(SimChipFragment simChipFragment) {
        this.fragment = simChipFragment;
    }

    @Override
    public void onClick(View view) {
        // While the fragment is locked, the click does nothing.
        if (!this.fragment.locked) {
            this.fragment.showCarrierDialog(this.fragment.simChip.getCarrierCell(), "carrierCell", false);
        }
    }
}
