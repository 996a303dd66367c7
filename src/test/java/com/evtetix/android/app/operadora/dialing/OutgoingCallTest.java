/*
 * Drives the app's NEW_OUTGOING_CALL handling through TestPhone.dial, which returns the number the
 * platform would then call, or null when the call was cancelled. Each test calls phone and upgrade
 * first, so the SIMs and the imported network data exist. It then changes settings before dialling
 * and checks the returned number, any activity started, the latest toast or the posted notice.
 * Numbers are mostly compared as bare digits, so the layout of a rewritten number does not matter
 * to these checks.
 */
package com.evtetix.android.app.operadora.dialing;

import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.awaitAppThreads;
import static com.evtetix.android.app.operadora.TestHost.phone;
import static com.evtetix.android.app.operadora.TestHost.setting;
import static com.evtetix.android.app.operadora.TestHost.sim;
import static com.evtetix.android.app.operadora.TestHost.upgrade;
import static com.evtetix.android.app.operadora.dialing.TestPhone.dial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.ui.activities.NumberFormatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The number rewrite on NEW_OUTGOING_CALL, its toast and the ninth-digit notice. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

	/**
	 * Strips separators, spaces and parentheses, so the assertions below hold whatever layout the
	 * rewritten number comes back in.
	 */
	private static String digits(String number) {
		return NumberFormatter.digitsOnly(number, true);
	}

	@Test
	public void mobileNumberGetsTheCarrierOfTheOnlySimAndTheNinthDigit() throws Exception {
		phone(sim(1, "05", "Claro"));
		upgrade();
		// With one SIM there is nothing to choose per call.
		setting("simSelectionWhenDialing", true);

		String dialled = dial("(11) 8765-4321", new Bundle());

		// The expected digits read as 0, carrier code 21, area code 11, the added ninth digit 9,
		// then the typed 87654321.
		assertEquals("0211198765" + "4321", digits(dialled));
		// A null here shows that no chooser activity was started, even though the per-call
		// selection setting is on.
		assertNull(shadowOf(app()).getNextStartedActivity());
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast must end with exactly the number handed back to the platform, spacing
		// included.
		assertTrue(toast, toast.endsWith("Discando " + dialled));
		// The destination operator is a paid line: without a subscription it is not looked up.
		assertFalse(toast, toast.contains("Operadora "));
	}

	@Test
	public void secondSimOfTheCallGivesItsOwnCarrier() throws Exception {
		phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
		upgrade();
		Bundle extras = new Bundle();
		// The subscription extra names SIM 2, so that SIM's carrier is used rather than the first
		// SIM's.
		extras.putInt("subscription", 2);

		// The prefix is 0 and then 15, which FirstRunTest shows as Vivo's code. The already
		// nine-digit mobile number follows unchanged.
		assertEquals("015" + "11987654321", digits(dial("11 98765-4321", extras)));
		// The SIM chooser is off.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void localCallIsLeftAloneWithLocalAreaCodeOmitted() throws Exception {
		phone(sim(1, "05", "Claro"));
		upgrade();
		// With no area code typed, the SIM's area 11 and carrier 21 are added, and the result
		// comes back in the spaced layout.
		assertEquals("0 21 (11) 3222-1111", dial("3222-1111", new Bundle()));

		setting("omitLocalAreaCode", true);
		// With omitLocalAreaCode on, the number goes out with neither a carrier code nor an area
		// code, only its own eight digits.
		assertEquals("32221111", digits(dial("3222-1111", new Bundle())));
	}

	@Test
	public void numberOfADisabledSimIsLeftAlone() throws Exception {
		phone(sim(1, "05", "Claro"));
		upgrade();
		// Marks the only SIM disabled on the manager's copy, then updates and saves it, so the
		// dial below runs against the stored change.
		SimManager manager = SimManager.getInstance(app());
		SimInfo sim = manager.getActiveSims().get(0);
		sim.putDetail("enabled", false);
		manager.updateSim(sim);
		manager.saveSims();

		// The number returns exactly as typed, spaces and dash included, which shows no rewrite
		// took place.
		assertEquals("11 98765-4321", dial("11 98765-4321", new Bundle()));
	}

	@Test
	public void addedNinthDigitIsNotified() throws Exception {
		phone(sim(1, "05", "Claro"));
		upgrade();
		dial("11 8765-4321", new Bundle());
		// The notice is read only after awaitAppThreads, which lets the app's background threads
		// finish first.
		awaitAppThreads();

		NotificationManager manager = (NotificationManager) app().getSystemService(NotificationManager.class);
		Notification notice = shadowOf(manager).getNotification(1);
		assertEquals("Atenção ao nono dígito", shadowOf(notice).getContentTitle());
		// Tapping the notice must open NumberFormatActivity, checked through the saved intent
		// behind its PendingIntent.
		assertEquals(NumberFormatActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelAndRedialPlacesTheRewrittenCallOnce() throws Exception {
		phone(sim(1, "05", "Claro"));
		upgrade();
		// changeNumberEnabled makes the app cancel the broadcast's call and place a new call,
		// instead of rewriting the result in place.
		setting("changeNumberEnabled", true);
		// The platform's call intent also carries Parcelable extras, such as the phone account.
		Bundle extras = new Bundle();
		PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName("com.android.phone", "TelephonyConnectionService"), "1");
		extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);

		// Null means the original call was cancelled.
		assertNull(dial("11 98765-4321", extras));
		awaitAppThreads();
		ShadowApplication shadowApp = shadowOf(app());
		// After the background threads finish, the redial appears as a started ACTION_CALL
		// activity carrying the rewritten number in its tel data.
		Intent call = shadowApp.getNextStartedActivity();
		assertNotNull(call);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		String redialled = call.getData().getSchemeSpecificPart();
		assertEquals("02111987654321", digits(redialled));
		// The phone account from the original extras is carried onto the redial, so the new call
		// goes out on the same account.
		assertEquals(account, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));

		// The platform sends the app's own call through the receivers again, without its extras.
		assertEquals(redialled, dial(redialled, new Bundle()));
		awaitAppThreads();
		// Nothing new starts, so the app's own redial does not trigger a second cancel and redial.
		assertNull(shadowApp.getNextStartedActivity());

		// An emergency number is not changed, so it is neither cancelled nor redialled.
		assertEquals("190", dial("190", new Bundle()));
		awaitAppThreads();
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void chooserCallIsNotRewrittenAgainInAlternativeMode() throws Exception {
		phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
		upgrade();
		setting("alternativeCallMethod", true);
		// SelectSimActivity has rewritten the number for the second SIM and marked its call.
		AppSettings settings = AppSettings.getInstance(app());
		// Stores a current pending timestamp and saves it, so the receiver sees a marked call at
		// the moment of dialling.
		settings.setPendingTimestamp(System.currentTimeMillis());
		settings.save();

		// The number already carries carrier 15, and it comes back exactly as given, without a
		// second carrier prefix.
		assertEquals("0 15 (11) 98765-4321", dial("0 15 (11) 98765-4321", new Bundle()));
	}
}
