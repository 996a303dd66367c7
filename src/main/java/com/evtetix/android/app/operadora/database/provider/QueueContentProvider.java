/*
 * Exposes the queue table through a content provider with a table URI (queue) and a row URI
 * (queue/<digits>). Each method matches the URI and works on the helper's writable database. For
 * the row form it restricts to the _id in the last path segment. Updates and deletes always notify
 * observers on the incoming URI. Delete also runs VACUUM after a large removal or after a
 * table-URI delete whose clause is the literal text type=:type.
 */
package com.evtetix.android.app.operadora.database.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.evtetix.android.app.operadora.database.helper.QueueDatabaseHelper;

public class QueueContentProvider extends ContentProvider {

	private QueueDatabaseHelper dbHelper;

	public static final Uri CONTENT_URI = Uri.parse("content://com.evtetix.android.app.operadora.provider.queue/queue");

	private static final String AUTHORITY			= "com.evtetix.android.app.operadora.provider.queue";
	private static final String TABLE_NAME			= "queue";
	
	private static final int PATH					= 1;
	private static final int PATH_ID				= 2;
	
	private static final String CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.br.com.operadoraddd.queue";
	private static final String CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.br.com.operadoraddd.queue";	
	
	private static final UriMatcher URI_MATCHER;
	static {
		// queue maps to PATH and queue/# to PATH_ID; anything else is NO_MATCH.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "queue", PATH);
		URI_MATCHER.addURI(AUTHORITY, "queue/#", PATH_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new QueueDatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri) {

		// Null for URIs the matcher does not know.
		switch (URI_MATCHER.match(uri)) {
			case PATH:		return CONTENT_TYPE;
			case PATH_ID:	return CONTENT_ITEM_TYPE;
			default:		return null;
		}
	}	

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		Uri result						= null;
        SQLiteDatabase db				= dbHelper.getWritableDatabase();
		
        // Only the table URI inserts; other URIs return null and send no notification.
        if (URI_MATCHER.match(uri) == PATH) {
            long id = db.insert(TABLE_NAME, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            
            // Built from CONTENT_URI, so id 9 gives .../queue/9.
            result = Uri.parse(CONTENT_URI + "/" + id);
        }
        
		return result;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] whereArgs, String sortOrder) {
		
		SQLiteDatabase db				= dbHelper.getWritableDatabase();		
		SQLiteQueryBuilder sqlBuilder	= new SQLiteQueryBuilder();
		int type						= URI_MATCHER.match(uri);
		
        sqlBuilder.setTables(TABLE_NAME);
        if (type == PATH_ID) {
            // The builder ANDs this with the caller's where. An unmatched URI gets no restriction
            // and reads the whole table.
            sqlBuilder.appendWhere("_id=" + uri.getLastPathSegment());
        }
        
        Cursor cursor = sqlBuilder.query(db, projection, where, whereArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

        SQLiteDatabase db	= dbHelper.getWritableDatabase();
        int type			= URI_MATCHER.match(uri);
        int result			= 0;
        
        if (type == PATH) {
            result = db.update(TABLE_NAME, values, where, whereArgs);
            
        } else if (type == PATH_ID) {
            String id = uri.getLastPathSegment();
            // The id comes from the path and the caller's clause is ANDed on, e.g. /queue/4 with
            // where "x=1" gives "_id=4 AND (x=1)".
            result = db.update(TABLE_NAME, values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        }
        
        // Notifies even if no row changed or the URI was not matched.
        getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db	= dbHelper.getWritableDatabase();
        int type			= URI_MATCHER.match(uri);
        int result			= 0;

        if (type == PATH) {
        	// A null where empties the queue table.
        	result = db.delete(TABLE_NAME, where, whereArgs);
        	
        } else if (type == PATH_ID) {
            // where is then overwritten with the combined clause, so for row URIs the vacuum test
            // below sees text starting "_id=" and never equals type=:type.
            String id	= uri.getLastPathSegment();
            where		= "_id=" + id + 
            							(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            result = db.delete(TABLE_NAME, where, whereArgs);
        }
        
		// Observers are notified before any vacuum runs.
		getContext().getContentResolver().notifyChange(uri, null);

		// Vacuums when more than 50 rows went (51 does, 50 does not) or when the clause is exactly
		// type=:type. SQLite's VACUUM rebuilds the file and reclaims freed pages.
		if (result > 50 || (where != null && where.equals("type=:type")))
			db.execSQL("vacuum;"); // Clean up db
		
		return result;
	}
}
