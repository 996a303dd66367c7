/*
 * Serves the number and history tables through one content provider, each with a collection URI
 * and a row URI. Matcher codes alternate, odd for a collection and even for its row. From the code
 * alone, isItemUri picks the SQL form and tableForMatch picks the table. Writes use the helper's
 * writable database and notify observers of the incoming URI. Delete notifies only when rows were
 * removed, and it logs rather than throws if notification fails.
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

import com.evtetix.android.app.operadora.database.helper.NumberDatabaseHelper;
import com.evtetix.android.app.operadora.log.Logger;

public class NumberContentProvider extends ContentProvider {

	private NumberDatabaseHelper dbHelper;

	public static final Uri BASE_URI	= Uri.parse("content://com.evtetix.android.app.operadora.provider.number/");
	public static final Uri NUMBER_URI	= Uri.parse("content://com.evtetix.android.app.operadora.provider.number/number");
	public static final Uri HISTORY_URI	= Uri.parse("content://com.evtetix.android.app.operadora.provider.number/history");

	private static final UriMatcher URI_MATCHER;
	/**
	 * Odd codes are collections and the next even code is that table's row; added paths must keep
	 * the pairing.
	 */
	private static final int PATH_NUMBER			= 1;
	private static final int PATH_NUMBER_ID			= 2;
	private static final int PATH_HISTORY			= 3;
	private static final int PATH_HISTORY_ID		= 4;	
	
	private static final String AUTHORITY			= "com.evtetix.android.app.operadora.provider.number";
	private static final String CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.br.com.operadoraddd.number";
	private static final String CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.br.com.operadoraddd.number";	
	
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "number", PATH_NUMBER);
		URI_MATCHER.addURI(AUTHORITY, "number/#", PATH_NUMBER_ID);
		URI_MATCHER.addURI(AUTHORITY, "history", PATH_HISTORY);
		URI_MATCHER.addURI(AUTHORITY, "history/#", PATH_HISTORY_ID);
	}
	
	/**
	 * For example, 3 (history) is a collection and 4 (history/#) a row; NO_MATCH (-1) gives -1 % 2
	 * = -1, so it counts as a collection.
	 */
	private boolean isItemUri(int match) {
		return match % 2 == 0;
	}
	
	/**
	 * Null for unknown codes, which makes insert, update and delete skip the database.
	 */
	private String tableForMatch(int match) {

		switch (match) {
			case PATH_NUMBER:
			case PATH_NUMBER_ID:	return "number";
			case PATH_HISTORY:
			case PATH_HISTORY_ID:	return "history";
			default:				return null;
		}
	}
	
	@Override
	public boolean onCreate() {
		dbHelper = new NumberDatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		// An unknown URI is not classed as a row, so it gets the directory type.
		return isItemUri(URI_MATCHER.match(uri)) ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
	}	

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		Uri result						= null;
        SQLiteDatabase db				= dbHelper.getWritableDatabase();
        int path						= URI_MATCHER.match(uri);
        String table					= tableForMatch(path);
		
        // Row URIs and unknown URIs return null without inserting or notifying.
        if (! isItemUri(path) && table != null) {
            long id = db.insert(table, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            
            // The returned URI extends the incoming one; for example, .../number with id 8 gives
            // .../number/8.
            result = Uri.parse(uri  + "/" + id);
        }
        
		return result;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] whereArgs, String sortOrder) {
		
		SQLiteDatabase db				= dbHelper.getWritableDatabase();		
		SQLiteQueryBuilder sqlBuilder	= new SQLiteQueryBuilder();
		int match						= URI_MATCHER.match(uri);
		
        sqlBuilder.setTables(tableForMatch(match));
        
        if (isItemUri(match)) {
            // The builder combines this with the caller's where using AND.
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
        int match			= URI_MATCHER.match(uri);
        String table		= tableForMatch(match);
        int result			= 0;
        
        if (! isItemUri(match) && table != null) {
            result = db.update(table, values, where, whereArgs);
            
        } else if (isItemUri(match) && table != null) {
            String id = uri.getLastPathSegment();
            // The caller's clause is ANDed after the id, e.g. /history/3 with where "a=?" gives
            // "_id=3 AND (a=?)".
            result = db.update(table, values, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        }
        
        // Notification happens whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db	= dbHelper.getWritableDatabase();
        int match			= URI_MATCHER.match(uri);
        String table		= tableForMatch(match);
        int result			= 0;
        
        if (! isItemUri(match) && table != null) {
        	// With a null where every row of the table is deleted.
        	result = db.delete(table, where, whereArgs);
            
        } else if (isItemUri(match) && table != null) {
            String id = uri.getLastPathSegment();
            result = db.delete(table, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        }
        
        // Only deletions that removed rows notify. Any exception from the resolver is logged
        // through Logger.debug and swallowed, so the count is still returned.
        if (result > 0) {
            try {
                getContext().getContentResolver().notifyChange(uri, null);
                
            } catch (Exception ex) {
            	Logger.debug(getContext(), ex.toString(), ex);
            }
        }
        
		return result;
	}
}
