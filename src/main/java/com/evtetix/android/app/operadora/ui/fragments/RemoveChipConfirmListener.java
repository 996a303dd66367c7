/*
 * Runs once removal is confirmed. It deletes the chip from SimManager, refreshes the SIM list,
 * removes this fragment, and asks MainActivity to redraw its chips.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;

import com.evtetix.android.app.operadora.ui.activities.MainActivity;

class RemoveChipConfirmListener implements DialogInterface.OnClickListener {
    final RemoveChipClickListener listener;

    RemoveChipConfirmListener(RemoveChipClickListener removeChipClickListener) {
        this.listener = removeChipClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.listener.simManager.removeSim(this.listener.fragment.simChip);
        this.listener.simManager.refreshSims();
        FragmentTransaction transaction = this.listener.fragment.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this.listener.fragment);
        // commitAllowingStateLoss lets the removal go ahead even if the activity's state was
        // already saved, at the cost of the change being lost if that state is restored.
        transaction.commitAllowingStateLoss();
        ((MainActivity) this.listener.fragment.getActivity()).refreshChips();
    }
}
