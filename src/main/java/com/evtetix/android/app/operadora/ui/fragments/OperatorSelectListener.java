package com.evtetix.android.app.operadora.ui.fragments;

import android.content.DialogInterface;

import com.evtetix.android.app.operadora.data.OperatorCode;
import com.evtetix.android.app.operadora.sim.SimManager;

import java.util.List;

/**
 * Handles a pick in the carrier dialog. settingKey names the SIM detail to write, and currentCode is
 * passed back if the dialog reopens.
 */
class OperatorSelectListener implements DialogInterface.OnClickListener {
    final SimChipFragment fragment;
    private final List operators;
    private final String currentCode;
    private final String settingKey;

    OperatorSelectListener(SimChipFragment simChipFragment, List operators, String currentCode, String settingKey) {
        this.fragment = simChipFragment;
        this.operators = operators;
        this.currentCode = currentCode;
        this.settingKey = settingKey;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // which indexes operators, so the list must be in the order the dialog shows its items.
        OperatorCode operatorCode = (OperatorCode) this.operators.get(which);
        // The first entry is accepted even with a null code, and then stores null under
        // settingKey.
        if (operatorCode.getCode() != null || which == 0) {
            this.fragment.simChip.putDetail(this.settingKey, operatorCode.getCode());
            SimManager simManager = SimManager.getInstance(this.fragment.context);
            simManager.updateSim(this.fragment.simChip);
            simManager.saveSimsAsync();
            this.fragment.refreshSummaries();
            dialogInterface.dismiss();
            return;
        }
        // An entry without a code (other than the first) reopens the dialog
        dialogInterface.dismiss();
        this.fragment.showCarrierDialog(this.currentCode, this.settingKey, true);
    }
}
