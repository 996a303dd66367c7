/*
 * Opens sim_use.db at version 1 and hands table creation to SimSchema.createTables on first open;
 * onUpgrade is empty, so an existing file keeps the schema it was first given.
 */
package com.evtetix.android.app.operadora.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetix.android.app.operadora.database.schema.sim.SimSchema;

public class SimUseDatabaseHelper extends SQLiteOpenHelper {

    public SimUseDatabaseHelper(Context context) {
        super(context, "sim_use.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        SimSchema.createTables(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
