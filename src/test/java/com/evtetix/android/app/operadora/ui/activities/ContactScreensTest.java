/*
 * Drives the screens reached from the last main-screen page, and the history screen, through
 * Robolectric. Results are read back from AppSettings, the contacts provider and the list
 * adapters. Each test starts from a phone with one SIM after TestHost.upgrade. It then either
 * opens a screen by tapping a row and building the activity the tap started, or builds the screen
 * directly. Contacts come from TestHost.addContact, and SyncManager.performSync is called
 * directly, so formatting and restoring take effect within the test. Private fields read by
 * reflection confirm that cursors are closed and observers dropped when lists reload or screens
 * are destroyed.
 */
package com.evtetix.android.app.operadora.ui.activities;

import static com.evtetix.android.app.operadora.TestHost.addContact;
import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.tap;
import static com.evtetix.android.app.operadora.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.contact.AccountManagerHelper;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.database.provider.BackupContentProvider;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.ui.MainScreen;
import com.evtetix.android.app.operadora.ui.contacts.ContactOperatorNamesOptionsActivity;
import com.evtetix.android.app.operadora.ui.contacts.ContactOperatorNamesTypesActivity;
import com.evtetix.android.app.operadora.ui.contacts.NumberFormatOptionsActivity;
import com.evtetix.android.app.operadora.ui.contacts.NumberFormatTypesActivity;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens the "Organizar contatos" page opens, and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

	@Before
	public void setUp() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
		// Runs before every test in this order: the phone first, then upgrade, so each test starts
		// from the same phone and settings.
		TestHost.upgrade();
	}

	/** Taps the row and brings up the screen it started. */
	private static <T extends Activity> T open(View row, Class<T> screen) {
		tap(row);
		// Read from the application's shadow, which records starts made from any context, so it
		// finds the intent whichever screen the row belongs to.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The row of the "Organizar contatos" page of the main screen. */
	private static View contactsPageRow(int id) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The contacts page is the last of main's fragments, hence size minus one; each call
		// builds a fresh MainActivity.
		return MainScreen.page(main, main.fragments.size() - 1).findViewById(id);
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String phoneNumber(long phoneId) {
		// Looks up the phone row by its data id; the assertion fails the test when no row matches.
		Cursor c = app().getContentResolver().query(Phone.CONTENT_URI, null, Data._ID + "=" + phoneId, null, null);
		assertTrue(c.moveToFirst());
		String number = c.getString(c.getColumnIndex(Phone.NUMBER));
		c.close();
		return number;
	}

	/** A Google account on the phone (its app installed) holding a contact. */
	private static Account googleAccount() {
		// The account is registered with an app package and a label; the types screen later shows
		// that label as its row title.
		Account account = new Account("ana@gmail.com", "com.google");
		TestHost.addAccount(account, "com.google.android.gms", "Google");
		addContact("Ana", "11 98765-4321", account);
		return account;
	}

	@Test
	public void numberFormatIsSwitchedOnAndAnOptionChangesPreviewAndJson() throws Exception {
		NumberFormatActivity screen = open(contactsPageRow(R.id.contacts_number_format), NumberFormatActivity.class);
		PreferenceView enabled = (PreferenceView) screen.findViewById(R.id.number_format_enabled);
		// Formatting starts off; the tap turns it on, stores it in AppSettings and shows a toast.
		assertFalse(enabled.isChecked());
		tap(enabled);
		assertTrue(enabled.isChecked());
		assertTrue(AppSettings.getInstance(app()).isNumberFormatEnabled());
		assertEquals("Alterações podem demorar alguns minutos", ShadowToast.getTextOfLatestToast());

		NumberFormatOptionsActivity options = open(screen.findViewById(R.id.number_format_options), NumberFormatOptionsActivity.class);
		String preview = text(options, R.id.format_numberFormat);
		assertTrue(preview, preview.contains("99999-8888"));
		tap(options.findViewById(R.id.num_format_number_separator));
		// Entry 1 of the separator chooser stores num_separator_dot, and the preview must equal
		// the old one with dashes turned into dots.
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals(preview.replace('-', '.'), text(options, R.id.format_numberFormat));
		JSONObject format = new JSONObject(AppSettings.getInstance(app()).getFormatPreferences());
		assertEquals("num_separator_dot", format.getString("num_format_number_separator"));
	}

	@Test
	public void internationalFormatDisablesCarrierCodeAndLeadingZero() throws Exception {
		NumberFormatOptionsActivity options = Robolectric.buildActivity(NumberFormatOptionsActivity.class).setup().get();
		tap(options.findViewById(R.id.num_format_zero_before_area_code));
		assertTrue(((PreferenceView) options.findViewById(R.id.num_format_zero_before_area_code)).isChecked());
		tap(options.findViewById(R.id.num_format_type));
		// Entry 2 of the type chooser stores format_type_international, which disables the
		// carrier-code row.
		shadowOf(latestDialog()).clickOnItem(2);

		assertTrue(text(options, R.id.format_numberFormat), text(options, R.id.format_numberFormat).startsWith("+55"));
		assertFalse(options.findViewById(R.id.num_format_include_carrier_code).isEnabled());
		// A tap on the disabled row changes nothing.
		tap(options.findViewById(R.id.num_format_zero_before_area_code));
		JSONObject format = new JSONObject(AppSettings.getInstance(app()).getFormatPreferences());
		assertEquals("format_type_international", format.getString("num_format_type"));
		// The zero option keeps the true stored before the format changed; only its row was
		// disabled.
		assertEquals("true", format.getString("num_format_zero_before_area_code"));
	}

	@Test
	public void carrierCodeIsStoredAndShownChosenAgain() throws Exception {
		NumberFormatOptionsActivity options = Robolectric.buildActivity(NumberFormatOptionsActivity.class).setup().get();
		View row = options.findViewById(R.id.num_format_include_carrier_code);
		tap(row);
		// The label is read before the click because only its code is stored; the label is that
		// code followed by " - " and a name.
		String label = latestDialog().getListView().getAdapter().getItem(1).toString();
		shadowOf(latestDialog()).clickOnItem(1);

		JSONObject format = new JSONObject(AppSettings.getInstance(app()).getFormatPreferences());
		assertEquals(label, format.getString("num_format_include_carrier_code") + " - Algar Telecom");
		assertEquals(label, ((TextView) row.findViewById(R.id.pref_summary)).getText().toString());
		// The preview now starts with a zero and the chosen code before the rest of the number.
		assertTrue(text(options, R.id.format_numberFormat), text(options, R.id.format_numberFormat).startsWith("0 12 "));
		tap(row);
		// Reopening the chooser must show entry 1 checked, so the stored code maps back to its
		// position.
		assertEquals(1, latestDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void accountIsSwitchedOffForNumberFormat() throws Exception {
		Account account = googleAccount();
		NumberFormatActivity screen = Robolectric.buildActivity(NumberFormatActivity.class).setup().get();
		NumberFormatTypesActivity types = open(screen.findViewById(R.id.number_format_types), NumberFormatTypesActivity.class);
		final ListView list = (ListView) types.findViewById(R.id.numberFormatTypesList);
		// The account list loads asynchronously, so the test waits for its single row.
		waitFor(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		// findViewById on the activity returns the first match, which here is the only row's
		// title.
		assertEquals("Google", text(types, R.id.account_title));
		assertTrue(((CheckBox) row.findViewById(R.id.account_control)).isChecked());

		tap(row);
		assertFalse(((CheckBox) row.findViewById(R.id.account_control)).isChecked());
		// Unchecking the row also marks the account as no longer synced for number formatting.
		assertFalse(new AccountManagerHelper(app()).isSyncedAccount(account));
	}

	@Test
	public void operatorNamesTurnOnOnlyWhilePaidAndTheScreenOpensOptionsTypesAndInfo() {
		View row = contactsPageRow(R.id.contacts_operator_name);
		OperatorNameOnContactsActivity screen = open(row, OperatorNameOnContactsActivity.class);
		// Without a subscription the tap leaves operator names off. subscriptionEndsIn(30) then
		// gives one, and a freshly opened screen lets the same tap turn them on.
		tap(screen.findViewById(R.id.operator_names_enabled));
		assertFalse(AppSettings.getInstance(app()).isOperatorNamesEnabled());

		TestHost.subscriptionEndsIn(30);
		screen = open(row, OperatorNameOnContactsActivity.class);
		tap(screen.findViewById(R.id.operator_names_enabled));
		assertTrue(AppSettings.getInstance(app()).isOperatorNamesEnabled());

		ContactOperatorNamesOptionsActivity options = open(screen.findViewById(R.id.operator_names_options), ContactOperatorNamesOptionsActivity.class);
		String preview = text(options, R.id.format_labelFormat);
		assertTrue(preview, preview.contains("Operadora"));
		tap(options.findViewById(R.id.label_case_format));
		shadowOf(latestDialog()).clickOnItem(0);
		// Entry 0 of the case chooser turns the whole preview to upper case in the default locale.
		assertEquals(preview.toUpperCase(Locale.getDefault()), text(options, R.id.format_labelFormat));

		// The types screen only needs to open from its row; the info row opens a dialog whose
		// title is checked.
		open(screen.findViewById(R.id.operator_names_types), ContactOperatorNamesTypesActivity.class);
		tap(screen.findViewById(R.id.operator_names_info));
		assertEquals("Porque este recurso é pago?", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void restoreHidesTheListWithoutChangesThenListsTheChangedContactAndDeselectAllRestoresTheOriginal() throws Exception {
		ContactsRestoreActivity empty = Robolectric.buildActivity(ContactsRestoreActivity.class).setup().get();
		// With no changed contacts, the list container is hidden and the summary starts with the
		// no-contacts text.
		assertEquals(View.GONE, empty.findViewById(R.id.contacts_restore_list_container).getVisibility());
		assertTrue(text(empty, R.id.contacts_restore_summary).startsWith(empty.getString(R.string.contacts_restore_no_contacts)));

		long phone = addContact("Bruno", "987654321", null);
		AppSettings.getInstance(app()).setFormatEnabled(true);
		// The sync runs on the test thread and writes a formatted number into the contacts
		// provider, so the stored number must now differ from the typed one.
		SyncManager.performSync(app());
		String formatted = phoneNumber(phone);
		assertNotEquals("987654321", formatted);

		ContactsRestoreActivity screen = open(contactsPageRow(R.id.contacts_restore), ContactsRestoreActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.contacts_restore_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Bruno", ((TextView) row.findViewById(R.id.backup_contactName)).getText().toString());
		assertEquals("987654321", ((TextView) row.findViewById(R.id.backup_originalNumber)).getText().toString());
		// Each row pairs the contact's original number with the one the sync wrote.
		assertEquals(formatted, ((TextView) row.findViewById(R.id.backup_newNumber)).getText().toString());
		assertTrue(text(screen, R.id.contacts_restore_summary), text(screen, R.id.contacts_restore_summary).startsWith("1 contato alterado."));

		shadowOf(screen).clickMenuItem(R.id.action_deselect_all);
		// Deselect all works in the background, so the test polls until the row's checkbox clears.
		waitFor(() -> !((CheckBox) list.getChildAt(0).findViewById(R.id.backup_checked)).isChecked());
		assertTrue(text(screen, R.id.contacts_restore_summary), text(screen, R.id.contacts_restore_summary).endsWith("(solicitado pelo usuário)"));
		// A second sync restores the deselected contact, putting its original number back.
		SyncManager.performSync(app());
		assertEquals("987654321", phoneNumber(phone));
	}

	/** A change of operator of the contact's number, as the sync records it. */
	private static void operatorChange(long oldOperator, long newOperator) {
		addContact("Carla", "11 98765-4321", null);
		ContactIndexer indexer = ContactIndexer.getInstance(app());
		// Queues the new contact's number so that updateOperator finds it in the index.
		indexer.queuePendingNumbers();
		// The number is normalized with the app's own formatter, so it matches the form the index
		// keys on.
		String number = NumberFormatter.normalizeNumber(app(), "11 98765-4321");
		// Two updates at rising times, 1000 and then 2000, record one change from oldOperator to
		// newOperator.
		indexer.updateOperator(number, oldOperator, 1000L);
		indexer.updateOperator(number, newOperator, 2000L);
	}

	@Test
	public void historyListsAChangeIsClearedAndNotesThePaymentOnlyUntilPaid() throws Exception {
		operatorChange(1, 2);
		// The change posts notification id 2, whose content intent must open the history screen.
		Notification notice = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2);
		Intent start = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ContactsHistoryActivity.class.getName(), start.getComponent().getClassName());
		ContactsHistoryActivity screen = Robolectric.buildActivity(ContactsHistoryActivity.class, start).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.contacts_history_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Carla", ((TextView) row.findViewById(R.id.history_contactName)).getText().toString());
		// The double space and the trailing space are part of the shown label text.
		assertEquals("Mudou de: Vivo  para: ", ((TextView) row.findViewById(R.id.history_oldoperator)).getText().toString());
		assertEquals("TIM", ((TextView) row.findViewById(R.id.history_newoperator)).getText().toString());
		// Without a subscription, the summary ends with the payment note.
		assertTrue(text(screen, R.id.contacts_history_summary).endsWith(screen.getString(R.string.contacts_history_needs_payment)));

		shadowOf(screen).clickMenuItem(R.id.action_clear_history);
		// Clearing asks for confirmation; the positive button empties the list, which reloads in
		// the background.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);

		TestHost.subscriptionEndsIn(30);
		// After subscribing, a new screen over the empty history shows the plain no-entries
		// summary, without the payment note.
		screen = Robolectric.buildActivity(ContactsHistoryActivity.class).setup().get();
		assertEquals(screen.getString(R.string.contacts_history_summary_none), text(screen, R.id.contacts_history_summary));
	}

	/** The cursor the list of the screen reads. */
	private static Cursor listCursor(Object adapter) throws Exception {
		// getDeclaredField finds only fields declared in the adapter's own class, so each adapter
		// must declare a field named cursor itself.
		Field cursor = adapter.getClass().getDeclaredField("cursor");
		cursor.setAccessible(true);
		return (Cursor) cursor.get(adapter);
	}

	@Test
	public void historyAndRestoreListsCloseTheOldCursorOnReloadAndStopWatchingOnceClosed() throws Exception {
		ActivityController<ContactsHistoryActivity> history = Robolectric.buildActivity(ContactsHistoryActivity.class).setup();
		ActivityController<ContactsRestoreActivity> restore = Robolectric.buildActivity(ContactsRestoreActivity.class).setup();
		HistoryAdapter historyList = (HistoryAdapter) ((ListView) history.get().findViewById(R.id.contacts_history_list)).getAdapter();
		RestoreAdapter restoreList = (RestoreAdapter) ((ListView) restore.get().findViewById(R.id.contacts_restore_list)).getAdapter();
		Cursor historyRead = listCursor(historyList);
		Cursor restoreRead = listCursor(restoreList);
		// reload swaps in a new cursor, so the cursor read before must now be closed.
		historyList.reload();
		restoreList.reload();
		assertTrue(historyRead.isClosed());
		assertTrue(restoreRead.isClosed());

		history.pause().stop().destroy();
		restore.pause().stop().destroy();
		// After destroy, no observer left on the history URI may be the history screen's own, and
		// the same holds for the backup URI below.
		for (ContentObserver observer : shadowOf(app().getContentResolver()).getContentObservers(NumberContentProvider.HISTORY_URI)) {
			assertFalse(observer instanceof HistoryChangeObserver);
		}
		for (ContentObserver observer : shadowOf(app().getContentResolver()).getContentObservers(BackupContentProvider.CONTENT_URI)) {
			assertFalse(observer instanceof RestoreChangeObserver);
		}
	}
}
