/*
 * Asks for confirmation before removing a SIM chip's configuration. The Yes button hands off to
 * RemoveChipConfirmListener, which reaches simManager and the fragment through this listener's
 * fields.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.app.AlertDialog;
import android.view.View;

import com.evtetix.android.app.operadora.sim.SimManager;

class RemoveChipClickListener implements View.OnClickListener {
    final SimChipFragment fragment;
    final SimManager simManager;

    RemoveChipClickListener(SimChipFragment simChipFragment, SimManager simManager) {
        this.fragment = simChipFragment;
        this.simManager = simManager;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.context);
        builder.setTitle("Remover chip");
        builder.setMessage("Deseja remover a configuração para este chip?");
        builder.setPositiveButton("Sim", new RemoveChipConfirmListener(this));
        // The No button has no listener, so clicking it only dismisses the dialog.
        builder.setNegativeButton("Não ", null);
        builder.create().show();
    }
}
