/*
 * Receives GCM broadcasts and turns server messages into queue work. onReceive hands the intent to
 * a GcmMessageTask and reports RESULT_OK without waiting for it. The task, or handleMessageJson
 * for messages that arrive as JSON, ends in processMessage, which queues operator updates and an
 * acknowledgement and then schedules a sync.
 */
package com.evtetix.android.app.operadora.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;
import com.evtetix.android.app.operadora.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

	/**
	 * One class-wide monitor, so concurrent processMessage calls run one at a time and their queue
	 * writes do not interleave.
	 */
	private static Object lock = new Object();

	public static void handleMessageJson(Context context, JSONObject json) throws JSONException {
		
		try {
			Long id = json.getLong("id");
			String type = json.getString("type");
			String content = json.getString("content");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = format.parse(json.getString("date"));
			processMessage(context, id, date, type, content);
		} catch (ParseException e) {
			// A malformed date becomes an unchecked exception, while JSON field errors still
			// surface as JSONException.
			throw new RuntimeException(e);
		}
	}

	protected static void processMessage(Context context, Long id, Date date, String type, String content) throws JSONException {
		synchronized (lock) {
            if(type.equals("updateOperator")) {
                JSONArray operators = new JSONArray(content);
                QueueDao queueDao = QueueDao.getInstance(context);
                for(int i = 0; i < operators.length(); i++) {
                    JSONObject operator = operators.getJSONObject(i);
                    // Entries without operator_id are dropped; the others are queued as their JSON
                    // text under NEW_OPERATORS.
                    if(operator.has("operator_id")) {
                        queueDao.enqueue(QueueEntryType.NEW_OPERATORS, operator.toString());
                    }
                }
            }
			// Every message, of any type, is acknowledged by its id and followed by a sync request
			// with a value of 60.
			QueueDao.getInstance(context).enqueueMsgAck(id);
			SyncManager.scheduleSync(context, 60, "messageReceiver-processMessage");
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(context, "enter MessageReceiver.onReceive");
		new GcmMessageTask(this, intent, context).execute(null, null);
		setResultCode(Activity.RESULT_OK);
		Logger.debug(context, "exit MessageReceiver.onReceive");
	}
}
