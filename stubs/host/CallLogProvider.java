/*
 * Stand-in for the phone's call log provider (authority "call_log", CallLog.Calls.CONTENT_URI).
 * A plain SQLite table "calls" with the columns the app uses (_id, number, type, date); it serves
 * content://call_log/calls and content://call_log/calls/<id>.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CallLogProvider extends ContentProvider {

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table calls (_id integer primary key autoincrement, number text, type integer, date integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Narrows the selection to the row when the URI ends with an id. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " and (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries set no notification URI and writes never call notifyChange, so call-log
		// observers are never told of changes, unlike with the platform provider. The helper has
		// no database name, so rows last only while the process lives.
		return helper.getReadableDatabase().query("calls", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("calls", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update("calls", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("calls", where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
