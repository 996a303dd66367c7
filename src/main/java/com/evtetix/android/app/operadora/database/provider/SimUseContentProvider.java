/*
 * Exposes one SQLite table, sim_use, through content URIs. The matcher gives code 1 for the whole
 * collection and code 2 for a single row addressed by a numeric id. Each operation resolves the
 * table with tableForMatch and whether the URI names one row with isItemUri. For a single row, it
 * limits the work to the _id taken from the last path segment. dbHelper is created in onCreate and
 * shared by every operation. Writes notify the content resolver on the given URI, and each query
 * cursor is registered on its URI so observers are told to re-query.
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

import com.evtetix.android.app.operadora.database.helper.SimUseDatabaseHelper;
import com.evtetix.android.app.operadora.log.Logger;

public class SimUseContentProvider extends ContentProvider {

    /**
     * Root of the provider's authority. SIM_USE_URI below is the collection URI that
     * SelectSimActivity queries.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.evtetix.android.app.operadora.provider.sim_use/");
    public static final Uri SIM_USE_URI = Uri.parse("content://com.evtetix.android.app.operadora.provider.sim_use/sim_use");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI("com.evtetix.android.app.operadora.provider.sim_use", "sim_use", 1);
        // "#" matches only a numeric segment, so sim_use/7 gives code 2 and sim_use/abc gives
        // NO_MATCH.
        URI_MATCHER.addURI("com.evtetix.android.app.operadora.provider.sim_use", "sim_use/#", 2);
    }

    /**
     * Stays null until onCreate runs. All CRUD methods rely on it.
     */
    private SimUseDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An unmatched URI yields UriMatcher.NO_MATCH (-1), so tableForMatch returns null and
        // neither branch below runs.
        int uriId = URI_MATCHER.match(uri);
        String table = tableForMatch(uriId);
        boolean uriIsItem = isItemUri(uriId);

        int deleted = 0;

        if (table != null && !uriIsItem) {
            deleted = db.delete(table, selection, selectionArgs);
        } else if (table != null && uriIsItem) {
            // get id from uri
            String id = uri.getLastPathSegment();
            // The row id is ANDed with the caller's filter. For example, sim_use/5 with selection
            // "sim_key=?" becomes "_id=5 AND (sim_key=?)", and selectionArgs still bind the
            // caller's placeholders.
            deleted = db.delete(table, "_id=" + id + " "
                            + (!TextUtils.isEmpty(selection) ? "AND (" + selection + ")" : ""),
                    selectionArgs);
        }

        // Observers are notified only when rows were removed. A failure to notify is logged and
        // does not hide the delete count.
        if (deleted > 0) {
            try {
                getContext().getContentResolver().notifyChange(uri, null);
            } catch (Exception ex) {
                Logger.debug(getContext(), ex.toString(), ex);
            }
        }

        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        boolean uriIsItem = isItemUri(URI_MATCHER.match(uri));
        // NO_MATCH is -1, and -1 % 2 is -1, so unknown URIs get the directory type.
        return !uriIsItem ? "vnd.android.cursor.dir/vnd.br.com.operadoraddd.sim_use" : "vnd.android.cursor.item/vnd.br.com.operadoraddd.sim_use";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int uriId = URI_MATCHER.match(uri);
        String table = tableForMatch(uriId);
        boolean uriIsItem = isItemUri(uriId);
        Uri result = null;

        // Inserts are accepted only on the collection URI; an item or unknown URI returns null.
        if (!uriIsItem && table != null) {
            long id = db.insert(table, null, values);
            getContext().getContentResolver().notifyChange(uri, null);

            // The new row id is appended, so id 12 gives .../sim_use/12.
            result = Uri.parse(uri + "/" + id);
        }

        return result;
    }

    /**
     * Codes 1 and 2 both map to sim_use; any other code returns null.
     */
    private String tableForMatch(int uri) {
        String table = null;
        switch (uri) {
            case 1:
            case 2:
                table = "sim_use";
        }
        return table;
    }

    private boolean isItemUri(int uriId) {
        // Relies on item codes being even. Code 2 is an item, code 1 is a collection, and NO_MATCH
        // (-1) is not an item.
        return uriId % 2 == 0;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new SimUseDatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriId = URI_MATCHER.match(uri);
        String table = tableForMatch(uriId);

        queryBuilder.setTables(table);

        if (isItemUri(uriId)) {
            // SQLiteQueryBuilder ANDs this clause with the caller's selection.
            queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
        }

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);

        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int uriId = URI_MATCHER.match(uri);
        String table = tableForMatch(uriId);
        boolean uriIsItem = isItemUri(uriId);

        if (!uriIsItem && table != null) {
            rows = db.update(table, values, selection, selectionArgs);
        } else if (uriIsItem && table != null) {
            // get id from uri
            String id = uri.getLastPathSegment();
            rows = db.update(table, values, "_id=" + id + " "
                    + (!TextUtils.isEmpty(selection) ? "AND (" + selection + ")" : ""), selectionArgs);
        }

        // Notification here runs whatever the row count, including when no branch matched.
        getContext().getContentResolver().notifyChange(uri, null);

        return rows;
    }
}
