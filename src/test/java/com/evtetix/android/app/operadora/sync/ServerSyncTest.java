/*
 * Runs whole syncs against the server provided by TestHost and checks what lands in the number and
 * network providers, the log queue and AppSettings. setUp gives the phone one SIM and three
 * contacts. lookup reads one number row as status and operator id. awaitSync listens on the local
 * SYNC action until an intent of type SYNC_END arrives, so every test reads results only after the
 * run has ended. The remaining tests cover a ported-number message and its ack, a stored notice, a
 * failed run, device registration on first run, and single lookups through WsClient.
 */
package com.evtetix.android.app.operadora.sync;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.database.provider.NetworkContentProvider;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync run and the lookups against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

	@Before
	public void setUp() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
		Account google = new Account("usuario@gmail.com", "com.google");
		TestHost.addContact("Ana", "(11) 98765-4321", google);
		TestHost.addContact("Bruno", "(21) 99123-4567", google);
		TestHost.addContact("Carla", "(11) 2345-6789", google);
	}

	/** Status and operator id stored for a number, as "STATUS/id". */
	private static String lookup(String number) {
		// Numbers are stored by their digits in _id, so the contact "(11) 98765-4321" is looked up
		// as "11987654321".
		Cursor c = app().getContentResolver().query(NumberContentProvider.NUMBER_URI, new String[] { "status", "operator_id" },
				"_id=:number", new String[] { number }, null);
		// Gives null when no row matches; a null operator_id is joined as the text "null", which
		// is why a number without an operator reads "ERROR/null".
		String result = c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
		c.close();
		return result;
	}

	/** Runs sync the way the user's "run now" does and waits for its SYNC_END broadcast. */
	private static void runSync() throws Exception {
		awaitSync(() -> SyncManager.scheduleSync(app(), 0, "userRequest"));
	}

	/** Starts a sync (as the alarm or the user does) and waits for its SYNC_END broadcast. */
	private static void awaitSync(Runnable start) throws Exception {
		// A one-element array, because the anonymous receiver can only capture effectively final
		// locals but must still set the flag.
		final boolean[] ended = { false };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// |= keeps the flag set once SYNC_END was seen, even if other SYNC broadcasts of
				// another type arrive after it.
				ended[0] |= "com.operadoraddd.SYNC_END".equals(intent.getStringExtra("type"));
			}
		};
		// Registered before start runs, so the SYNC_END of a sync that ends at once is still
		// caught.
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter("com.operadoraddd.SYNC"));
		start.run();
		TestHost.waitFor(() -> ended[0]);
		// Unregistering after each wait stops receivers from earlier runs piling up when a test
		// syncs several times.
		LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
	}

	@Test
	public void alarmSyncStoresOperatorsNetworkDataAndUploadsLogs() throws Exception {
		Logger.error(app(), "falha registrada antes da sincronização");
		// An older local row: only the server's newer rows come back, with their operators.
		CarrierRepository.getInstance(app()).saveNetwork(1L, "724", "02", "GSM", 2L, "TIM", "NORMAL", 1L);
		// A broadcast to OperadoraSyncReceiver is the alarm path; runSync instead schedules with
		// delay 0, as the user's request does.
		awaitSync(() -> app().sendBroadcast(new Intent(app(), OperadoraSyncReceiver.class)));

		assertEquals("UPDATED/3", lookup("11987654321"));
		assertEquals("UPDATED/2", lookup("21991234567"));
		// The third contact is stored with ERROR status and no operator.
		assertEquals("ERROR/null", lookup("1123456789"));
		Cursor networks = app().getContentResolver().query(NetworkContentProvider.NETWORK_URI,
				new String[] { "operator_id", "version" }, "_id=:id", new String[] { "9" }, null);
		assertTrue(networks.moveToFirst());
		assertEquals(6, networks.getLong(0));
		assertEquals(5, networks.getLong(1));
		networks.close();
		boolean uploaded = false;
		for (JSONObject log : TestHost.server.receivedLogs()) {
			uploaded |= log.toString().contains("falha registrada antes da sincronização");
		}
		assertTrue(uploaded);
		// The log entry is removed from the queue once it has been uploaded.
		assertTrue(QueueDao.getInstance(app()).getUnsentLogEntries().isEmpty());
		AppSettings settings = AppSettings.getInstance(app());
		assertNotNull(settings.getUserId());
		assertEquals(1, settings.getLastMessageId());
	}

	@Test
	public void portedNumberMessageIsAppliedAckedAndNotSentAgain() throws Exception {
		runSync();
		TestHost.server.portNumber("11987654321", 1);

		// The second run receives the port message: the number's operator becomes 1 and the
		// message's ack is queued, to be sent on the next run.
		runSync();
		assertEquals("UPDATED/1", lookup("11987654321"));
		assertEquals(1, QueueDao.getInstance(app()).getUnsentMsgAckIds().size());

		runSync();
		// The third run sends the ack and empties the queue, so the message is not acknowledged
		// again.
		assertTrue(QueueDao.getInstance(app()).getUnsentMsgAckIds().isEmpty());
	}

	@Test
	public void longNoticeWithNoOlderOnesIsStored() throws Exception {
		// 5000 'a' characters: a new char array is filled with '\0', and replace turns each one
		// into 'a'.
		String contents = new String(new char[5000]).replace('\0', 'a');
		QueueDao.getInstance(app()).enqueueBroadcast(new JSONObject().put("id", 2).put("type", "notification")
				.put("subject", "Aviso").put("contents", contents));

		// Called directly, without a sync, so only the queued notice is handled; it is stored
		// whole and its id 2 becomes the last message id.
		SyncMessageHandler.processBroadcastMessages(app());

		AppSettings settings = AppSettings.getInstance(app());
		assertTrue(settings.getStoredMessages().contains(contents));
		assertEquals(2, settings.getLastMessageId());
	}

	@Test
	public void failedSyncKeepsLogsAndSchedulesRetry() throws Exception {
		Logger.error(app(), "erro guardado");
		// With the server stopped every call fails; the run still ends with SYNC_END, which
		// runSync waits for.
		TestHost.stopServer();
		runSync();

		assertTrue(QueueDao.getInstance(app()).getUnsentLogEntries().toString().contains("erro guardado"));
		AppSettings settings = AppSettings.getInstance(app());
		// A failed run appends "wsClient-failed" as the last origin and sets a run time in the
		// future for the retry.
		assertTrue(settings.getSyncOrigins().endsWith("wsClient-failed"));
		assertTrue(settings.getTimeToRun() > System.currentTimeMillis());
	}

	@Test
	public void firstRunRegistersTheDevice() throws Exception {
		final AppSettings settings = AppSettings.getInstance(app());
		assertNull(settings.getUserId());
		// upgradeIfNeeded returns true on a first run; registration finishes later, hence the wait
		// for a user id.
		assertTrue(DatabaseUpgrader.upgradeIfNeeded(app()));
		TestHost.waitFor(() -> settings.getUserId() != null);
	}

	@Test
	public void queryNamesOperatorsAndNullWhenServerCannotTell() throws Exception {
		WsClient client = WsClient.getInstance(app());
		assertEquals("Claro", client.query("(11) 98765-4321"));
		assertEquals("TIM", client.query("(21) 99123-4567"));
		// The server has no operator for the landline number, so query gives null.
		assertNull(client.query("(11) 2345-6789"));

		TestHost.stopServer();
		// lookupOperator takes bare digits, and gives null rather than throwing when the server
		// cannot be reached.
		assertNull(client.lookupOperator("11987654321"));
	}
}
