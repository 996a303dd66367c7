/*
 * Opens network.db at version 1 and, when the file is first created, builds six lookup tables:
 * area codes, carriers, LACs, networks, operators and radio prefixes.
 */
package com.evtetix.android.app.operadora.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetix.android.app.operadora.database.schema.network.AreaCodeSchema;
import com.evtetix.android.app.operadora.database.schema.network.CarrierSchema;
import com.evtetix.android.app.operadora.database.schema.network.LacSchema;
import com.evtetix.android.app.operadora.database.schema.network.NetworkSchema;
import com.evtetix.android.app.operadora.database.schema.network.OperatorSchema;
import com.evtetix.android.app.operadora.database.schema.network.RadioPrefixSchema;

public class NetworkDatabaseHelper extends SQLiteOpenHelper {

    public NetworkDatabaseHelper(Context context) {
        super(context, "network.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // None of these statements declares a REFERENCES clause, so each create call stands alone
        // and the order of the calls has no effect on the result.
        AreaCodeSchema.create(db);
        CarrierSchema.create(db);
        LacSchema.create(db);
        NetworkSchema.create(db);
        OperatorSchema.create(db);
        RadioPrefixSchema.create(db);

    }

    /**
     * This method is empty, so raising the version above 1 would open an existing file without
     * changing its tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
