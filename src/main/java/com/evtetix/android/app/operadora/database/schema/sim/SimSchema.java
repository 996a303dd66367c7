/*
 * Creates the sim_use table keyed by a text _id, plus an ascending index for lookups by sim_key.
 */
package com.evtetix.android.app.operadora.database.schema.sim;

import android.database.sqlite.SQLiteDatabase;

public class SimSchema {

	public static void createTables( SQLiteDatabase db ) {
		
	    db.execSQL("CREATE TABLE sim_use (" +
				"_id char primary key, " +
				"sim_key char)");
	    
	    db.execSQL("CREATE INDEX idx_sim_key ON sim_use (sim_key asc)");	    
	}
	
}
