/*
 * Creates the carrier table, keyed by a two-character id, plus ascending indexes on popular,
 * status and version; it is called once from NetworkDatabaseHelper.onCreate and has no upgrade
 * path.
 */
package com.evtetix.android.app.operadora.database.schema.network;

import android.database.sqlite.SQLiteDatabase;

public class CarrierSchema {

    public static void create(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE carrier (" +
                        "_id char(2) primary key, " +
                        "name char, " +
                        "popular numeric, " +
                        "status char, " +
                        "version numeric)");

        db.execSQL("CREATE INDEX idx_carrier_popular ON carrier (popular asc)");
        db.execSQL("CREATE INDEX idx_carrier_status ON carrier (status asc)");
        db.execSQL("CREATE INDEX idx_carrier_version ON carrier (version asc)");
    }

}
