/*
 * Creates the number table, keyed by the number text itself, which holds the current operator_id,
 * a status, the last change date and the request date, with indexes on request_date and status.
 */
package com.evtetix.android.app.operadora.database.schema.number;

import android.database.sqlite.SQLiteDatabase;

public class NumberSchema {

    public static void create(SQLiteDatabase db){
        db.execSQL(
                "CREATE TABLE number (" +
                        "_id char primary key, " +
                        "last_change_date numeric, " +
                        "request_date numeric, " +
                        "operator_id numeric, " +
                        "status char)");

        db.execSQL("CREATE INDEX idx_numberrequest_date ON number (request_date asc)");
        db.execSQL("CREATE INDEX idx_number_status ON number (status asc)");
    }

}
