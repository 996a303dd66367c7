/*
 * Broadcast receiver for the restore screen. On any intent, it posts RestoreReceiverRunnable to
 * the activity's UI thread. The intent's action and extras are ignored.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RestoreReceiver extends BroadcastReceiver {
    final ContactsRestoreActivity activity;

    RestoreReceiver(ContactsRestoreActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        activity.runOnUiThread(
                new RestoreReceiverRunnable(this));

    }
}
