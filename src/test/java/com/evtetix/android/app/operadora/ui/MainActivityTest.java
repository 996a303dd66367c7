/*
 * Drives MainActivity under Robolectric. MainScreen.start launches it as the launcher would; menu
 * and settings click a menu item through the shadow and return the dialog shown or the settings
 * activity built from the started intent. The tests cover the first-run version code and the page
 * list, and that recreating the screen does not duplicate SIM pages. They also cover opening
 * notices from a notification extra, the network info dialog and its correction button, the help
 * and about dialogs, and which settings are enabled before and after payment. Each test sets up
 * the phone's SIMs first, because the pages and the network info come from them.
 */
package com.evtetix.android.app.operadora.ui;

import static com.evtetix.android.app.operadora.TestHost.app;
import static com.evtetix.android.app.operadora.TestHost.phone;
import static com.evtetix.android.app.operadora.TestHost.sim;
import static com.evtetix.android.app.operadora.TestHost.waitFor;
import static com.evtetix.android.app.operadora.ui.MainScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.ContactsListenerService;
import com.evtetix.android.app.operadora.sync.Locator;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;
import com.evtetix.android.app.operadora.ui.fragments.SimChipFragment;
import com.evtetix.android.app.operadora.ui.preferences.EditPreferences;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: the start, the pages, the menu and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static AlertDialog menu(MainActivity main, int item) {
		// clickMenuItem runs the activity's menu handler directly; the latest AlertDialog is the
		// one the item opened, and checking isShowing fails a handler that built a dialog without
		// showing it.
		shadowOf(main).clickMenuItem(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void launcherEndsOnTheMainScreenWithAPagePerSim() throws Exception {
		phone(sim(1, "05", "Claro"), sim(2, "10", "Vivo"));
		// A version code of 0 marks the state before the first run.
		assertEquals(0, AppSettings.getInstance(app()).getVersionCode());

		MainActivity main = start();

		PagerAdapter pages = ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
		// Four pages: one per SIM in SIM order, then the two fixed pages.
		assertEquals(4, pages.getCount());
		assertEquals("Chip Claro", pages.getPageTitle(0));
		assertEquals("Chip Vivo", pages.getPageTitle(1));
		assertEquals("Consultar operadora", pages.getPageTitle(2));
		assertEquals("Organizar contatos", pages.getPageTitle(3));
		// The next launch is not a first run.
		assertNotEquals(0, AppSettings.getInstance(app()).getVersionCode());
	}

	@Test
	public void recreatedScreenShowsEachPageOnce() throws Exception {
		phone(sim(1, "05", "Claro"));
		// Built on a controller rather than through start(), so that recreate can be driven on it.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();

		screen.recreate();
		// recreate restores the saved fragments and idling runs the pending fragment transactions;
		// the one SIM must then have one SimChipFragment, not a restored one plus a new one.
		shadowOf(Looper.getMainLooper()).idle();

		int simPages = 0;
		for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
			simPages += fragment instanceof SimChipFragment ? 1 : 0;
		}
		assertEquals(1, simPages);
	}

	@Test
	public void serverMessageNotificationOpensTheNotices() throws Exception {
		phone(sim(1, "05", "Claro"));
		AppSettings.getInstance(app()).setStoredMessages("<b>Manutenção</b> no domingo");

		// EXTRA_ORIGIN set to BROADCAST_MESSAGE makes the screen open the notices dialog when it
		// is created.
		Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("EXTRA_ORIGIN", "BROADCAST_MESSAGE")).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Avisos", shadowOf(dialog).getTitle());
		// The stored notice holds HTML, and the view shows its text with the tags removed.
		assertEquals("Manutenção no domingo", ((TextView) dialog.findViewById(R.id.broadcast_notifications)).getText().toString());
	}

	@Test
	public void networkInfoShowsTheCellsAreaCodeAndTakesACorrection() throws Exception {
		phone(sim(1, "05", "Claro"));
		MainActivity main = start();
		// The bundled cell table is loaded in the background after the first start.
		waitFor(new Callable<AreaCode>() {
			public AreaCode call() {
				return Locator.findAreaCodeForOperators(app());
			}
		});

		AlertDialog network = menu(main, R.id.action_network_info);
		assertEquals("Informações sobre a rede", shadowOf(network).getTitle());
		TextView current = (TextView) network.findViewById(R.id.info01);
		assertTrue(current.getText().toString(), current.getText().toString().startsWith("DDD atual: 11"));
		// info02 lists one line per cell, joined by a newline.
		assertEquals("Rede: 724 5 LAC: 1101\nRede: 724 5 LAC: 4102", ((TextView) network.findViewById(R.id.info02)).getText().toString());
		Button notMine = (Button) network.findViewById(R.id.notMyAreaCodeButton);
		assertEquals("Não estou no DDD 11", notMine.getText().toString());

		notMine.performClick();
		// Rejecting the area code clears it in the dialog, hides the button and shows a toast.
		assertEquals("DDD Atual: ?", current.getText().toString());
		assertEquals(View.GONE, notMine.getVisibility());
		assertEquals("Uma nova detecção será feita em breve", ShadowToast.getTextOfLatestToast());
		// The rejected cells no longer give an area code.
		assertNull(Locator.findAreaCodeForOperators(app()));
	}

	@Test
	public void menuOpensNoticesHelpAndAbout() throws Exception {
		phone(sim(1, "05", "Claro"));
		MainActivity main = start();

		assertEquals("Avisos", shadowOf(menu(main, R.id.action_notices)).getTitle());
		assertEquals("Ajuda", shadowOf(menu(main, R.id.action_help)).getTitle());
		AlertDialog about = menu(main, R.id.action_about);
		assertEquals("Operadora DDD\nversão: 2.1.0 (b2100)", ((TextView) about.findViewById(R.id.about0)).getText().toString());
	}

	private static EditPreferences settings(MainActivity main) {
		// The settings item starts EditPreferences through an intent; the shadow records that
		// intent, and the activity is built from it.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EditPreferences.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(EditPreferences.class, intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsKeepThePaidOptionsOffUntilPaidAndWhileTheDialledNumberIsNotShown() throws Exception {
		phone(sim(1, "05", "Claro"));
		MainActivity main = start();

		PreferenceActivity screen = settings(main);
		// Before payment the operator option is disabled, while the service option stays enabled.
		assertFalse(screen.findPreference("showDestinationOperator").isEnabled());
		assertTrue(screen.findPreference("backgroundServiceAllowed").isEnabled());
		// The SIM choice while dialling is taken off the screen.
		assertNull(screen.findPreference("simSelectionWhenDialing"));

		// Turning the background service off stops the contacts listener.
		Preference service = screen.findPreference("backgroundServiceAllowed");
		// The change listener is called directly with false, as a user change would call it, and
		// must stop ContactsListenerService.
		service.getOnPreferenceChangeListener().onPreferenceChange(service, false);
		assertEquals(ContactsListenerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(AppSettings.getInstance(app()).isServiceAllowed());

		// One day of subscription is enough to enable the paid option; the settings screen is
		// opened again so it reads the new state.
		TestHost.subscriptionEndsIn(1);
		screen = settings(main);
		Preference operator = screen.findPreference("showDestinationOperator");
		assertTrue(operator.isEnabled());
		// Without the dialled-number message there is nothing to show the operator in.
		Preference location = screen.findPreference("dialedNumberMessageLocation");
		// "0" as the location value turns the dialled-number message off, and the operator option
		// is disabled along with it.
		location.getOnPreferenceChangeListener().onPreferenceChange(location, "0");
		assertFalse(operator.isEnabled());
	}
}
