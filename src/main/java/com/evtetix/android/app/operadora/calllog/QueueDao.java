/*
 * A singleton that stores work items in QueueContentProvider. enqueue writes each row with the
 * type's name, the current time, status "NEW" and a content string. The typed helpers turn their
 * values into JSON text or decimal text on the way in and parse it back on the way out. Reads
 * return entries of one type in _id order. Deletes remove either one row by id or every row of a
 * type. WsClient reads entries before a request and deletes them by id after it, so an entry
 * queued in between survives.
 */
package com.evtetix.android.app.operadora.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evtetix.android.app.operadora.data.QueueEntry;
import com.evtetix.android.app.operadora.database.provider.QueueContentProvider;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Work queue over QueueContentProvider: entries are kept by type (the QueueEntryType name) and read
 * back in the order they were queued. Nothing here logs, since Logger queues through it.
 */
public class QueueDao {

	private final Context context;
	private static QueueDao instance = null;

	public static synchronized QueueDao getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the process-wide instance does not hold on to an
			// activity.
			instance = new QueueDao(context.getApplicationContext());
		}
		return instance;
	}

	private QueueDao(Context context) {
		this.context = context;
	}

	public void enqueue(QueueEntryType type, String content) {
		ContentValues values = new ContentValues();
		values.put("type", type.name());
		values.put("date", System.currentTimeMillis());
		// Nothing in this class ever changes the status after insert.
		values.put("status", "NEW");
		values.put("content", content);
		context.getContentResolver().insert(QueueContentProvider.CONTENT_URI, values);
	}

	/** Entries of one type, oldest first. */
	public List<QueueEntry> getEntriesByType(QueueEntryType type) {
		List<QueueEntry> result = new ArrayList<QueueEntry>();
		Cursor cursor = context.getContentResolver().query(QueueContentProvider.CONTENT_URI,
				new String[] {"_id", "date", "status", "content"}, "type=:type", new String[] {type.name()}, "_id asc");
		// A null cursor gives an empty list, the same as no entries.
		if (cursor == null) return result;
		while (cursor.moveToNext()) {
			QueueEntry entry = new QueueEntry();
			entry.setId(cursor.getLong(0));
			entry.setDate(cursor.getLong(1));
			entry.setStatus(cursor.getString(2));
			entry.setContent(cursor.getString(3));
			entry.setType(type);
			result.add(entry);
		}
		cursor.close();
		return result;
	}

	public void deleteById(Long id) {
		// The row is addressed by appending the id to the provider URI, for example
		// CONTENT_URI/42.
		context.getContentResolver().delete(Uri.parse(QueueContentProvider.CONTENT_URI + "/" + id), null, null);
	}

	private void deleteByType(QueueEntryType type) {
		// Every row of the type goes in one call, including rows queued after a read.
		context.getContentResolver().delete(QueueContentProvider.CONTENT_URI, "type=:type", new String[] {type.name()});
	}

	/** Contents of the entries of one type parsed as JSON; an unparsable entry is skipped. */
	private List<JSONObject> getJsonEntries(QueueEntryType type) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (QueueEntry entry : getEntriesByType(type)) {
			try {
				// Each content is parsed again on every read. Nothing caches the result.
				result.add(new JSONObject(entry.getContent()));
			} catch (JSONException e) {
				// not queued by this class
			}
		}
		return result;
	}

	public void enqueueLogEntry(long date, String level, String message) {
		try {
			// Stored as text such as {"date":1000,"level":"ERROR","message":"x"}.
			// WsClient.requeueLogs writes the same shape back.
			enqueue(QueueEntryType.UNSENT_LOG_ENTRIES, new JSONObject().put("date", date).put("level", level).put("message", message).toString());
		} catch (JSONException e) {
			// put only fails on non-finite numbers
		}
	}

	public List<JSONObject> getUnsentLogEntries() {
		return getJsonEntries(QueueEntryType.UNSENT_LOG_ENTRIES);
	}

	public void deleteUnsentLogEntries() {
		deleteByType(QueueEntryType.UNSENT_LOG_ENTRIES);
	}

	public void enqueueMsgAck(Long id) {
		// Stored as decimal text, so 42 becomes "42". getUnsentMsgAckIds and WsClient parse it
		// back with Long.valueOf, which throws on content that is not a number.
		enqueue(QueueEntryType.UNSENT_MSG_ACKS, String.valueOf(id));
	}

	public List<Long> getUnsentMsgAckIds() {
		List<Long> result = new ArrayList<Long>();
		for (QueueEntry entry : getEntriesByType(QueueEntryType.UNSENT_MSG_ACKS)) {
			result.add(Long.valueOf(entry.getContent()));
		}
		return result;
	}

	public void enqueueBroadcast(JSONObject message) {
		// Stored as the message's JSON text. It is read back only through getEntriesByType.
		enqueue(QueueEntryType.BROADCAST_MSG, message.toString());
	}

	public void enqueueNetInfo(Integer lac, String mcc, String mnc, String type, String operatorName, String locality, String adminArea) {
		try {
			// org.json's put removes a key when its value is null, so a null lac or name is left
			// out of the stored object rather than written as null.
			enqueue(QueueEntryType.UNSENT_NET_INFO, new JSONObject().put("lac", lac).put("mcc", mcc).put("mnc", mnc).put("type", type)
					.put("operatorName", operatorName).put("locality", locality).put("adminArea", adminArea).toString());
		} catch (JSONException e) {
			// put only fails on non-finite numbers
		}
	}

	public List<JSONObject> getUnsentNetInfo() {
		return getJsonEntries(QueueEntryType.UNSENT_NET_INFO);
	}
}
