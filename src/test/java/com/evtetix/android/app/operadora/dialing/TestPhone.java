package com.evtetix.android.app.operadora.dialing;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

/** Dialling as the platform does it, for the call tests. */
final class TestPhone {

	/**
	 * Dials number as the platform does: NEW_OUTGOING_CALL as an ordered broadcast with the number
	 * as initial data. Returns the number the platform would then call (null = call cancelled).
	 */
	static String dial(String number, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		intent.putExtras(extras);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		final String[] result = { "not delivered" };
		app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}
}
