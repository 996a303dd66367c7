/*
 * Creates the operator table, which holds a display name, a type and a three-character default
 * carrier code for each numeric id, with indexes on _id and version; it is called once from
 * NetworkDatabaseHelper.onCreate when network.db is first built.
 */
package com.evtetix.android.app.operadora.database.schema.network;

import android.database.sqlite.SQLiteDatabase;

public class OperatorSchema {

    public static void create(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE operator (" +
                        "_id numeric primary key, " +
                        "display_name char(100), " +
                        "type char(20), " +
                        "default_carrier_code char(3), " +
                        "status char(20), " +
                        "version numeric)");

        db.execSQL("CREATE INDEX idx_operator_id ON operator (_id asc);");
        db.execSQL("CREATE INDEX idx_operator_version ON operator (version asc);");
    }

}
