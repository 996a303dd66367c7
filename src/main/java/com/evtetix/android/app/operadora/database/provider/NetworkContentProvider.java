/*
 * Serves six reference tables (carrier, operator, network, lac, area_code, radio_prefix) through
 * one content provider, each with a collection URI and a row URI. Matcher codes are paired, an odd
 * code for each collection and the next even code for its row. That pairing lets isItemUri pick
 * the SQL form while tableForMatch maps both codes to one table. Insert and update first pass
 * values through convertDateValues, so area_code start dates are stored as epoch milliseconds.
 * Writes that reach a known table notify the resolver on the incoming URI, and query cursors watch
 * that URI.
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

import com.evtetix.android.app.operadora.database.helper.NetworkDatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NetworkContentProvider extends ContentProvider {

	private NetworkDatabaseHelper dbHelper;

	/**
	 * No path is registered for BASE_URI, so the matcher gives it NO_MATCH; only the per-table
	 * URIs below resolve to tables.
	 */
	public static final Uri BASE_URI			= Uri.parse("content://com.evtetix.android.app.operadora.provider.network/");
	public static final Uri CARRIER_URI			= Uri.parse("content://com.evtetix.android.app.operadora.provider.network/carrier");
	public static final Uri OPERATOR_URI		= Uri.parse("content://com.evtetix.android.app.operadora.provider.network/operator");
	public static final Uri NETWORK_URI			= Uri.parse("content://com.evtetix.android.app.operadora.provider.network/network");
	public static final Uri LAC_URI				= Uri.parse("content://com.evtetix.android.app.operadora.provider.network/lac");
	public static final Uri AREA_CODE_URI		= Uri.parse("content://com.evtetix.android.app.operadora.provider.network/area_code");
	public static final Uri RADIO_PREFIX_URI	= Uri.parse("content://com.evtetix.android.app.operadora.provider.network/radio_prefix");
	/** The same URIs under the plural names that CarrierRepository uses. */
	public static final Uri CARRIERS_URI = CARRIER_URI, OPERATORS_URI = OPERATOR_URI, NETWORKS_URI = NETWORK_URI,
			LACS_URI = LAC_URI, AREA_CODES_URI = AREA_CODE_URI, RADIO_PREFIXES_URI = RADIO_PREFIX_URI;

	private static final UriMatcher URI_MATCHER;
	/**
	 * Odd codes are collections and the following even code is the same table's row; a new table
	 * must keep this pairing or isItemUri and getType misclassify it.
	 */
	private static final int PATH_CARRIER			= 1;
	private static final int PATH_CARRIER_ID		= 2;
	private static final int PATH_OPERATOR			= 3;
	private static final int PATH_OPERATOR_ID		= 4;
	private static final int PATH_NETWORK			= 5;
	private static final int PATH_NETWORK_ID		= 6;
	private static final int PATH_LAC				= 7;
	private static final int PATH_LAC_ID			= 8;
	private static final int PATH_AREA_CODE			= 9;
	private static final int PATH_AREA_CODE_ID		= 10;
	private static final int PATH_RADIO_PREFIX		= 11;
	private static final int PATH_RADIO_PREFIX_ID	= 12;
	
	private static final String AUTHORITY			= "com.evtetix.android.app.operadora.provider.network";
	private static final String CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.br.com.operadoraddd.network";
	private static final String CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.br.com.operadoraddd.network";
	
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "carrier", PATH_CARRIER);
		URI_MATCHER.addURI(AUTHORITY, "carrier/#", PATH_CARRIER_ID);
		URI_MATCHER.addURI(AUTHORITY, "operator", PATH_OPERATOR);
		URI_MATCHER.addURI(AUTHORITY, "operator/#", PATH_OPERATOR_ID);
		URI_MATCHER.addURI(AUTHORITY, "network", PATH_NETWORK);
		URI_MATCHER.addURI(AUTHORITY, "network/#", PATH_NETWORK_ID);
		URI_MATCHER.addURI(AUTHORITY, "lac", PATH_LAC);
		URI_MATCHER.addURI(AUTHORITY, "lac/#", PATH_LAC_ID);
		URI_MATCHER.addURI(AUTHORITY, "area_code", PATH_AREA_CODE);
		URI_MATCHER.addURI(AUTHORITY, "area_code/#", PATH_AREA_CODE_ID);
		URI_MATCHER.addURI(AUTHORITY, "radio_prefix", PATH_RADIO_PREFIX);
		URI_MATCHER.addURI(AUTHORITY, "radio_prefix/#", PATH_RADIO_PREFIX_ID);
	}
	
	/**
	 * Depends on the odd/even numbering: 9 (area_code) is a collection and 10 (area_code/#) a row.
	 * NO_MATCH is -1 and -1 % 2 is -1 in Java, so unknown URIs count as collections.
	 */
	private boolean isItemUri(int match) {
		return match % 2 == 0;
	}
	
	/**
	 * Returns null for NO_MATCH, and insert, update and delete then skip the database.
	 */
	private String tableForMatch(int match) {

		switch (match) {
			case PATH_CARRIER:
			case PATH_CARRIER_ID:		return "carrier";
			case PATH_OPERATOR:
			case PATH_OPERATOR_ID:		return "operator";
			case PATH_NETWORK:
			case PATH_NETWORK_ID:		return "network";
			case PATH_LAC:
			case PATH_LAC_ID:			return "lac";
			case PATH_AREA_CODE:
			case PATH_AREA_CODE_ID:		return "area_code";
			case PATH_RADIO_PREFIX:
			case PATH_RADIO_PREFIX_ID:	return "radio_prefix";
			default:					return null;
		}
	}
	
	@Override
	public boolean onCreate() {
		dbHelper = new NetworkDatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		// Through the isItemUri rule an unknown URI gets the directory type, not null.
		return isItemUri(URI_MATCHER.match(uri)) ? CONTENT_ITEM_TYPE : CONTENT_TYPE;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		
		Uri result						= null;
        SQLiteDatabase db				= dbHelper.getWritableDatabase();
        int path						= URI_MATCHER.match(uri);
        String table					= tableForMatch(path);
        // Conversion runs before the URI check, so the caller's values can be rewritten even when
        // nothing is inserted.
        ContentValues newVals			= convertDateValues(table, values);
		
        if (! isItemUri(path) && table != null) {
            long id = db.insert(table, null, newVals);
            getContext().getContentResolver().notifyChange(uri, null);
            
            // The returned URI extends the incoming one; for example, .../lac with new id 12 gives
            // .../lac/12.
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
            // The builder ANDs this id restriction with the caller's where.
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
        // Date conversion applies to both collection and row updates of area_code.
        ContentValues newVals = convertDateValues(table, values);
        int result			= 0;
        
        if (! isItemUri(match) && table != null) {
            result = db.update(table, newVals, where, whereArgs);
            
        } else if (isItemUri(match) && table != null) {
            String id = uri.getLastPathSegment();
            // As in delete below, the id comes first and the caller's clause is parenthesized
            // after AND: /carrier/3 with where "a=?" gives "_id=3 AND (a=?)".
            result = db.update(table, newVals, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        }
        
        // Notifies even when the URI was unknown or no rows changed.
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
        	// A null where removes every row of the matched table.
        	result = db.delete(table, where, whereArgs);
            
        } else if (isItemUri(match) && table != null) {
            String id = uri.getLastPathSegment();
            result = db.delete(table, "_id=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
        }

        getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}
    
    /**
     * For the area_code table, replaces the yyyy-MM-dd ninth_digit_start_date value
     * with its epoch milliseconds.
     */
    private ContentValues convertDateValues(String table, ContentValues vals) {
    	
    	// table is null for an unknown URI. newVals refers to the same object as vals, so the
    	// caller's ContentValues is changed in place.
    	ContentValues newVals = vals;
    	
    	// Other tables, and area_code values without this key, pass through untouched.
    	if ("area_code".equals(table) && vals.containsKey("ninth_digit_start_date")) {
	    	
	        try {
	        	
	        	String dateStr = vals.getAsString("ninth_digit_start_date");
	        	
	        	// A present but null date is left as null.
	        	if (dateStr != null) {
		            // SimpleDateFormat resolves the day as midnight in the default time zone, so
		            // the stored milliseconds depend on the device's zone.
		            SimpleDateFormat format	= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		        	Date date				= format.parse(dateStr);
		        	
		            // The string entry is swapped for a Long under the same key.
		            newVals.remove("ninth_digit_start_date");
		            newVals.put("ninth_digit_start_date", date.getTime());
	        	}
	            
	        } catch (ParseException e) {}
    	}
    	
    	// A string that fails to parse is left in the values as text, because the ParseException
    	// is caught and ignored.
    	return newVals;
    }	
}
