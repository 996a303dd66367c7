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

	/**
	 * Deletes the newest outgoing call to number. A null number deletes nothing.
	 */
	public static void removeOutgoingCall(Context context, String number) {
		long id = findRecentCall(context, number, CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE);
		if (id != -1) {
			context.getContentResolver().delete(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id), null, null);
			Logger.debug(context, "Call log entry removed: " + number);
		}
	}

	/**
	 * Puts originalNumber back in place of changedNumber in the newest call to changedNumber.
	 */
	public static void replaceRecentCallNumber(Context context, String originalNumber, String changedNumber) {
		long id = findRecentCall(context, changedNumber, null);
		if (id != -1) {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, originalNumber);
			context.getContentResolver().update(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id), values, null, null);
			Logger.debug(context, "Call log entry " + changedNumber + " changed to " + originalNumber);
		}
	}

	/**
	 * Returns the id of the newest call to number matching selection, or -1.
	 */
	private static long findRecentCall(Context context, String number, String selection) {
		String digits = NumberFormatter.digitsOnly(number, true);
		long id = -1;
		if (digits == null || digits.length() == 0) {
			return id;
		}
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER }, selection, null, CallLog.Calls.DATE + " DESC");
		if (cursor != null) {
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
