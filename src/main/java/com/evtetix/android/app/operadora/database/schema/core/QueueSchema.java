/*
 * Creates the queue table, whose rows hold a type, date, status and content, with separate
 * ascending indexes on type, date and status.
 */
package com.evtetix.android.app.operadora.database.schema.core;

import android.database.sqlite.SQLiteDatabase;

public class QueueSchema {

	public static void createTables( SQLiteDatabase db ) {
		
		db.execSQL("CREATE TABLE queue (" +
				"_id integer primary key autoincrement not null, " +
				"type char, " +
				"date numeric, " +
				"status char, " +
				"content char)");
		
        db.execSQL("CREATE INDEX idx_queue_type ON queue (type asc)");
        db.execSQL("CREATE INDEX idx_queue_date ON queue (date asc)");
        db.execSQL("CREATE INDEX idx_queue_status ON queue (status asc)");
	}	
}
