/*
 * Drives the push receiver and the contacts listener, and reads their effects through QueueDao and
 * AppSettings. push builds a receive intent addressed to MessageReceiver that carries an operator
 * update for two numbers. The first test sends one push as a deleted-messages notice and one as a
 * data message, then waits for the sync origin, which is written last. The second test starts the
 * background tasks and creates the listener service from the intent they started. It then shows
 * that contact changes schedule a sync only while the service is alive.
 */
package com.evtetix.android.app.operadora.sync;

import static com.evtetix.android.app.operadora.TestHost.addContact;
import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.data.QueueEntry;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;
import com.evtetix.android.app.operadora.settings.AppSettings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Push messages and the contacts-change listener. */
@RunWith(RobolectricTestRunner.class)
public class PushAndListenerTest {

	@Before
	public void setUp() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
	}

	/**
	 * With a null messageType no message_type extra is added, which is how a plain data message
	 * arrives; any other value is sent as that extra.
	 */
	private static Intent push(String messageType, String id) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app(), MessageReceiver.class)
				.putExtra("id", id).putExtra("date", "2026-01-10 10:00:00").putExtra("type", "updateOperator")
				.putExtra("content", "[{\"operator_id\":\"2\",\"number\":\"11987654321\",\"date\":1700000000000},{\"number\":\"1133334444\"}]");
		return messageType == null ? intent : intent.putExtra("message_type", messageType);
	}

	@Test
	public void pushMessageIsQueuedAckedAndSchedulesSync() throws Exception {
		final QueueDao queue = QueueDao.getInstance(app());
		// A deleted-messages notice is only logged; the data message after it is applied.
		app().sendOrderedBroadcast(push("deleted_messages", "5"), null);
		// Idling here lets the notice finish before the data message is sent, so the two are
		// handled in order.
		shadowOf(Looper.getMainLooper()).idle();
		app().sendOrderedBroadcast(push(null, "77"), null);
		// The sync is scheduled last, after the queueing and the ack.
		final AppSettings settings = AppSettings.getInstance(app());
		TestHost.waitFor(() -> settings.getSyncOrigins().contains("messageReceiver-processMessage"));

		// Only id 77 is queued for an ack; the deleted-messages notice with id 5 is not
		// acknowledged.
		assertEquals(Arrays.asList(77L), queue.getUnsentMsgAckIds());
		List<QueueEntry> operators = queue.getEntriesByType(QueueEntryType.NEW_OPERATORS);
		// The content holds two entries, but a single NEW_OPERATORS row is stored; its number is
		// the one from the entry that has an operator_id.
		assertEquals(1, operators.size());
		assertEquals("11987654321", new JSONObject(operators.get(0).getContent()).getString("number"));
		// The sync is set about a minute ahead: a delay above 50000 and up to 60000 ms leaves up
		// to ten seconds for the test to run between scheduling and this line.
		long delay = settings.getTimeToRun() - System.currentTimeMillis();
		assertTrue(delay > 50000 && delay <= 60000);
	}

	@Test
	public void listenerServiceSchedulesSyncOnContactChangesUntilDestroyed() throws Exception {
		SyncManager.scheduleBackgroundTasks(app());
		// scheduleBackgroundTasks starts the listener with startService; Robolectric records the
		// intent instead of running the service, so the service is built from that same intent.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(ContactsListenerService.class.getName(), started.getComponent().getClassName());
		ServiceController<ContactsListenerService> service = Robolectric.buildService(ContactsListenerService.class, started).create();
		AppSettings settings = AppSettings.getInstance(app());

		addContact("Davi", "(31) 99876-5432", null);
		// The origin is checked right after addContact with no wait, so the listener must schedule
		// the sync before addContact returns.
		assertTrue(settings.getSyncOrigins().contains("contactListener"));

		service.destroy();
		// Origins and the run time are cleared and committed so the earlier "contactListener"
		// origin cannot make the final assertFalse fail.
		settings.setSyncOrigins("");
		settings.setTimeToRun(0);
		settings.commit();
		addContact("Eva", "(41) 99111-2222", null);
		assertFalse(settings.getSyncOrigins().contains("contactListener"));
	}
}
