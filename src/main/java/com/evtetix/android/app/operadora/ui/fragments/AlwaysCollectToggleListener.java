/*
 * Click handler for a SIM chip's always-collect checkbox. It copies the checkbox state into the
 * fragment's simChip under alwaysCollect, passes the chip to SimManager, and requests an
 * asynchronous save.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;

import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

class AlwaysCollectToggleListener implements View.OnClickListener {
    final SimChipFragment fragment;
    private final PreferenceView alwaysCollectPref;
    private final SimManager simManager;

    AlwaysCollectToggleListener(SimChipFragment simChipFragment, PreferenceView alwaysCollectPref, SimManager simManager) {
        this.fragment = simChipFragment;
        this.alwaysCollectPref = alwaysCollectPref;
        this.simManager = simManager;
    }

    @Override
    public void onClick(View view) {
        // Reads isChecked at the moment of the click instead of keeping its own copy, so the view
        // stays the single source of the value.
        this.fragment.simChip.putDetail("alwaysCollect", Boolean.valueOf(this.alwaysCollectPref.isChecked()));
        this.simManager.updateSim(this.fragment.simChip);
        this.simManager.saveSimsAsync();
    }
}
