/*
 * Checks the call log after the phone goes back to idle following a call the app rewrote or
 * redialled. Each test dials through TestPhone, then inserts call-log rows under the number the
 * phone actually called. hangUp then sends the idle PHONE_STATE broadcast, and the log is read
 * back ordered by date. The settings choose between rewriting and redialling, and whether history
 * updating is on, and each choice leaves a different log.
 */
package com.evtetix.android.app.operadora.dialing;

import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.awaitAppThreads;
import static com.evtetix.android.app.operadora.TestHost.setting;
import static com.evtetix.android.app.operadora.dialing.TestPhone.dial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tidying after a rewritten call, on PHONE_STATE. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHistoryTest {

	/** Logs a call as the phone does, with the number it called, made millisAgo ago. */
	private static void logCall(String number, int type, long millisAgo) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		// The row's DATE is set millisAgo before now, so callLog returns rows in the order of
		// their offsets.
		values.put(CallLog.Calls.DATE, System.currentTimeMillis() - millisAgo);
		app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	private static List<String> callLog() {
		List<String> numbers = new ArrayList<String>();
		// Sorted by DATE ascending, so the oldest call comes first.
		Cursor cursor = app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER }, null, null, CallLog.Calls.DATE);
		while (cursor.moveToNext()) {
			numbers.add(cursor.getString(0));
		}
		cursor.close();
		return numbers;
	}

	private static void hangUp() throws InterruptedException {
		// Only the IDLE state is sent. Waiting for the app's threads afterwards ensures the log
		// has been changed before it is read.
		app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		awaitAppThreads();
	}

	@Before
	public void setUp() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
		TestHost.upgrade();
	}

	@Test
	public void hangingUpPutsTheDialledNumberBackInTheCallLog() throws Exception {
		setting("historyUpdateEnabled", true);
		String dialled = dial("11 98765-4321", new Bundle());
		// Logs the call under the rewritten digits: 0, carrier 21, area 11, then 987654321.
		logCall("02111987654321", CallLog.Calls.OUTGOING_TYPE, 0);

		hangUp();

		assertEquals("0 21 (11) 98765-4321", dialled);
		List<String> expected = new ArrayList<String>();
		expected.add("11 98765-4321");
		// The row is renamed to the number the user typed, and both pending values are cleared, to
		// null and to 0.
		assertEquals(expected, callLog());
		assertNull(AppSettings.getInstance(app()).getPendingNewNumber());
		assertEquals(0, AppSettings.getInstance(app()).getPendingTimestamp());
	}

	@Test
	public void redialModeKeepsTheCallUnderTheDialledNumber() throws Exception {
		setting("changeNumberEnabled", true);
		setting("historyUpdateEnabled", true);
		dial("11 98765-4321", new Bundle());
		// Waits so the cancel and redial have finished before the phone's log row is written.
		awaitAppThreads();
		logCall("02111987654321", CallLog.Calls.OUTGOING_TYPE, 0);

		hangUp();

		List<String> expected = new ArrayList<String>();
		expected.add("11 98765-4321");
		assertEquals(expected, callLog());
	}

	@Test
	public void redialModeWithoutHistoryUpdateKeepsTheCallOnceUnderTheNumberCalled() throws Exception {
		setting("changeNumberEnabled", true);
		// A call to the same number a day ago is another call.
		logCall("02111987654321", CallLog.Calls.OUTGOING_TYPE, 86400000L);
		dial("11 98765-4321", new Bundle());
		awaitAppThreads();
		// This phone logs the cancelled call beside the redial.
		logCall("02111987654321", CallLog.Calls.OUTGOING_TYPE, 1000);
		// The second, one-second-old row and this one together stand for the cancelled call and
		// its redial.
		logCall("02111987654321", CallLog.Calls.OUTGOING_TYPE, 0);

		hangUp();

		List<String> expected = new ArrayList<String>();
		expected.add("02111987654321");
		expected.add("02111987654321");
		// Without history updating nothing is renamed. The day-old row stays, and this call's two
		// rows end as one, under the number called.
		assertEquals(expected, callLog());
	}
}
