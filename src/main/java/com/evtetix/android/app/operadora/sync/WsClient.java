/*
 * A singleton client. Every public call builds a SyncPayloadBuilder, calls post with an action
 * name and reads the JSON answer. The *Async variants start a new thread per call and log any
 * failure instead of throwing. Queued network info and message acks are read before a request and
 * deleted only after post returns, so a failure leaves them for a later try. syncAllData repeats
 * whole rounds while more data remains.
 */
package com.evtetix.android.app.operadora.sync;

import android.content.Context;

import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.data.QueueEntry;
import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's web service. Each call builds its request with a SyncPayloadBuilder, POSTs it
 * as JSON to the server set in AppSettings.getServerUrl() and hands the answer to processResponse.
 */
public class WsClient {
	/**
	 * Used for both the connect and the read timeout. lookupOperator's 2000 ms limit keeps a call
	 * being placed from waiting long, and MAX_ROUNDS stops syncAllData after 10 rounds.
	 */
	private static final int TIMEOUT = 30000;
	private static final int LOOKUP_TIMEOUT = 2000;
	private static final int MAX_ROUNDS = 10;
	/** addContacts sends at most this many numbers per request. */
	static final int CONTACTS_PER_REQUEST = 200;
	private static WsClient instance;
	private final Context context;

	private WsClient(Context context) {
		this.context = context;
	}

	public static synchronized WsClient getInstance(Context context) {
		if (instance == null) {
			instance = new WsClient(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Full sync: contacts' numbers (further rounds while a full page was sent or the server has
	 * more network data), device and network info, logs, message acks and purchase tokens. A failure
	 * schedules a new sync and is thrown to the caller. The flag is accepted as the callers pass it.
	 */
	public void syncAllData(boolean async) throws IOException, JSONException {
		Logger.debug(context, "enter: WsClient.syncAllData");
		QueueDao queueDao = QueueDao.getInstance(context);
		boolean more = true;
		// Cancellation is checked before each round, so a round already posting runs to its end.
		for (int round = 0; more && round < MAX_ROUNDS && !SyncManager.isSyncCancelled(); round++) {
			// The entries are read before the payload is built. Entries queued while the request
			// runs are then not in this list and are not deleted.
			List<QueueEntry> netInfo = queueDao.getEntriesByType(QueueEntryType.UNSENT_NET_INFO);
			SyncPayloadBuilder builder = new SyncPayloadBuilder(context);
			builder.addAccounts();
			builder.addDeviceInfo(true);
			builder.addVersionInfo();
			builder.addCurrentLac();
			builder.addLacs();
			builder.addLogs();
			// The ack ids put into this payload. Only these are deleted after the answer.
			List acks = builder.addMessageAcks();
			builder.addContacts();
			builder.addSubscription();
			builder.addSyncRequest();
			JSONObject response;
			try {
				response = post("sync", builder, TIMEOUT);
			} catch (IOException e) {
				// addLogs has already taken the log lines off the queue, so they are written back
				// before the error leaves this method.
				requeueLogs(builder.getPayload());
				SyncManager.scheduleSync(context, 600, "wsClient-failed");
				throw e;
			}
			// An ack queued during the request is not in acks and stays queued.
			for (QueueEntry ack : queueDao.getEntriesByType(QueueEntryType.UNSENT_MSG_ACKS)) {
				if (acks.contains(Long.valueOf(ack.getContent()))) {
					queueDao.deleteById(ack.getId());
				}
			}
			deleteAll(queueDao, netInfo);
			JSONArray contacts = builder.getPayload().optJSONArray("contactsToAdd");
			// For example, 200 numbers sent means a full page, so another round runs. 150 stops
			// the loop unless the server reports moreServerInfoAvailable.
			more = (contacts != null && contacts.length() == CONTACTS_PER_REQUEST) || response.optBoolean("moreServerInfoAvailable");
		}
		Logger.debug(context, "exit: WsClient.syncAllData");
	}

	/**
	 * Runs the request on its own thread; a failure is only logged.
	 */
	private void runAsync(final Callable<?> request) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Any exception, checked or not, is caught, so the thread ends quietly after
					// logging.
					request.call();
				} catch (Exception e) {
					Logger.error(context, e);
				}
			}
		}.start();
	}

	public void syncAllDataAsync(final boolean async) {
		runAsync(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				syncAllData(async);
				return null;
			}
		});
	}

	/**
	 * Sends the purchase tokens not yet confirmed; nothing is sent when there are none.
	 */
	public void syncSubscriptionDataAsync(Context c) {
		runAsync(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				SyncPayloadBuilder builder = new SyncPayloadBuilder(context);
				builder.addAccounts();
				// When no purchase token is waiting, nothing is posted.
				if (builder.addSubscription()) {
					builder.addDeviceInfo(false);
					post("subscription", builder, TIMEOUT);
				}
				return null;
			}
		});
	}

	/**
	 * Sends the current cell and the queued network info; the answer brings the area code and the
	 * network data.
	 */
	public void syncNetworkDataAsync() {
		runAsync(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				QueueDao queueDao = QueueDao.getInstance(context);
				List<QueueEntry> netInfo = queueDao.getEntriesByType(QueueEntryType.UNSENT_NET_INFO);
				SyncPayloadBuilder builder = new SyncPayloadBuilder(context);
				builder.addDeviceInfo(false);
				builder.addVersionInfo();
				builder.addCurrentLac();
				builder.addLacs();
				post("network", builder, TIMEOUT);
				// Reached only if post did not throw, so after a failure the network info stays
				// queued.
				deleteAll(queueDao, netInfo);
				return null;
			}
		});
	}

	/**
	 * First contact with the server; the answer assigns the user id.
	 */
	public void registerAsync() {
		runAsync(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				SyncPayloadBuilder builder = new SyncPayloadBuilder(context);
				builder.addAccounts();
				builder.addDeviceInfo(true);
				builder.addVersionInfo();
				post("register", builder, TIMEOUT);
				return null;
			}
		});
	}

	/**
	 * Looks up the operator of a number typed on the search page.
	 *
	 * @return the operator's name, or null when the server could not tell it
	 */
	public String query(String number) throws IOException, JSONException {
		// A number that normalizeNumber turns into null makes lookup return null without a
		// request.
		return lookup(NumberFormatter.normalizeNumber(context, number), "search", TIMEOUT);
	}

	/**
	 * Looks up the operator of a normalized number while a call is placed, with short timeouts.
	 */
	public String lookupOperator(String number) {
		try {
			return lookup(number, "call", LOOKUP_TIMEOUT);
		} catch (Exception e) {
			// Logged at info level, and null is returned so the call goes on without an operator
			// name.
			Logger.info(context, e.toString(), e);
			return null;
		}
	}

	private String lookup(String number, String origin, int timeout) throws IOException, JSONException {
		if (number == null) {
			return null;
		}
		SyncPayloadBuilder builder = new SyncPayloadBuilder(context);
		builder.addDeviceInfo(false);
		builder.addVersionInfo();
		builder.addNumbers(Collections.singletonList(number));
		builder.addOrigin(origin);
		JSONArray answers = post("lookup", builder, timeout).optJSONArray("numberOperators");
		// Only the first answer is used, and only if it carries operatorId. The name comes from
		// CarrierRepository, so an id it does not know still gives null.
		if (answers != null && answers.length() > 0 && answers.getJSONObject(0).has("operatorId")) {
			OperatorRecord operator = CarrierRepository.getInstance(context).getOperator(answers.getJSONObject(0).getString("operatorId"));
			if (operator != null) {
				return operator.getName();
			}
		}
		return null;
	}

	private JSONObject post(String action, SyncPayloadBuilder builder, int timeout) throws IOException, JSONException {
		String serverUrl = AppSettings.getInstance(context).getServerUrl();
		// This fails before any connection is opened.
		if (serverUrl == null) {
			throw new IOException("No server configured");
		}
		// The action is appended as a path segment, so a base URL ending in api with action "sync"
		// posts to api/sync.
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/" + action).openConnection();
		String body;
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(builder.getPayload().toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 throws, and the body is never read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server answered " + connection.getResponseCode() + " to " + action);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop copies 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			body = bytes.toString("UTF-8");
		} finally {
			// The connection is closed even when writing, the status check or reading throws.
			connection.disconnect();
		}
		// Text that is not JSON throws JSONException here. processResponse sees every successful
		// answer, lookups included.
		JSONObject response = new JSONObject(body);
		builder.processResponse(response);
		return response;
	}

	/**
	 * addLogs dequeues the log lines before sending, so a failed send puts them back.
	 */
	private void requeueLogs(JSONObject payload) {
		// A payload without "logs" puts nothing back. Each line is enqueued again as its JSON text
		// with a new queue date, after any lines queued since.
		JSONArray logs = payload.optJSONArray("logs");
		for (int i = 0; logs != null && i < logs.length(); i++) {
			QueueDao.getInstance(context).enqueue(QueueEntryType.UNSENT_LOG_ENTRIES, logs.optJSONObject(i).toString());
		}
	}

	/**
	 * addLacs leaves the network info queued; once the server has answered, the entries read before
	 * the request are deleted.
	 */
	private void deleteAll(QueueDao queueDao, List<QueueEntry> sent) {
		// Entries are deleted by the ids read before the request.
		for (QueueEntry entry : sent) {
			queueDao.deleteById(entry.getId());
		}
	}
}
