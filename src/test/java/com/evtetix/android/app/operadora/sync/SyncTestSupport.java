package com.evtetix.android.app.operadora.sync;

import static com.evtetix.android.app.operadora.TestHost.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;

/** The sync run as the user or the alarm starts it, waited for by its SYNC_END broadcast. */
final class SyncTestSupport {

	/** Status and operator id stored for a number, as "STATUS/id". */
	static String lookup(String number) {
		Cursor c = app().getContentResolver().query(NumberContentProvider.NUMBER_URI, new String[] { "status", "operator_id" },
				"_id=:number", new String[] { number }, null);
		String result = c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
		c.close();
		return result;
	}

	/** Runs sync the way the user's "run now" does and waits for its SYNC_END broadcast. */
	static void runSync() throws Exception {
		awaitSync(() -> SyncManager.scheduleSync(app(), 0, "userRequest"));
	}

	static void awaitSync(Runnable start) throws Exception {
		final boolean[] ended = { false };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ended[0] |= "com.operadoraddd.SYNC_END".equals(intent.getStringExtra("type"));
			}
		};
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter("com.operadoraddd.SYNC"));
		start.run();
		TestHost.waitFor(() -> ended[0]);
		LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
	}
}
