/*
 * Tests SelectSimActivity, the per-call SIM chooser, by starting it with a number, tapping a SIM
 * in its dialog and reading the ACTION_CALL intent it starts. setUp installs two SIMs and
 * registers a phone account for each subscription, keeping the second handle so tests can tell
 * which SIM a call was placed on. Some tests open the chooser directly. Others reach it through a
 * dialled call that the receivers cancel, which also covers how the chooser's own call is treated
 * when it comes back through the receivers.
 */
package com.evtetix.android.app.operadora.dialing;

import static com.evtetix.android.app.operadora.TestHost.addContact;
import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.awaitAppThreads;
import static com.evtetix.android.app.operadora.TestHost.phone;
import static com.evtetix.android.app.operadora.TestHost.setting;
import static com.evtetix.android.app.operadora.TestHost.sim;
import static com.evtetix.android.app.operadora.TestHost.upgrade;
import static com.evtetix.android.app.operadora.dialing.TestPhone.dial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.CheckBox;
import android.widget.GridView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The per-call SIM chooser. */
@RunWith(RobolectricTestRunner.class)
public class SelectSimActivityTest {

	/**
	 * Handle of subscription 2's account, set in setUp; every call placed on the second SIM must
	 * carry this handle as its phone account extra.
	 */
	private PhoneAccountHandle secondSim;

	/** Registers the phone account the telephony service has for a subscription. */
	private static PhoneAccountHandle account(String subId) {
		TelecomManager telecom = app().getSystemService(TelecomManager.class);
		PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "TelephonyConnectionService"), subId);
		// Registers the account with the call provider capability and then enables it through the
		// shadow, so it counts among the accounts that calls can be placed on.
		telecom.registerPhoneAccount(PhoneAccount.builder(handle, "Chip " + subId).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
		shadowOf(telecom).enablePhoneAccount(handle, true);
		return handle;
	}

	private static ActivityController<SelectSimActivity> open(String number) {
		Intent start = new Intent(app(), SelectSimActivity.class).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// setup drives the activity through create, start and resume, so its dialog is showing
		// when the method returns.
		return Robolectric.buildActivity(SelectSimActivity.class, start).setup();
	}

	/** Taps the SIM at position in the open chooser. */
	private static void choose(int position, boolean alwaysUse) {
		// Picks up the chooser's dialog as the latest AlertDialog. The checkbox is set before the
		// tap, because the tap itself places the call.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.sim_select_always_use)).setChecked(alwaysUse);
		GridView grid = (GridView) dialog.findViewById(R.id.sim_select_list);
		// performItemClick needs a row view, so one is built from the adapter for that position.
		// The position also serves as the row id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private static Intent nextCall() {
		// getNextStartedActivity removes the intent from the queue, so each call to nextCall
		// checks a different started activity.
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertNotNull(call);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call;
	}

	@Before
	public void setUp() throws Exception {
		phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
		upgrade();
		account("1");
		secondSim = account("2");
	}

	@Test
	public void callIsPlacedWithTheChosenSim() {
		ActivityController<SelectSimActivity> chooser = open("11 98765-4321");
		// Position 1 is the second SIM, so the number gets 015 in front, and the call carries
		// secondSim's handle.
		choose(1, false);

		Intent call = nextCall();
		assertEquals("01511987654321", NumberFormatter.digitsOnly(call.getData().getSchemeSpecificPart(), true));
		assertEquals(secondSim, call.getParcelableExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE"));
		// The chooser finishes itself once the call is placed.
		assertTrue(chooser.get().isFinishing());
	}

	@Test
	public void chooserCallWaitingForTheContactFixPutsTheRewrittenNumberOnTheContact() throws Exception {
		setting("waitBeforeCall", true);
		addContact("Ana", "11 98765-4321", null);
		open("11 98765-4321");
		choose(1, false);
		String number = nextCall().getData().getSchemeSpecificPart();
		// Waits for the app's background threads before the contact rows are queried.
		awaitAppThreads();

		List<String> numbers = new ArrayList<String>();
		Cursor cursor = app().getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
		while (cursor.moveToNext()) {
			numbers.add(cursor.getString(0));
		}
		cursor.close();
		// The contact ends up with two numbers in this order: the original, then the number the
		// call went to.
		assertEquals(Arrays.asList("11 98765-4321", number), numbers);
	}

	@Test
	public void dialledCallOpensTheChooserWhoseCallPassesAsPlacedAndWhoseChoiceIsRemembered() {
		setting("simSelectionWhenDialing", true);

		// Null means the receiver cancelled the dialled call. The intent it started instead is the
		// chooser, checked next.
		assertNull(dial("11 98765-4321", new Bundle()));
		Intent start = shadowOf(app()).getNextStartedActivity();
		assertEquals(SelectSimActivity.class.getName(), start.getComponent().getClassName());
		// Builds the chooser from the exact intent the receiver started, so it sees the number and
		// extras the receiver put there.
		Robolectric.buildActivity(SelectSimActivity.class, start).setup();
		// alwaysUse is true, so the choice of the second SIM is stored for later calls.
		choose(1, true);
		Intent call = nextCall();
		String number = call.getData().getSchemeSpecificPart();
		assertEquals("01511987654321", NumberFormatter.digitsOnly(number, true));
		assertEquals(secondSim, call.getParcelableExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE"));

		// The platform sends the chooser's call through the receivers: it goes as placed.
		assertEquals(number, dial(number, new Bundle()));
		// No activity starts, so the chooser's call is not sent back to the chooser.
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Next time the remembered SIM is called at once, with no dialog.
		ShadowAlertDialog.reset();
		assertNull(dial("11 98765-4321", new Bundle()));
		// The dialled call still launches the chooser activity. With a stored choice it calls at
		// once and finishes.
		ActivityController<SelectSimActivity> again = Robolectric.buildActivity(SelectSimActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(secondSim, nextCall().getParcelableExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE"));
		assertTrue(again.get().isFinishing());
	}

	@Test
	public void simEditedFromARestoredCopyKeepsItsPhoneAccount() throws Exception {
		// The SIM screen edits the copy it restored from its saved state and hands it back.
		SimManager manager = SimManager.getInstance(app());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(manager.getActiveSims().get(1));
		// A Java serialization round trip yields a separate SimInfo with the same details, like a
		// copy restored from saved state.
		SimInfo copy = (SimInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		copy.putDetail("areaCode", "21");
		// updateSim receives the copy instead of the object the manager handed out.
		manager.updateSim(copy);

		open("11 98765-4321");
		choose(1, false);

		// The call still carries subscription 2's handle after the edit from the copy.
		assertEquals(secondSim, nextCall().getParcelableExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE"));
	}
}
