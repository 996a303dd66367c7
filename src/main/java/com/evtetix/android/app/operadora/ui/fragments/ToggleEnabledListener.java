/*
 * Click handler for a SIM chip's enabled checkbox. It stores the checkbox state under enabled on
 * simChip, then updates the chip in SimManager and requests an asynchronous save.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;

import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

class ToggleEnabledListener implements View.OnClickListener {
    final SimChipFragment fragment;
    private final PreferenceView enabledPref;
    private final SimManager simManager;

    ToggleEnabledListener(SimChipFragment simChipFragment, PreferenceView simEnablePref, SimManager simManager) {
        this.fragment = simChipFragment;
        this.enabledPref = simEnablePref;
        this.simManager = simManager;
    }

    @Override
    public void onClick(View view) {
        // updateSim is called before saveSimsAsync, so the save is requested only after the
        // manager holds the updated chip.
        this.fragment.simChip.putDetail("enabled", Boolean.valueOf(this.enabledPref.isChecked()));
        this.simManager.updateSim(this.fragment.simChip);
        this.simManager.saveSimsAsync();
    }
}
