/*
 * Exposes the contact_backup table through a content provider with two URI forms: the whole table
 * (backup) and one row (backup/<digits>). Each method asks the UriMatcher which form it got and
 * uses the database from the helper made in onCreate. For the row form it restricts to the _id
 * taken from the last path segment. Inserts notify the resolver only for the table URI, while
 * updates and deletes always notify on the URI given. Query cursors register for their URI, so
 * open cursors learn of these changes.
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

import com.evtetix.android.app.operadora.database.helper.BackupDatabaseHelper;

public class BackupContentProvider extends ContentProvider {

	/**
	 * Set in onCreate; every other method dereferences it without a check.
	 */
	private BackupDatabaseHelper dbHelper;

	public static final Uri CONTENT_URI = Uri.parse("content://com.evtetix.android.app.operadora.provider.backup/backup");

	private static final UriMatcher URI_MATCHER;
	private static final int PATH					= 1;
	private static final int PATH_ID				= 2;
	
	private static final String AUTHORITY			= "com.evtetix.android.app.operadora.provider.backup";
	private static final String TABLE_NAME			= "contact_backup";
	
	private static final String CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.br.com.operadoraddd.backup";
	private static final String CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.br.com.operadoraddd.backup";	
	
	static {
		// backup maps to PATH and backup/# (digits only) to PATH_ID; any other URI yields
		// NO_MATCH.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "backup", PATH);
		URI_MATCHER.addURI(AUTHORITY, "backup/#", PATH_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new BackupDatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri) {

		// An unknown URI gets null rather than a MIME type.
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
		
        // Only the table URI inserts; a row URI or unknown URI returns null without touching the
        // database or notifying.
        if (URI_MATCHER.match(uri) == PATH) {
            long id = db.insert(TABLE_NAME, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            
            // The returned URI is built from CONTENT_URI, not the incoming uri; for example, id 7
            // gives .../backup/7.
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
            // SQLiteQueryBuilder ANDs this with the caller's where, so /backup/5 limits any filter
            // to row 5. For an unmatched URI nothing is added and the whole table is queried.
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
            // The id comes from the path and the caller's clause is ANDed on, e.g. /backup/5 with
            // where "x=1" gives "_id=5 AND (x=1)".
            result = db.update(TABLE_NAME, values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        }
        
        // Runs even when no row changed or the URI matched neither form, in which case result
        // stays 0.
        getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db	= dbHelper.getWritableDatabase();
        int type			= URI_MATCHER.match(uri);
        int result			= 0;
        
        if (type == PATH) {
        	// A null where makes SQLiteDatabase.delete remove every row.
        	result = db.delete(TABLE_NAME, where, whereArgs);
            
        } else if (type == PATH_ID) {
            String id = uri.getLastPathSegment();
            result = db.delete(TABLE_NAME, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        }

        getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
}
