/*
 * Creates the area_code table, keyed by a three-character code, with ascending indexes on status
 * and version; NetworkDatabaseHelper calls it once when network.db is created.
 */
package com.evtetix.android.app.operadora.database.schema.network;

import android.database.sqlite.SQLiteDatabase;

public class AreaCodeSchema {

    public static void create(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE area_code (" +
                        "_id char(3) primary key, " +
                        "ninth_digit_start_date numeric, " +
                        "region char(100), " +
                        "status char(20), " +
                        "version numeric)");

        db.execSQL("CREATE INDEX idx_area_code_status ON area_code (status asc)");
        db.execSQL("CREATE INDEX idx_area_code_version ON area_code (version asc)");
    }

}
