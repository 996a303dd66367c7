/*
 * Robolectric tests of the app's SQLite storage, reached only through its content providers. One
 * test writes an old number database by hand, with user version 1 and a history table without
 * phone_id. It then inserts through the history URI, which must upgrade that file so phone_id can
 * be stored and read back. The other fills the SIM use table and checks that an item URI limits
 * update and delete to its own row even when the selection matches more.
 */
package com.evtetix.android.app.operadora.database;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.database.provider.SimUseContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number database of an old install; the providers' item URIs. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Before
	public void setUp() throws Exception {
		// Only cleared singletons are needed here: no phone shadows, contacts or server.
		TestHost.reset();
	}

	@Test
	public void numberDatabaseFromVersionOneGetsTheCurrentHistory() {
		// The databases directory may not exist yet in a fresh app, and opening the file there
		// needs it.
		app().getDatabasePath("number.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("number.db"), null);
		// The version-1 table has no phone_id column, which the insert below sets.
		old.execSQL("CREATE TABLE history (_id integer primary key autoincrement not null, number char, change_date numeric)");
		// The stored user version 1 marks this file as the old install's database.
		old.setVersion(1);
		old.close();

		ContentValues values = new ContentValues();
		values.put("number", "11987654321");
		values.put("phone_id", "12");
		app().getContentResolver().insert(NumberContentProvider.HISTORY_URI, values);
		Cursor c = app().getContentResolver().query(NumberContentProvider.HISTORY_URI, new String[] { "_id", "phone_id" }, null, null, null);
		assertTrue(c.moveToFirst());
		// phone_id reads back as inserted, so the history table now has that column.
		assertEquals("12", c.getString(1));
		c.close();
	}

	/** An item URI reaches its own row only, whatever the caller's selection holds. */
	@Test
	public void itemUriUpdatesAndDeletesOnlyItsOwnRow() {
		ContentResolver resolver = app().getContentResolver();
		// Three rows keyed by number; two share chip2, so the selection below matches all three
		// rows.
		String[][] rows = { { "1133334444", "chip1" }, { "2133334444", "chip2" }, { "3133334444", "chip2" } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("_id", row[0]);
			values.put("sim_key", row[1]);
			resolver.insert(SimUseContentProvider.SIM_USE_URI, values);
		}
		String eitherChip = "sim_key=? or sim_key=?";
		String[] chips = { "chip1", "chip2" };
		ContentValues chip3 = new ContentValues();
		chip3.put("sim_key", "chip3");

		// Both counts are 1 although the selection matches three rows, so the id in the URI alone
		// picks the row.
		assertEquals(1, resolver.update(Uri.withAppendedPath(SimUseContentProvider.SIM_USE_URI, "1133334444"), chip3, eitherChip, chips));
		assertEquals(1, resolver.delete(Uri.withAppendedPath(SimUseContentProvider.SIM_USE_URI, "2133334444"), eitherChip, chips));
	}
}
