/*
 * Plays the platform's part in an outgoing call, so tests can read the number the app's receivers
 * leave for the call.
 */
package com.evtetix.android.app.operadora.dialing;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertNotNull;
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
	 * The platform's final receiver gets the result also after a receiver aborts the broadcast;
	 * Robolectric then hands it the result without calling it, so the result is read from it.
	 */
	static String dial(String number, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		// Extras go in first, so the number put afterwards replaces any EXTRA_PHONE_NUMBER they
		// carry.
		intent.putExtras(extras);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// An empty receiver stands in for the platform's final receiver; only its result fields
		// are read.
		BroadcastReceiver platform = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		};
		// The initial result data is the number itself, so if no receiver changes it the same
		// number comes back.
		app().sendOrderedBroadcast(intent, null, platform, null, Activity.RESULT_OK, number, null);
		// Idling the main looper delivers the ordered broadcast to every receiver before the
		// result is read.
		shadowOf(Looper.getMainLooper()).idle();
		// A pending result shows the final receiver was reached, even when a receiver aborted.
		assertNotNull("not delivered", platform.getPendingResult());
		return platform.getResultData();
	}
}
