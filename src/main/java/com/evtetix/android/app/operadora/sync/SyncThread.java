/*
 * Runs one SyncManager.performSync call on its own thread for the given context.
 */
package com.evtetix.android.app.operadora.sync;

import android.content.Context;

final class SyncThread extends Thread {
	final Context context;
	
	SyncThread(Context ctx) {
		context = ctx;
	}

	@Override
    public void run() {
		SyncManager.performSync(context);
	}
}
