package com.evtetix.android.app.operadora.sync;

import static com.evtetix.android.app.operadora.sync.SyncTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.TestHost;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Job 5: a location fix with no known area code asks the server for the current cell's area code. */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

	@Before
	public void setUp() throws Exception {
		shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(
				ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
						.setIccId("8955050000000000001").setCountryIso("br").setMcc("724").setMnc("05")
						.setCarrierName("Claro").setDisplayName("Claro").buildSubscriptionInfo()));
		ShadowTelephonyManager telephony = shadowOf(app().getSystemService(TelephonyManager.class));
		telephony.setNetworkCountryIso("br");
		telephony.setNetworkOperator("72405");
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		telephony.setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(4102).setCid(7).setMcc("724").setMnc("05").build()).build()));
		SyncTestSupport.setUp();
	}

	@After
	public void tearDown() {
		TestHost.stopServer();
	}

	@Test
	public void locationFixWithUnknownAreaCodeGetsItFromServer() throws Exception {
		assertTrue(Locator.hasMissingAreaCode(app()));
		assertNull(Locator.findAreaCodeForOperators(app()));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		app().sendBroadcast(new Intent(app(), Locator.class).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
		shadowOf(Looper.getMainLooper()).idle();

		SyncTestSupport.await(() -> Locator.findAreaCodeForOperators(app()) != null);
		assertEquals("11", Locator.findAreaCodeForOperators(app()).getAreaCode());
		assertFalse(Locator.hasMissingAreaCode(app()));
	}
}
