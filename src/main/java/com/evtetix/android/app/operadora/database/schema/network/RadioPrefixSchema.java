/*
 * Creates the radio_prefix table, where each row stores a start_prefix and an end_prefix as text
 * of up to ten characters, with indexes on both ends and on version; SQLite assigns the row ids
 * through autoincrement.
 */
package com.evtetix.android.app.operadora.database.schema.network;

import android.database.sqlite.SQLiteDatabase;

public class RadioPrefixSchema {

    public static void create(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE radio_prefix (" +
                        "_id integer primary key autoincrement not null, " +
                        "start_prefix char(10), " +
                        "end_prefix char(10), " +
                        "status char(20), " +
                        "version numeric)");

        db.execSQL("CREATE INDEX idx_radio_sprefix ON radio_prefix (start_prefix asc);");
        db.execSQL("CREATE INDEX idx_radio_eprefix ON radio_prefix (end_prefix asc);");
        db.execSQL("CREATE INDEX idx_radio_version ON radio_prefix (version asc);");
    }

}
