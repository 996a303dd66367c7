package com.evtetix.android.app.operadora.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-checks the sync schedule whenever it receives a broadcast.
 */
public class OperadoraSyncReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast triggers the check; the intent itself is never inspected.
		SyncManager.checkSchedule(context);
	}

}
