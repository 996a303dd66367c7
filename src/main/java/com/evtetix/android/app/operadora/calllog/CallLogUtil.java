/*
 * Both public methods look up rows of the system call log newest first and compare them by
 * NumberFormatter.digitsOnly(…, true), so "+1 (415) 555" and "+1415555" count as the same number.
 * removeOutgoingCall looks only at outgoing rows and may delete one. replaceRecentCallNumber takes
 * the row that findRecentCall picks from every call type and rewrites its NUMBER column. No state
 * is kept between calls, and each query opens and closes its own cursor.
 */
package com.evtetix.android.app.operadora.calllog;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.log.Logger;

/**
 * Tidies the system call log after a call whose number the app rewrote. Numbers are compared by
 * their digits, since the log keeps them as dialed.
 */
public class CallLogUtil {

	/** The longest time between a cancelled call and its redial. */
	private static final long SAME_CALL_MILLIS = 10000;

	/**
	 * Keeps a redialled call once in the log. Where the phone logged the cancelled call beside the
	 * redial (the two newest outgoing calls, both to number and at most SAME_CALL_MILLIS apart), the
	 * older one is deleted; a single entry stays. A null number deletes nothing.
	 */
	public static void removeOutgoingCall(Context context, String number) {
		String digits = NumberFormatter.digitsOnly(number, true);
		// A number with no digits, such as "abc", also returns before any query is made.
		if (digits == null || digits.length() == 0) {
			return;
		}
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE }, CallLog.Calls.TYPE + "=?",
				new String[] { String.valueOf(CallLog.Calls.OUTGOING_TYPE) }, CallLog.Calls.DATE + " DESC");
		if (cursor != null) {
			// Only the newest outgoing row decides. If it is to another number, nothing is
			// deleted, even when older rows match.
			if (cursor.moveToFirst() && digits.equals(NumberFormatter.digitsOnly(cursor.getString(1), true))) {
				long redialDate = cursor.getLong(2);
				// Worked case: a redial at 100000 ms and a cancelled call at 93000 ms are 7000
				// apart, which is at most 10000, so the older row goes. At 85000 ms the gap is
				// 15000 and both rows stay.
				if (cursor.moveToNext() && digits.equals(NumberFormatter.digitsOnly(cursor.getString(1), true))
						&& redialDate - cursor.getLong(2) <= SAME_CALL_MILLIS) {
					// The cursor is on the second row here, so the id deleted is the older,
					// cancelled call.
					context.getContentResolver().delete(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, cursor.getLong(0)), null, null);
					Logger.debug(context, "Cancelled call log entry removed: " + number);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Puts originalNumber back in place of changedNumber in the newest call to changedNumber.
	 */
	public static void replaceRecentCallNumber(Context context, String originalNumber, String changedNumber) {
		long id = findRecentCall(context, changedNumber);
		// A result of -1 means no row matched, and the log is left untouched.
		if (id != -1) {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, originalNumber);
			context.getContentResolver().update(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id), values, null, null);
			Logger.debug(context, "Call log entry " + changedNumber + " changed to " + originalNumber);
		}
	}

	/**
	 * Returns the id of the newest call to number, or -1.
	 */
	private static long findRecentCall(Context context, String number) {
		String digits = NumberFormatter.digitsOnly(number, true);
		long id = -1;
		if (digits == null || digits.length() == 0) {
			return id;
		}
		// No TYPE filter is used, so incoming and missed calls can match too.
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER }, null, null, CallLog.Calls.DATE + " DESC");
		if (cursor != null) {
			// The loop stops at the first match. Rows are sorted by DATE descending, so that match
			// is the newest call to the number.
			while (id == -1 && cursor.moveToNext()) {
				if (digits.equals(NumberFormatter.digitsOnly(cursor.getString(1), true))) {
					id = cursor.getLong(0);
				}
			}
			cursor.close();
		}
		return id;
	}
}
