/*
 * Opens queue.db at version 1 and has QueueSchema.createTables build its tables when the file is
 * first created; there are no upgrade steps, so the schema stays as it was first created.
 */
package com.evtetix.android.app.operadora.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetix.android.app.operadora.database.schema.core.QueueSchema;

public class QueueDatabaseHelper extends SQLiteOpenHelper {

    public QueueDatabaseHelper(Context context) {
        super(context, "queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        QueueSchema.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
