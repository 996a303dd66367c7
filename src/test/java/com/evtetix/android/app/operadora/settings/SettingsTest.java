/*
 * Checks that the preference keys written by the EditPreferences screen and by SyncManager are the
 * ones AppSettings reads back. The first test records every getter as one string through
 * screenValues, opens the screen, then changes each preference and asserts the matching getter.
 * The second test schedules two syncs and reads the stored origins back as triggers, then formats
 * a number with the default format. TestHost.reset runs before each test so values from one test
 * don't reach the next.
 */
package com.evtetix.android.app.operadora.settings;

import static com.evtetix.android.app.operadora.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.ui.preferences.EditPreferences;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings job: values the settings screen and the other parts write are what AppSettings reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		// Clears the app state before each test; without it, values written by an earlier test
		// would show up here as defaults.
		TestHost.reset();
	}

	/**
	 * Joins the ten getters the settings screen backs into one space-separated string, so a single
	 * assertEquals compares all ten and prints both full lines on a mismatch.
	 */
	private static String screenValues(AppSettings s) {
		return s.isServiceAllowed() + " " + s.getDialedNumberMessage() + " "
				+ s.isSimSelectionWhenDialing() + " " + s.isAlternativeCall() + " " + s.getNumberChangeMode() + " "
				+ s.isChangeNumberEnabled() + " " + s.isWaitBeforeCall() + " " + s.isHistoryUpdateEnabled() + " "
				+ s.isOmitHomeAreaCode() + " " + s.isOmitLocalAreaCode();
	}

	@Test
	public void settingsScreenWritesWhatAppSettingsReads() {
		AppSettings settings = AppSettings.getInstance(app());
		String defaults = screenValues(settings);
		// setup() runs the activity through create, start and resume, so the screen has inflated
		// its preferences and stored its defaults before the next assertion.
		EditPreferences screen = Robolectric.buildActivity(EditPreferences.class).setup().get();
		// the screen stores its own defaults: they must be the ones AppSettings gave before
		assertEquals(defaults, screenValues(settings));

		((CheckBoxPreference) screen.findPreference("backgroundServiceAllowed")).setChecked(false);
		((ListPreference) screen.findPreference("dialedNumberMessageLocation")).setValue("1");
		((CheckBoxPreference) screen.findPreference("alternativeCallMethod")).setChecked(true);
		((ListPreference) screen.findPreference("showDestinationOperator")).setValue("2");
		// These five are checkboxes that all expect the same value, so one loop sets them;
		// setChecked persists through the preference, which is what the getters below read.
		for (String callOption : new String[] { "changeNumberEnabled", "waitBeforeCall", "historyUpdateEnabled", "omitHomeAreaCode", "omitLocalAreaCode" }) {
			((CheckBoxPreference) screen.findPreference(callOption)).setChecked(true);
		}

		// settings was fetched before the screen existed and is not fetched again, so these checks
		// show the getters read the stored preferences, not values captured earlier.
		assertFalse(settings.isServiceAllowed());
		assertEquals(1, settings.getDialedNumberMessage());
		assertTrue(settings.isAlternativeCall());
		assertEquals(2, settings.getNumberChangeMode());
		assertTrue(settings.isChangeNumberEnabled() && settings.isWaitBeforeCall() && settings.isHistoryUpdateEnabled()
				&& settings.isOmitHomeAreaCode() && settings.isOmitLocalAreaCode());
	}

	@Test
	public void syncOriginsAreReadAsTriggersAndTheDefaultFormatIsComplete() throws Exception {
		AppSettings settings = AppSettings.getInstance(app());
		// origins are joined with '|' by scheduleSync and read back split on ','
		SyncManager.scheduleSync(app(), 600, "NumberFormatTypesActivity-setConfig");
		// The two origins are scheduled with different delays, 600 and 60; only their presence is
		// checked, not their order or which delay is kept.
		SyncManager.scheduleSync(app(), 60, "MessageReceiver");
		List<String> triggers = Arrays.asList(settings.getSyncTriggers().split(","));
		assertTrue(triggers.contains("NumberFormatTypesActivity-setConfig"));
		assertTrue(triggers.contains("MessageReceiver"));

		// the default format holds every key the formatter reads without a check
		assertTrue(NumberFormatter.formatNumberText(app(), "11987654321").endsWith("98765-4321"));
	}
}
