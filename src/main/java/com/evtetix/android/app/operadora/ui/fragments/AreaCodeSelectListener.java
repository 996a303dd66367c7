/*
 * Dialog handler for choosing a SIM's area code. The clicked position selects an entry in
 * areaCodes, and its code is stored on simChip and saved through SimManager. The summaries are
 * then redrawn and the dialog is closed.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.DialogInterface;

import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.sim.SimManager;

import java.util.List;

class AreaCodeSelectListener implements DialogInterface.OnClickListener {
    final SimChipFragment fragment;
    private final List areaCodes;

    AreaCodeSelectListener(SimChipFragment simChipFragment, List areaCodes) {
        this.fragment = simChipFragment;
        this.areaCodes = areaCodes;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The position must be a valid index into areaCodes, so the list must match the dialog's
        // item order.
        this.fragment.simChip.putDetail("areaCode", ((AreaCode) this.areaCodes.get(which)).getAreaCode());
        SimManager simManager = SimManager.getInstance(this.fragment.context);
        simManager.updateSim(this.fragment.simChip);
        simManager.saveSimsAsync();
        this.fragment.refreshSummaries();
        dialogInterface.dismiss();
    }
}
