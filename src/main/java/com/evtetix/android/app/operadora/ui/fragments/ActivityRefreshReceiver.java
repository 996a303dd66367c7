/*
 * Broadcast receiver bound to one SimChipFragment. On any broadcast it asks the hosting
 * MainActivity to refresh its chips.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtetix.android.app.operadora.ui.activities.MainActivity;

class ActivityRefreshReceiver extends BroadcastReceiver {
    final SimChipFragment fragment;

    ActivityRefreshReceiver(SimChipFragment simChipFragment) {
        this.fragment = simChipFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When a broadcast arrives after the fragment has detached, getActivity is null and
        // nothing is refreshed.
        if (this.fragment.getActivity() != null) {
            ((MainActivity) this.fragment.getActivity()).refreshChips();
        }
    }
}
