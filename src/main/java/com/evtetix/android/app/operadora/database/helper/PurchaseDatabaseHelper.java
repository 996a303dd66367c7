/*
 * Opens purchase.db at version 1 and creates the purchase table and its indexes through
 * PurchaseSchema on first use; onUpgrade is empty, so a later version bump leaves existing tables
 * as they are.
 */
package com.evtetix.android.app.operadora.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetix.android.app.operadora.database.schema.purchase.PurchaseSchema;

public class PurchaseDatabaseHelper extends SQLiteOpenHelper {

    public PurchaseDatabaseHelper(Context context) {
        super(context, "purchase.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        PurchaseSchema.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
