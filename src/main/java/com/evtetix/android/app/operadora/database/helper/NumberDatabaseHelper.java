/*
 * Opens number.db at version 3. A fresh file gets the history and number tables straight away, and
 * an older file is brought up to date by onUpgrade, which adds the number table and rebuilds
 * history.
 */
package com.evtetix.android.app.operadora.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetix.android.app.operadora.database.schema.number.HistorySchema;
import com.evtetix.android.app.operadora.database.schema.number.NumberSchema;

public class NumberDatabaseHelper extends SQLiteOpenHelper {

    public NumberDatabaseHelper(Context context) {
        super(context, "number.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        HistorySchema.create(db);
        NumberSchema.create(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A database at 1 runs both steps, one at 2 only the second.
        if (oldVersion == 1)
            NumberSchema.create(db);

        // Rebuilding drops the history table, so every history row stored before version 3 is
        // lost.
        if (oldVersion <= 2)
            HistorySchema.recreate(db);

    }
}
