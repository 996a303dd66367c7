/*
 * Tests the SIM page, page 0 of the main screen, by clicking its rows and choosing entries in the
 * dialogs they open. Each test then reads what AppSettings holds for the first SIM. Saves happen
 * in the background, so stored polls the settings JSON until the wanted value appears. choose
 * finds a dialog entry by its prefix and idles the main looper so the click's effects land before
 * the next step. Further tests check that removing the SIM rebuilds the pages from defaults, and
 * that a screen's area-code receiver stays registered once across pause and resume.
 */
package com.evtetix.android.app.operadora.ui;

import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.tap;
import static com.evtetix.android.app.operadora.TestHost.waitFor;
import static com.evtetix.android.app.operadora.ui.MainScreen.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SIM page, its choosers and toggles, stored per SIM. */
@RunWith(RobolectricTestRunner.class)
public class SimChipPageTest extends MainScreen.PageTest {

	public SimChipPageTest() {
		super(0);
	}

	/** The SIM's stored detail once the background save has written it. */
	private static String stored(final String detail, final String expected) throws Exception {
		return waitFor(new Callable<String>() {
			public String call() throws Exception {
				// getSims holds a JSON array; the phone has one SIM, so entry 0 is the one the
				// page edits.
				JSONObject sim = new JSONArray(AppSettings.getInstance(app()).getSims()).getJSONObject(0);
				// isNull is true both for a missing key and for a JSON null; the value is then
				// Java null, which never equals expected, so polling goes on.
				String value = sim.isNull(detail) ? null : sim.getString(detail);
				return expected.equals(value) ? value : null;
			}
		});
	}

	private static String summary(View row) {
		return ((TextView) row.findViewById(R.id.pref_summary)).getText().toString();
	}

	/** Picks the entry of the open chooser that starts with text. */
	private static void choose(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Matching by prefix lets a test name a code without knowing its full label.
			if (items.getItem(i).toString().startsWith(text)) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails the test when no entry of the open dialog starts with text.
		throw new AssertionError(text + " not offered");
	}

	@Test
	public void carrierChoiceIsStoredForTheSim() throws Exception {
		View carrier = page.findViewById(R.id.carrierPV);
		assertTrue(summary(carrier).startsWith("21 - "));

		carrier.performClick();
		choose("15 - ");

		assertEquals("15", stored("carrier", "15"));
		assertTrue(summary(carrier), summary(carrier).startsWith("15 - "));
		// The cell carrier follows the main one until it gets its own.
		assertTrue(summary(page.findViewById(R.id.carrierCellPV)).endsWith("(15 - " + summary(carrier).substring(5) + ")"));
	}

	@Test
	public void otherCarrierOpensTheFullList() throws Exception {
		page.findViewById(R.id.carrierIntlPV).performClick();
		AlertDialog local = ShadowAlertDialog.getLatestAlertDialog();
		choose("Outra operadora");

		// A different dialog object shows the full list replaced the short chooser.
		assertNotSame(local, ShadowAlertDialog.getLatestAlertDialog());
		choose("23 - ");

		assertEquals("23", stored("carrierIntl", "23"));
	}

	@Test
	public void togglesAndAreaCodeAreStored() throws Exception {
		tap(page.findViewById(R.id.enabledPV));
		assertEquals("false", stored("enabled", "false"));
		tap(page.findViewById(R.id.alwaysCollectPV));
		assertEquals("true", stored("alwaysCollect", "true"));

		page.findViewById(R.id.areaCodePV).performClick();
		choose("21");
		assertEquals("21", stored("areaCode", "21"));
		assertEquals("21", summary(page.findViewById(R.id.areaCodePV)));
	}

	@Test
	public void removedChipStartsOverFromTheDefaults() throws Exception {
		page.findViewById(R.id.carrierPV).performClick();
		choose("15 - ");
		stored("carrier", "15");
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		Object before = pager.getAdapter();

		page.findViewById(R.id.removeSimPV).performClick();
		// Confirms the removal; idling the looper then runs the rebuild of the pages.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The SIM is still in the phone: its page comes back with the default carrier.
		assertNotSame(before, pager.getAdapter());
		assertEquals("21", stored("carrier", "21"));
		// The old page view belongs to the replaced adapter, so the page is fetched again.
		assertTrue(summary(page(main, 0).findViewById(R.id.carrierPV)).startsWith("21 - "));
	}

	/** The SIM pages' receivers of the area-code broadcast registered now. */
	private static int areaCodeReceivers() throws Exception {
		// Reads LocalBroadcastManager's private receiver map by reflection, so the check depends
		// on that field's name in the support library.
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		int count = 0;
		for (Object receiver : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app()))).keySet()) {
			// Receivers are counted by simple class name, so every class named
			// ActivityRefreshReceiver counts, whichever screen registered it.
			count += receiver.getClass().getSimpleName().equals("ActivityRefreshReceiver") ? 1 : 0;
		}
		return count;
	}

	@Test
	public void pageListensForAreaCodesOnlyWhileShown() throws Exception {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// This second MainActivity is built on top of the one from startApp, so shown counts the
		// receivers of both.
		int shown = areaCodeReceivers();
		screen.pause().resume().pause().resume();
		assertEquals(shown, areaCodeReceivers());
		screen.pause().stop().destroy();
		// Destroying only the second screen must drop exactly one receiver; pausing and resuming
		// must drop none and add none.
		assertEquals(shown - 1, areaCodeReceivers());
	}

	@Test
	public void cellCarrierIsChosenWhileTheMainCarrierIsUnset() throws Exception {
		// With the main carrier cleared, refreshChips redraws the pages, so the page is read from
		// the pager again instead of using the old view.
		SimManager.getInstance(app()).getActiveSims().get(0).putDetail("carrier", null);
		main.refreshChips();
		page(main, 0).findViewById(R.id.carrierCellPV).performClick();
		choose("15 - ");
		assertEquals("15", stored("carrierCell", "15"));
	}
}
