/*
 * Checks that a network location fix reaching the Locator receiver makes the app fetch the current
 * cell's area code from the server. The test first shows the area code is missing locally, then
 * sends the fix as a broadcast and idles the main looper so the receiver runs. It then polls until
 * the lookup finds an area code, because the answer arrives after the receiver returns.
 */
package com.evtetix.android.app.operadora.sync;

import static com.evtetix.android.app.operadora.TestHost.app;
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
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.TestHost;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;

/** A location fix with no known area code asks the server for the current cell's area code. */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

	@Test
	public void locationFixWithUnknownAreaCodeGetsItFromServer() throws Exception {
		TestHost.phone(TestHost.sim(1, "05", "Claro"));
		// The phone is in one cell, of São Paulo, that the bundled network data does not hold yet.
		shadowOf(app().getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder()
				.setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(4102).setCid(7).setMcc("724").setMnc("05").build()).build()));
		// Both checks read the same local data: a registered cell with no known area code makes
		// hasMissingAreaCode true and findAreaCodeForOperators null.
		assertTrue(Locator.hasMissingAreaCode(app()));
		assertNull(Locator.findAreaCodeForOperators(app()));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		// The fix goes in the KEY_LOCATION_CHANGED extra, the key LocationManager uses for fixes
		// delivered through an intent, so the receiver handles it as a location update.
		app().sendBroadcast(new Intent(app(), Locator.class).putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
		// Broadcasts are delivered on the main looper, so idling it runs Locator's onReceive
		// before the wait starts.
		shadowOf(Looper.getMainLooper()).idle();

		TestHost.waitFor(() -> Locator.findAreaCodeForOperators(app()) != null);
		// The area code fetched from the server is now stored locally, so the same local checks
		// flip: a code is found and none is missing.
		assertEquals("11", Locator.findAreaCodeForOperators(app()).getAreaCode());
		assertFalse(Locator.hasMissingAreaCode(app()));
	}
}
