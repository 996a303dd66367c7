package com.evtetix.android.app.operadora.ui;

import static com.evtetix.android.app.operadora.ui.MainScreen.app;
import static com.evtetix.android.app.operadora.ui.MainScreen.page;
import static com.evtetix.android.app.operadora.ui.MainScreen.phone;
import static com.evtetix.android.app.operadora.ui.MainScreen.sim;
import static com.evtetix.android.app.operadora.ui.MainScreen.start;
import static com.evtetix.android.app.operadora.ui.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.ui.activities.ContactSelectActivity;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: the operator search against the server stand-in, and the contact picker that feeds it. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {

	private MainActivity main;
	private View page;

	@Before
	public void startApp() throws Exception {
		phone(sim(1, "05", "Claro"));
		main = start();
		page = page(main, 1);
	}

	@After
	public void stopServer() {
		TestHost.stopServer();
	}

	private String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Types number, presses Search and returns the answer shown. */
	private String search(String number) throws Exception {
		EditText input = (EditText) page.findViewById(R.id.opSearchInput);
		input.setText(number);
		assertEquals(View.VISIBLE, page.findViewById(R.id.opSearchButton).getVisibility());
		page.findViewById(R.id.opSearchButton).performClick();
		return shown();
	}

	private String shown() throws Exception {
		return waitFor(new Callable<String>() {
			public String call() {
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
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(text(R.id.opSearchInput), Uri.decode(call.getData().getSchemeSpecificPart()));
	}

	@Test
	public void badInputOrNoConnectionGiveTheirMessages() throws Exception {
		assertEquals("Número inválido", search("1234"));
		assertEquals("Não esqueça de informar o DDD do número", search("99123-4567"));
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("Sem conexão com a Internet", search("11 99123-4567"));
		assertEquals(View.GONE, page.findViewById(R.id.opCallButton).getVisibility());
	}

	private static void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		// A contact of the phone itself, in no account
		values.putNull(RawContacts.ACCOUNT_NAME);
		long raw = Long.parseLong(app().getContentResolver().insert(RawContacts.CONTENT_URI, values).getLastPathSegment());
		values.clear();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		app().getContentResolver().insert(Data.CONTENT_URI, values);
		values.clear();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app().getContentResolver().insert(Data.CONTENT_URI, values);
	}

	/** Types filter into the picker and returns the number of rows once loaded. */
	private static int filter(final ContactSelectActivity picker, String filter, final int expected) throws Exception {
		((EditText) picker.findViewById(R.id.contacts_input_filter)).setText(filter);
		return waitFor(new Callable<Integer>() {
			public Integer call() {
				int count = ((ListView) picker.findViewById(R.id.contacts_select_list)).getAdapter().getCount();
				return count == expected ? count : null;
			}
		});
	}

	@Test
	public void pickedContactIsSearched() throws Exception {
		addContact("Ana Souza", "(11) 99111-2222");
		addContact("José Silva", "(21) 98123-4567");
		page.findViewById(R.id.opSelectContactToSearch).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<ContactSelectActivity> controller = Robolectric.buildActivity(ContactSelectActivity.class, request.intent).setup();
		ContactSelectActivity picker = controller.get();
		filter(picker, "", 2);

		// Accents are ignored; a number matches its digits.
		assertEquals(1, filter(picker, "jose", 1));
		assertEquals(1, filter(picker, "98123", 1));
		ListView list = (ListView) picker.findViewById(R.id.contacts_select_list);
		shadowOf(list).performItemClick(0);

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Oi", shown());
		assertEquals("(21) 98123-4567", text(R.id.opSearchInput));
	}
}
