/*
 * Exercises SimManager on phones built with TestHost.phone and sim, calling upgrade() before the
 * manager reads the SIMs. The persistence tests follow one order: define the SIMs, upgrade, get
 * the manager, edit a SimInfo with putDetail, then updateSim and saveSims. They then build the
 * same phone again and upgrade, which acts as a restart; getActiveSims must return the saved
 * values. Another test changes the active subscription list through the Robolectric shadow and
 * calls refreshSims. The last builds the slot reader directly on a phone with no SIM.
 */
package com.evtetix.android.app.operadora.sim;

import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.phone;
import static com.evtetix.android.app.operadora.TestHost.reset;
import static com.evtetix.android.app.operadora.TestHost.sim;
import static com.evtetix.android.app.operadora.TestHost.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.evtetix.android.app.operadora.multisim.StandardMultiSimReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SIMs of the phone with their per-SIM settings. */
@RunWith(RobolectricTestRunner.class)
public class SimManagerTest {

	@Test
	public void simsGetTheCarrierOfTheirNetworkAndKeepTheirEditedSettings() throws Exception {
		phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
		upgrade();
		SimManager manager = SimManager.getInstance(app());
		List<SimInfo> sims = manager.getActiveSims();
		// Each SIM's carrier is derived from its network: "21" for the first and "15" for the
		// second here, and a SIM seen for the first time starts enabled.
		assertEquals("21", sims.get(0).getCarrier());
		assertEquals("15", sims.get(1).getCarrier());
		assertTrue(sims.get(1).getEnabled());

		SimInfo second = sims.get(1);
		second.putDetail("enabled", false);
		second.putDetail("carrier", "31");
		second.putDetail("areaCode", "21");
		// putDetail edits only the object in hand; updateSim passes it to the manager and saveSims
		// stores the list, and the restart below reads what these calls stored.
		manager.updateSim(second);
		manager.saveSims();

		// The app starts again on the same phone.
		phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
		upgrade();
		sims = SimManager.getInstance(app()).getActiveSims();
		assertEquals("21", sims.get(0).getCarrier());
		assertEquals("31", sims.get(1).getCarrier());
		assertEquals("21", sims.get(1).getAreaCode());
		assertFalse(sims.get(1).getEnabled());
	}

	@Test
	public void savedSimSettingsStayWhenThePhoneLanguageChanges() throws Exception {
		// The default locale is process-wide, so it is saved here and restored in finally;
		// otherwise later tests would run with the Turkish locale.
		Locale language = Locale.getDefault();
		try {
			phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
			upgrade();
			SimManager manager = SimManager.getInstance(app());
			SimInfo second = manager.getActiveSims().get(1);
			second.putDetail("carrier", "31");
			manager.updateSim(second);
			manager.saveSims();

			// In Turkish the i of "Vivo" has another capital.
			Locale.setDefault(new Locale("tr", "TR"));
			phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
			upgrade();
			// This holds only if matching saved settings to a SIM gives the same result whatever
			// the default locale is, which the Turkish capital i would expose.
			assertEquals("31", SimManager.getInstance(app()).getActiveSims().get(1).getCarrier());
		} finally {
			Locale.setDefault(language);
		}
	}

	@Test
	public void simsTakenOutAreNoLongerFoundOnceTheSimsAreReadAgain() throws Exception {
		phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
		upgrade();
		SimManager manager = SimManager.getInstance(app());
		SimInfo second = manager.getActiveSims().get(1);
		SubscriptionManager subscriptions = app().getSystemService(SubscriptionManager.class);

		// Only slot 1 stays active, so refreshSims must drop slot 2 from the active list and from
		// the reader's subscriptions.
		shadowOf(subscriptions).setActiveSubscriptionInfoList(Arrays.asList(sim(1, "05", "Claro")));
		manager.refreshSims();
		assertEquals(1, manager.getActiveSims().size());
		assertNull(manager.getReader().getSubscription(2));
		// The label of the removed SIM is still built from the SimInfo kept from before, as its
		// name, " - " and its area code, without its subscription.
		assertEquals("Vivo - " + second.getAreaCode(), manager.getReader().getLabel(second));

		shadowOf(subscriptions).setActiveSubscriptionInfoList(Collections.<SubscriptionInfo>emptyList());
		manager.refreshSims();
		// With no subscription at all, asking for a null id must give null rather than some
		// default subscription.
		assertNull(manager.getReader().getSubscription(null));
	}

	@Test
	public void slotReaderGivesNoNetworkCodeOnAPhoneWithoutSimOrNetwork() throws Exception {
		reset();
		// Built directly after reset with an empty second argument, so there is neither a SIM nor
		// a network; both codes must come back null.
		StandardMultiSimReader reader = new StandardMultiSimReader(app(), "");
		assertNull(reader.getMcc(null));
		assertNull(reader.getMnc(null));
	}
}
