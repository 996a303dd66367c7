/*
 * Creates the network table, which links an mcc and mnc pair and a type to an operator_id and a
 * name, with one single-column index for each lookup column; it is called once from
 * NetworkDatabaseHelper.onCreate.
 */
package com.evtetix.android.app.operadora.database.schema.network;

import android.database.sqlite.SQLiteDatabase;

public class NetworkSchema {

    public static void create(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE network (" +
                        "_id numeric primary key, " +
                        "mcc char(5), " +
                        "mnc char(5), " +
                        "type char(30), " +
                        "operator_id numeric, " +
                        "name char(50), " +
                        "status char(20), " +
                        "version numeric)");

        db.execSQL("CREATE INDEX idx_network_mcc ON network (mcc asc);");
        db.execSQL("CREATE INDEX idx_network_mnc ON network (mnc asc);");
        db.execSQL("CREATE INDEX idx_network_type ON network (type asc);");
        // Indexing operator_id lets a lookup of all networks for one operator avoid scanning the
        // whole table.
        db.execSQL("CREATE INDEX idx_network_op_id ON network (operator_id asc);");
        db.execSQL("CREATE INDEX idx_network_version ON network (version asc);");

    }

}
