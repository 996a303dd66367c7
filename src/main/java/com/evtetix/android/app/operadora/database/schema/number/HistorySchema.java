/*
 * Defines the history table, with one row per recorded number change holding the old and new
 * operator ids and the contact fields it came from, plus indexes on number, change_date and
 * status; recreate drops the table and builds it again.
 */
package com.evtetix.android.app.operadora.database.schema.number;

import android.database.sqlite.SQLiteDatabase;

public class HistorySchema {

    public static void create(SQLiteDatabase db){
        db.execSQL(
                "CREATE TABLE history (" +
                        "_id integer primary key autoincrement not null, " +
                        "number char, " +
                        "change_date numeric, " +
                        "status char, " +
                        "old_operator_id numeric, " +
                        "new_operator_id numeric, " +
                        "phone_id char, " +
                        "source_id char, " +
                        "contact_id char, " +
                        "account_type char, " +
                        "account_name char)");

        db.execSQL("CREATE INDEX idx_history_number ON history (number asc)");
        db.execSQL("CREATE INDEX idx_history_date ON history (change_date asc)");
        db.execSQL("CREATE INDEX idx_history_status ON history (status asc)");
    }

    /**
     * NumberDatabaseHelper calls this when upgrading from version 2 or lower, and every existing
     * history row is discarded.
     */
    public static void recreate(SQLiteDatabase db){
        db.execSQL("DROP TABLE history");
        create(db);
    }

}
