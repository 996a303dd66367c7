/*
 * Drives the app's contact changes end to end on the Robolectric phone. setUp prepares a phone
 * with one SIM and runs the upgrade. It adds two accounts with one mobile contact each and turns
 * number formatting and operator names on. Tests then call sync(), sometimes followed by the paid
 * contact pass, and read results back through row() and backupsToReview(). row() queries the
 * contacts provider. backupsToReview() lists the backups still to sync. The order of calls within
 * a test is the scenario, so moving a sync changes what is checked.
 */
package com.evtetix.android.app.operadora.contact;

import static com.evtetix.android.app.operadora.TestHost.addAccount;
import static com.evtetix.android.app.operadora.TestHost.addContact;
import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.data.BackupEntry;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.sync.WsClient;
import com.evtetix.android.app.operadora.ui.views.AccountSelectView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact changes, through the sync run (SyncManager.performSync with the server
 * stand-in) and the calls the restore screen and the dialer make. The phone holds Ana in a Google
 * account and Bruno in an Exchange account; the server says 1198… is Claro and 1197… is Vivo.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactChangesTest {

	private static final Account GOOGLE = new Account("ana@gmail.com", "com.google");
	private static final Account EXCHANGE = new Account("bruno@empresa.com.br", "com.android.exchange");

	/**
	 * Phone data row ids returned by addContact, used with row() and direct updates.
	 */
	private long ana;
	private long bruno;

	@Before
	public void setUp() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
		// Runs the first-run work and waits for its threads, so every sync in a test starts from
		// an upgraded app.
		TestHost.upgrade();
		addAccount(GOOGLE, "com.google.android.gms", "Google");
		addAccount(EXCHANGE, "com.android.exchange", "Exchange");
		ana = addContact("Ana", "11987654321", GOOGLE);
		bruno = addContact("Bruno", "11976543210", EXCHANGE);
		// The app keeps its orphan-account list in a static: rebuild it for this phone.
		new AccountManagerHelper(app()).getOrphanAccounts(false);
		AppSettings settings = AppSettings.getInstance(app());
		// Both switches are set on the singleton and written by the commit below.
		settings.setFormatEnabled(true);
		settings.setOperatorNamesEnabled(true);
		settings.commit();
	}

	/** A phone row as the phone's contacts app shows it: "number|label" (the type's name unless custom). */
	private static String row(long phoneId) {
		// Looked up by data row _id; a deleted row gives no first row, so row() returns null.
		Cursor c = app().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				"_id=?", new String[] { String.valueOf(phoneId) }, null);
		String row = c.moveToFirst() ? c.getString(0) + "|" + Phone.getTypeLabel(app().getResources(), c.getInt(1), c.getString(2)) : null;
		c.close();
		return row;
	}

	/** The backups the restore screen lists, as "original|status". */
	private static List<String> backupsToReview() {
		ContactManager manager = ContactManager.getInstance(app());
		// Only backups still to sync are listed; after makePermanent and a sync none remain.
		Cursor c = manager.queryBackupsToSync();
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			BackupEntry b = manager.readBackup(c);
			// Each entry reads as the original number and the status name, e.g.
			// 11987654321|CHANGED_NUMBER.
			rows.add(b.getOriginal() + "|" + b.getStatus());
		}
		c.close();
		return rows;
	}

	private static void sync() {
		SyncManager.performSync(app());
	}

	/**
	 * A sync, then the contact changes of a paid user's sync. The server stand-in refuses every
	 * subscription, so the paid state is the test's own, set after the server's answer.
	 */
	private static void syncPaid() {
		sync();
		contactChangesPaid();
	}

	/** The contact changes once paid, with the switch stored as changed, as the operator names screen does. */
	private static void contactChangesPaid() {
		TestHost.subscriptionEndsIn(30);
		AppSettings.getInstance(app()).setChanged(true);
		ContactManager.getInstance(app()).processContactChanges();
	}

	@Test
	public void numbersChangeLabelsOnlyWhilePaidAndBothAreBackedUpOnTheEnabledAccountOnly() {
		sync();

		// Unpaid, the operator names switch adds no label.
		assertEquals("(11) 98765-4321|Mobile", row(ana));
		// Only the formatting changed, so the Google contact's backup records the number alone;
		// the second account's contact gets no backup at all.
		assertEquals("[11987654321|CHANGED_NUMBER]", backupsToReview().toString());

		// The paid pass adds the operator label, turning the same backup into one that records
		// both changes.
		syncPaid();

		assertEquals("(11) 98765-4321|Claro", row(ana));
		// The second account is not enabled for changes, so its number stays raw and keeps the
		// type label.
		assertEquals("11976543210|Mobile", row(bruno));
		assertEquals("[11987654321|CHANGED_BOTH]", backupsToReview().toString());
	}

	@Test
	public void userChangeInASyncedGoogleAccountWaitsForGoogleSync() {
		ContentValues values = new ContentValues();
		values.put(Phone.NUMBER, "11987654321");
		// The number is written back unformatted through the data row, as a user's own edit would
		// be.
		app().getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, ana), values, null, null);
		// With master and per-account auto-sync on, the Google account counts as one whose own
		// sync the app must wait for.
		ContentResolver.setMasterSyncAutomatically(true);
		ContentResolver.setSyncAutomatically(GOOGLE, ContactsContract.AUTHORITY, true);

		sync();

		// The row stays as written, and the sync state records the wait.
		assertEquals("11987654321|Mobile", row(ana));
		assertEquals("waitingForGoogleSync", AppSettings.getInstance(app()).getSyncState());
	}

	@Test
	public void numberFormatSwitchOffLeavesNumbersAndStillLabels() {
		AppSettings.getInstance(app()).setFormatEnabled(false);

		syncPaid();

		// The operator label still applies while the number keeps its digits exactly as stored.
		assertEquals("11987654321|Claro", row(ana));
	}

	@Test
	public void numberWithNoKnownOperatorIsStillFormattedAndItsLabelMarkedAsError() throws Exception {
		sync();
		// Carla's number is sent to the server, which knows no operator for it; her first run is a paid one.
		long carla = addContact("Carla", "11912345678", GOOGLE);
		// The new number is queued and sent to the server outside a full sync run, before the paid
		// pass.
		ContactIndexer.getInstance(app()).queuePendingNumbers();
		WsClient.getInstance(app()).syncAllData(false);
		contactChangesPaid();

		assertEquals("(11) 91234-5678|Mobile", row(carla));
		// The unknown operator gives the new backup ERROR_LABEL, while the earlier contact's
		// backup keeps both changes.
		assertEquals("[11987654321|CHANGED_BOTH, 11912345678|ERROR_LABEL]", backupsToReview().toString());
	}

	@Test
	public void numberThatCannotBeNormalizedDoesNotStopTheRunWithTypeOnlyLabels() {
		AppSettings settings = AppSettings.getInstance(app());
		// Changes the label style inside the stored preference string, from operator name to
		// operator type.
		settings.setFormatPreferences(settings.getFormatPreferences().replace("operator_name_only", "operator_type_only"));
		// This number has no area code, so it cannot be normalized; the run must still reach the
		// other contact.
		addContact("Carla", "98765-4321", GOOGLE);

		sync();

		// The other contact is still formatted, so the run went on past the failing number.
		assertEquals("(11) 98765-4321|Mobile", row(ana));
	}

	@Test
	public void accountRowOfTheNumberFormatScreenTurnsFormattingOnForThatAccountOnly() {
		AccountSelectView view = new AccountSelectView(app());
		view.bindAccount(EXCHANGE, false);
		// An ACTION_UP through onInterceptTouchEvent is the tap on the row bound to the second
		// account.
		view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		sync();

		// The operator names list still leaves Exchange out, so only the number changes.
		assertEquals("(11) 97654-3210|Mobile", row(bruno));
	}

	@Test
	public void undoRestoresOriginalsRedoAppliesAgainAndMakePermanentClosesTheBackups() {
		ContactManager manager = ContactManager.getInstance(app());
		sync();

		// Deselecting every backup makes the next sync put the original numbers back and mark the
		// backups KEEP_ORIGINAL.
		manager.deselectAll();
		sync();
		assertEquals("11987654321|Mobile", row(ana));
		assertEquals("[11987654321|KEEP_ORIGINAL]", backupsToReview().toString());

		// Selecting all again makes the next sync apply the format once more.
		manager.selectAll();
		sync();
		assertEquals("(11) 98765-4321|Mobile", row(ana));

		// After makePermanent the sync closes every backup, so none is listed, while the formatted
		// number stays in place.
		manager.makePermanent();
		sync();
		assertEquals("[]", backupsToReview().toString());
		assertEquals("(11) 98765-4321|Mobile", row(ana));
	}

	@Test
	public void oneRowIsRestoredAtOnce() {
		ContactManager manager = ContactManager.getInstance(app());
		sync();
		Cursor c = manager.queryBackupsToSync();
		c.moveToFirst();
		BackupEntry backup = manager.readBackup(c);
		c.close();

		// WILL_KEEP_ORIGINAL on one backup, written through updateBackup, restores that row at
		// once with no sync, and the stored status becomes KEEP_ORIGINAL.
		backup.setStatus("WILL_KEEP_ORIGINAL");
		manager.updateBackup(backup, null, true, null);

		assertEquals("11987654321|Mobile", row(ana));
		assertEquals("[11987654321|KEEP_ORIGINAL]", backupsToReview().toString());
	}

	@Test
	public void operatorChangeWritesHistoryNotifiesAndRelabelsButAFailedLookupDoesNot() throws Exception {
		sync();
		// The server now answers a different operator id for this number.
		TestHost.server.portNumber("11987654321", 1);

		syncPaid();

		Cursor history = ContactIndexer.getInstance(app()).queryHistory();
		assertEquals(1, history.getCount());
		history.moveToFirst();
		// old_operator_id keeps the earlier lookup's answer and new_operator_id the one the server
		// gives now.
		assertEquals(3, history.getLong(history.getColumnIndex("old_operator_id")));
		assertEquals(1, history.getLong(history.getColumnIndex("new_operator_id")));
		history.close();
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		assertEquals("Ana mudou para a operadora Vivo",
				shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
		assertEquals("(11) 98765-4321|Vivo", row(ana));

		// Operator 0 is a failed lookup, not a move to another operator.
		TestHost.server.portNumber("11987654321", 0);
		syncPaid();
		history = ContactIndexer.getInstance(app()).queryHistory();
		// Still one history row: the failed lookup added none.
		assertEquals(1, history.getCount());
		history.close();
	}

	@Test
	public void reformatByPrefixOnlyTouchesNumbersWithThatPrefix() {
		ContactManager manager = ContactManager.getInstance(app());
		sync();
		// The second run settles the backup on the data version the first run's write left.
		sync();
		AppSettings settings = AppSettings.getInstance(app());
		// The dash separator becomes a dot, so a reformat would give 98765.4321.
		settings.setFormatPreferences(settings.getFormatPreferences().replace("num_separator_dash", "num_separator_dot"));
		settings.commit();

		// No contact has the prefix 21, so nothing is reset and the number keeps its dash.
		manager.resetContactsWithPrefix("21");
		sync();
		assertEquals("(11) 98765-4321|Mobile", row(ana));

		// The prefix 11 matches, so the contact is reset and this sync reformats it with the dot.
		manager.resetContactsWithPrefix("11");
		sync();
		assertEquals("(11) 98765.4321|Mobile", row(ana));
	}

	@Test
	public void temporaryPhoneRowIsLeftAloneBySyncAndRemovedAfterTheCall() {
		ContactManager manager = ContactManager.getInstance(app());
		// insertPhone writes a phone row holding the second number; the query below finds it by
		// its data1 value.
		manager.insertPhone(new PhoneNumber("11987654321"), new PhoneNumber("0211187654321"));
		Cursor c = app().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID }, "data1=?",
				new String[] { "0211187654321" }, null);
		c.moveToFirst();
		long temporary = c.getLong(0);
		c.close();

		sync();
		// Sync left the temporary row exactly as inserted, with no formatting and no backup of its
		// own.
		assertEquals("0211187654321|Mobile", row(temporary));
		assertEquals("[11987654321|CHANGED_NUMBER]", backupsToReview().toString());

		manager.removeInsertedContacts();
		// removeInsertedContacts deletes only the temporary row; the formatted contact stays.
		assertNull(row(temporary));
		assertEquals("(11) 98765-4321|Mobile", row(ana));
	}
}
