package com.evtetix.android.app.operadora.database;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number database of an old install. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void numberDatabaseFromVersionOneGetsTheCurrentHistory() {
		app().getDatabasePath("number.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("number.db"), null);
		old.execSQL("CREATE TABLE history (_id integer primary key autoincrement not null, number char, change_date numeric)");
		old.setVersion(1);
		old.close();

		ContentValues values = new ContentValues();
		values.put("number", "11987654321");
		values.put("phone_id", "12");
		app().getContentResolver().insert(NumberContentProvider.HISTORY_URI, values);
		Cursor c = app().getContentResolver().query(NumberContentProvider.NUMBERS_URI, new String[] { "_id", "phone_id" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("12", c.getString(1));
		c.close();
	}
}
