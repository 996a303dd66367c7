/*
 * Opens backup.db at schema version 3. On first use it creates the contact backup table, and it
 * hands version upgrades to BackupSchema, which rebuilds that table for any file older than 3.
 */
package com.evtetix.android.app.operadora.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetix.android.app.operadora.database.schema.backup.BackupSchema;

public class BackupDatabaseHelper extends SQLiteOpenHelper {

    public BackupDatabaseHelper(Context context) {
        super(context, "backup.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BackupSchema.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        BackupSchema.upgrade(db, oldVersion, newVersion);

    }
}
