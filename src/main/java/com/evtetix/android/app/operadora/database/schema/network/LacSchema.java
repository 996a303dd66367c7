/*
 * Creates the lac table, where each row ties a lac value to an mcc and mnc pair, a type and a
 * three-character area_code, and indexes the columns used for lookups.
 */
package com.evtetix.android.app.operadora.database.schema.network;

import android.database.sqlite.SQLiteDatabase;

public class LacSchema {

    public static void create(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE lac (" +
                        "_id numeric primary key, " +
                        "lac numeric, " +
                        "mcc char(5), " +
                        "mnc char(5), " +
                        "type char(30), "+
                        "area_code char(3)," +
                        "status char(20)," +
                        "version numeric)");

        // Only lac, mcc, mnc, type and version get an index; queries that filter on area_code or
        // status scan the whole table.
        db.execSQL("CREATE INDEX idx_lac_lac ON lac (lac asc);");
        db.execSQL("CREATE INDEX idx_lac_mcc ON lac (mcc asc);");
        db.execSQL("CREATE INDEX idx_lac_mnc ON lac (mnc asc);");
        db.execSQL("CREATE INDEX idx_lac_type ON lac (type asc);");
        db.execSQL("CREATE INDEX idx_lac_version ON lac (version asc);");
    }

}
