/*
 * Exercises the operator search page, page 1 of the main screen, through its views. search and
 * shown type a number, click Search and then poll until the progress bar is gone and a result text
 * appears, so every assertion reads a finished answer. The picker tests open ContactSelectActivity
 * from the intent the page started, filter its list, and hand its result back to MainActivity by
 * hand, because Robolectric does not deliver activity results itself. filter polls for an exact
 * row count, which keeps a stale list from passing.
 */
package com.evtetix.android.app.operadora.ui;

import static com.evtetix.android.app.operadora.TestHost.addContact;
import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.ui.activities.ContactSelectActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The operator search against the server stand-in, and the contact picker that feeds it. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest extends MainScreen.PageTest {

	public SearchPageTest() {
		super(1);
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Types number, presses Search and returns the answer shown. */
	private String search(String number) throws Exception {
		EditText input = (EditText) page.findViewById(R.id.opSearchInput);
		input.setText(number);
		// The button must be showing before the click. After an answer it is hidden until the
		// number changes, so this check also proves that editing brings it back.
		assertEquals(View.VISIBLE, page.findViewById(R.id.opSearchButton).getVisibility());
		page.findViewById(R.id.opSearchButton).performClick();
		return shown();
	}

	private String shown() throws Exception {
		return waitFor(new Callable<String>() {
			public String call() {
				// Both conditions are needed: the result may still hold the previous answer while
				// the progress bar shows, and an empty text means nothing is shown yet. Returning
				// null makes waitFor keep polling.
				return page.findViewById(R.id.opSearchProgressBar).getVisibility() == View.GONE && text(R.id.opSearchResult).length() > 0
						? text(R.id.opSearchResult) : null;
			}
		});
	}

	@Test
	public void twoNumbersShowTheirOperatorsAndOfferTheCall() throws Exception {
		assertEquals("TIM", search("11 99123-4567"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.opCallButton).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.opSearchButton).getVisibility());

		// Editing the number brings the Search button back.
		assertEquals("Oi", search("21 98123-4567"));

		page.findViewById(R.id.opCallButton).performClick();
		// The call button starts a call intent; its URI's scheme-specific part, once decoded, must
		// equal the number as typed.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(text(R.id.opSearchInput), Uri.decode(call.getData().getSchemeSpecificPart()));
	}

	@Test
	public void badInputOrNoConnectionGiveTheirMessages() throws Exception {
		assertEquals("Número inválido", search("1234"));
		assertEquals("Não esqueça de informar o DDD do número", search("99123-4567"));
		// With no active network, the next search reports the missing connection instead of
		// showing an operator.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("Sem conexão com a Internet", search("11 99123-4567"));
		assertEquals(View.GONE, page.findViewById(R.id.opCallButton).getVisibility());
	}

	/** Types filter into the picker and returns the number of rows once loaded. */
	private static int filter(final ContactSelectActivity picker, String filter, final int expected) throws Exception {
		((EditText) picker.findViewById(R.id.contacts_input_filter)).setText(filter);
		return waitFor(new Callable<Integer>() {
			public Integer call() {
				int count = ((ListView) picker.findViewById(R.id.contacts_select_list)).getAdapter().getCount();
				// Null until the adapter has exactly expected rows, so waitFor waits for this
				// filter's load rather than returning the previous one's count.
				return count == expected ? count : null;
			}
		});
	}

	@Test
	public void pickedContactIsSearched() throws Exception {
		// Contacts of the phone itself, in no account
		addContact("Maria Aparecida", "(11) 99111-2222", null);
		addContact("José Silva", "(21) 98123-4567", null);
		page.findViewById(R.id.opSelectContactToSearch).performClick();
		// The page starts the picker for a result; the recorded request keeps the intent that
		// receiveResult needs later.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<ContactSelectActivity> controller = Robolectric.buildActivity(ContactSelectActivity.class, request.intent).setup();
		ContactSelectActivity picker = controller.get();
		filter(picker, "", 2);

		// Accents are ignored; a number matches its digits. Each filter starts from the whole list,
		// so a row count is never the previous filter's.
		assertEquals(1, filter(picker, "jose", 1));
		filter(picker, "", 2);
		assertEquals(1, filter(picker, "aparecida", 1));
		// A phone's SQLite takes at most 999 parameters in a query.
		assertTrue(((CursorLoader) picker.getSupportLoaderManager().<Cursor>getLoader(0)).getSelectionArgs().length <= 999);
		filter(picker, "", 2);
		assertEquals(1, filter(picker, "98123", 1));
		ListView list = (ListView) picker.findViewById(R.id.contacts_select_list);
		shadowOf(list).performItemClick(0);

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Robolectric does not pass the picker's result to main on its own, so it is fed back with
		// the original request intent, which triggers the search.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Oi", shown());
		// The picked number lands in the input as stored in contacts, formatting kept.
		assertEquals("(21) 98123-4567", text(R.id.opSearchInput));
	}

	@Test
	public void contactAddedWhileThePickerIsOpenIsTheOneItsRowGives() throws Exception {
		addContact("José Silva", "(21) 98123-4567", null);
		// Built without an intent, so only the list and how it reacts to contact changes are under
		// test.
		ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.contacts_select_list);
		waitFor(() -> list.getChildCount() == 1);

		// Sorted by name, the new contact takes the first row.
		long ana = addContact("Ana Souza", "(11) 99111-2222", null);
		// The second row appearing shows the open list reloads on a contacts change. Clicking row
		// 0 must then return the new contact's id, not the one that held row 0 before.
		waitFor(() -> list.getChildCount() == 2);
		shadowOf(list).performItemClick(0);
		assertEquals(ana, ContentUris.parseId(shadowOf(picker).getResultIntent().getData()));
	}
}
