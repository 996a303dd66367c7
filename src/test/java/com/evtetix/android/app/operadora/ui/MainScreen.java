package com.evtetix.android.app.operadora.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sync.WsClient;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;
import com.evtetix.android.app.operadora.ui.activities.MainActivityRedirect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The phone and the started app for the screen tests and StartApp. */
public final class MainScreen {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A SIM of MCC 724 with the given network code. */
	public static SubscriptionInfo sim(int subId, String mnc, String carrierName) {
		return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(subId - 1)
				.setIccId("895505000000000000" + subId).setCountryIso("br").setMcc("724").setMnc(mnc)
				.setCarrierName(carrierName).setDisplayName(carrierName).buildSubscriptionInfo();
	}

	/**
	 * Puts the SIMs in the phone (the first on network 724/mnc), the host stand-ins and the server
	 * stand-in in place, and drops the app singletons kept from an earlier test.
	 */
	public static void phone(SubscriptionInfo... sims) throws Exception {
		settle();
		shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(sims));
		ShadowTelephonyManager telephony = shadowOf(app().getSystemService(TelephonyManager.class));
		telephony.setNetworkCountryIso("br");
		telephony.setNetworkOperator("724" + sims[0].getMncString());
		telephony.setSimSerialNumber(sims[0].getIccId());
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		// Cells of São Paulo (area code 11) as the bundled network data and the server stand-in know them
		telephony.setAllCellInfo(Arrays.<CellInfo>asList(cell(1101, sims[0].getMncString()), cell(4102, sims[0].getMncString())));
		for (Class<?> c : new Class<?>[] { SimManager.class, AppSettings.class, DatabaseUpgrader.class, ContactManager.class,
				ContactIndexer.class, CarrierRepository.class, WsClient.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		NumberFormatter.clearCache();
		TestHost.installContacts();
		TestHost.startServer();
	}

	private static CellInfo cell(int lac, String mnc) {
		return CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(lac).setCid(1).setMcc("724").setMnc(mnc).build()).build();
	}

	/** Launches the launcher activity and follows it to the main screen it opens. */
	public static MainActivity start() throws Exception {
		final MainActivityRedirect redirect = Robolectric.buildActivity(MainActivityRedirect.class).setup().get();
		Intent next = waitFor(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(redirect).getNextStartedActivity();
			}
		});
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The first sync and the area-code check go on in the background; the pages are rebuilt
		// when the area code is found.
		settle();
		return main;
	}

	/** Lets the app's background work end (60 s at most), running what it posts to the main thread. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 1200 && appThreadRunning(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.evtetix.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Idles the main looper until the condition gives a value other than null or false (30 s at most). */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Shows page number position and returns its view. */
	public static View page(MainActivity main, int position) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(position, false);
		shadowOf(Looper.getMainLooper()).idle();
		return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	/** A finger tap on a view, as the screen delivers it. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
