/*
 * Creates the purchase table, keyed by a text id that cannot be null, which stores a type, a
 * status, a gift_id and the purchase, start and end dates.
 */
package com.evtetix.android.app.operadora.database.schema.purchase;

import android.database.sqlite.SQLiteDatabase;

public class PurchaseSchema {

    public static void create(SQLiteDatabase db){

        db.execSQL(
                "CREATE TABLE purchase (" +
                        "_id char primary key not null, " +
                        "type char, " +
                        "status char, " +
                        "purchase_date numeric, " +
                        "start_date numeric, " +
                        "end_date numeric, " +
                        "gift_id numeric)");

        // Each of the five indexes covers a single column, so a filter on type, status or any one
        // of the three dates can use an index.
        db.execSQL("CREATE INDEX idx_queue_type ON purchase (type asc)");
        db.execSQL("CREATE INDEX idx_queue_status ON purchase (status asc)");
        db.execSQL("CREATE INDEX idx_queue_p_date ON purchase (purchase_date asc)");
        db.execSQL("CREATE INDEX idx_queue_s_date ON purchase (start_date asc)");
        db.execSQL("CREATE INDEX idx_queue_e_date ON purchase (end_date asc)");
    }


}
