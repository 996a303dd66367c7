package com.evtetix.android.app.operadora.database;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.data.OperatorLink;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.database.schema.core.TableName;
import com.evtetix.android.app.operadora.log.Logger;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Queue job through QueueDao over QueueContentProvider, and the number database of an old install. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void queuedEntriesComeBackInOrderAndAreDeletedAfterUse() throws Exception {
		QueueDao queue = QueueDao.getInstance(app());
		Logger.error(app(), "Falha de teste");
		List<JSONObject> logs = queue.getUnsentLogEntries();
		assertEquals("Falha de teste", logs.get(logs.size() - 1).getString("message").trim());
		assertEquals("ERROR", logs.get(logs.size() - 1).getString("level"));
		queue.deleteUnsentLogEntries();
		assertTrue(queue.getUnsentLogEntries().isEmpty());

		queue.enqueueMsgAck(5L);
		queue.enqueueMsgAck(6L);
		assertEquals(Arrays.asList(5L, 6L), queue.getUnsentMsgAckIds());

		queue.enqueueNetInfo(4102, "724", "5", "CellInfoGsm", "Claro", "São Paulo", "SP");
		assertEquals(4102, queue.getUnsentNetInfo().get(0).getInt("lac"));

		queue.enqueue(TableName.TEMPORARY_PHONES_URI, "content://com.android.contacts/data/12");
		queue.enqueue(TableName.TEMPORARY_PHONES_URI, "content://com.android.contacts/data/13");
		List<OperatorLink> temporaries = queue.getEntriesByType(TableName.TEMPORARY_PHONES_URI);
		assertEquals("content://com.android.contacts/data/12", temporaries.get(0).getCode());
		queue.deleteById(temporaries.get(0).getLinkId());
		temporaries = queue.getEntriesByType(TableName.TEMPORARY_PHONES_URI);
		assertEquals(1, temporaries.size());
		assertEquals("content://com.android.contacts/data/13", temporaries.get(0).getCode());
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
