/*
 * Test harness shared by the Robolectric tests. A test calls phone(...) first, or reset() alone.
 * reset clears the app's singletons and static flags. phone then configures the SIM, network and
 * cell shadows, registers the contacts and call log providers, and starts a local app server whose
 * URL is written into the app settings. The other helpers (upgrade, waitFor, tap) drive the main
 * looper by calling idle(), so work the app posts runs before a test checks its results. The
 * static server field is the one piece of state kept between calls, and stopServer clears it.
 */
package com.evtetix.android.app.operadora;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.CellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.sync.WsClient;
import com.evtetix.android.app.operadora.trial.CacheManager;

import host.BillingService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The run harness: puts in place what a phone holds and Robolectric lacks (the stand-ins in stubs/),
 * as the phone would have it, and starts each test on a fresh app. The app's own classes are never supplied here.
 */
public class TestHost {

	/**
	 * Each test gets a new application here, which is why reset drops state bound to the previous
	 * one.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts a test on a fresh app: lets the threads an earlier test started end, stops its server stand-in
	 * and drops the app's singletons and static state, which stay bound to the earlier test's application.
	 */
	public static void reset() throws Exception {
		// Threads still running from the earlier test could otherwise write into the state that is
		// cleared below.
		awaitAppThreads();
		stopServer();
		// Only static non-final fields typed as their own declaring class are nulled, which
		// matches singleton holders; other statics keep their values, hence the explicit resets
		// after the loop.
		for (Class<?> c : new Class<?>[] { AppSettings.class, SimManager.class, QueueDao.class, CarrierRepository.class,
				ContactManager.class, ContactIndexer.class, DatabaseUpgrader.class, WsClient.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					// Needed in case the field is private.
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		NumberFormatter.clearCache();
		CacheManager.unbindBillingService(app());
		// As in a new process, no sync has been cancelled yet.
		Field cancelled = SyncManager.class.getDeclaredField("syncCancelled");
		cancelled.setAccessible(true);
		cancelled.setBoolean(null, false);
	}

	/**
	 * Lets the app's own background threads end (lookups, notices, calls, syncs, imports; 60 s at most),
	 * running what they post to the main thread, until twice in a row none runs and the main thread has
	 * nothing left to do.
	 */
	public static void awaitAppThreads() throws InterruptedException {
		// Shadow of the main looper; idle() runs every task already due on it.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// 3000 rounds of 20 ms give the 60 s limit. quiet counts consecutive rounds with no app
		// thread and an idle looper, and any busy round sets it back to 0. Two quiet rounds in a
		// row are needed, so one round that happens to be quiet does not end the wait. When the
		// limit is reached the method just returns, without failing.
		for (int i = 0, quiet = 0; i < 3000 && quiet < 2; i++) {
			main.idle();
			quiet = appThreadRunning() || !main.isIdle() ? 0 : quiet + 1;
			Thread.sleep(20);
		}
	}

	/** A thread of the app's own class (also one that has not begun to run) or running the app's code. */
	private static boolean appThreadRunning() {
		// getAllStackTraces gives a snapshot of live threads only, so a thread that has ended is
		// never counted.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// A thread whose class is in the app's package counts even while its stack holds no
			// app frame yet.
			boolean app = thread.getKey().getClass().getName().startsWith("com.evtetix.");
			for (StackTraceElement frame : thread.getValue()) {
				// Any app frame anywhere in a stack counts, so platform or pool threads that are
				// running app code are caught too.
				app |= frame.getClassName().startsWith("com.evtetix.");
			}
			// The calling thread is skipped, since it runs test code from the same package prefix
			// and would always match.
			if (app && thread.getKey() != Thread.currentThread()) {
				return true;
			}
		}
		return false;
	}

	/** Idles the main looper until the condition gives a value other than null or false (30 s at most). */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		// 1500 rounds of 20 ms give the 30 s limit; the looper is idled before each check so
		// results posted to the main thread can land.
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			// Any non-null value other than Boolean.FALSE ends the wait, so a condition can return
			// the very object it waited for.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		// Fails the test instead of returning null, so a caller never has to check the result.
		throw new AssertionError("timed out");
	}

	/** A SIM of MCC 724 with the given network code, in slot subId - 1. */
	public static SubscriptionInfo sim(int subId, String mnc, String carrierName) {
		// The slot index is subId - 1 and the ICC id ends in subId, so SIMs built with different
		// ids stay distinct; sim(1, ...) is slot 0.
		return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(subId - 1)
				.setIccId("895505000000000000" + subId).setCountryIso("br").setMcc("724").setMnc(mnc)
				.setCarrierName(carrierName).setDisplayName(carrierName).buildSubscriptionInfo();
	}

	/**
	 * A fresh app on a phone in a call with the SIMs in (the first on network 724/mnc, in cells of São Paulo,
	 * area code 11, as the bundled network data and the server stand-in know them), the contacts and call log
	 * stand-ins and the server stand-in.
	 */
	public static void phone(SubscriptionInfo... sims) throws Exception {
		// Reset comes first so the shadows set below belong to this test's application.
		reset();
		shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(sims));
		ShadowTelephonyManager telephony = shadowOf(app().getSystemService(TelephonyManager.class));
		telephony.setNetworkCountryIso("br");
		// The network operator code is MCC followed by MNC and is taken from the first SIM, e.g.
		// "05" gives "72405".
		telephony.setNetworkOperator("724" + sims[0].getMncString());
		telephony.setSimSerialNumber(sims[0].getIccId());
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Two registered GSM cells on the first SIM's network that differ only by location area
		// code.
		telephony.setAllCellInfo(Arrays.<CellInfo>asList(cell(1101, sims[0].getMncString()), cell(4102, sims[0].getMncString())));
		installContacts();
		installCallLog();
		// Started last, so the server URL is written into settings after the reset has run.
		startServer();
	}

	private static CellInfo cell(int lac, String mnc) {
		return CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(lac).setCid(1).setMcc("724").setMnc(mnc).build()).build();
	}

	/** Runs the first-run/upgrade work as the splash does and lets the imports and the server calls it starts end. */
	public static boolean upgrade() throws Exception {
		// Returns whether any upgrade work ran; the threads it started are awaited before
		// returning, so callers see their results.
		boolean ran = DatabaseUpgrader.upgradeIfNeeded(app());
		awaitAppThreads();
		return ran;
	}

	/** Writes a setting the way the settings screen does. */
	public static void setting(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		// Booleans stay boolean; every other value, numbers included, is stored as its
		// String.valueOf text.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		// commit writes synchronously, so the value is stored before the test goes on.
		editor.commit();
	}

	/** Stores an end date as the server's subscription answer would, daysFromToday days away. */
	public static void subscriptionEndsIn(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		// The offset may be negative, so -1 stores yesterday and 30 stores the day a month or so
		// ahead.
		day.add(Calendar.DAY_OF_MONTH, daysFromToday);
		AppSettings settings = AppSettings.getInstance(app());
		// The date is stored as yyyy-MM-dd text and committed on the next line.
		settings.setSubscriptionEndDate(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime()));
		settings.commit();
	}

	/** An account on the phone, with the app of its authenticator installed under label. */
	public static void addAccount(Account account, String packageName, String label) {
		// The authenticator is registered before the account; the package installed below lets a
		// label lookup by the authenticator's package name find label.
		shadowOf(AccountManager.get(app())).addAuthenticator(new AuthenticatorDescription(account.type, packageName, 0, 0, 0, 0));
		shadowOf(AccountManager.get(app())).addAccount(account);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/**
	 * A contact with one mobile number as its account's sync brings it in (null: a contact of the phone
	 * itself); returns the phone row id.
	 */
	public static long addContact(String name, String number, Account account) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type);
		values.put(RawContacts.ACCOUNT_NAME, account == null ? null : account.name);
		// The raw contact is inserted first; its id links the name and phone data rows to it.
		long rawId = ContentUris.parseId(app().getContentResolver().insert(RawContacts.CONTENT_URI, values));
		// The sync-adapter flag is set on the data URI only, so the raw contact insert above is a
		// plain one.
		Uri data = Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		app().getContentResolver().insert(data, values);
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		// The id parsed from the phone row's URI is returned, the id row() and direct updates use.
		return ContentUris.parseId(app().getContentResolver().insert(data, values));
	}

	/** A finger's press and release in the middle of the view, as the screen delivers it. */
	public static void tap(View view) {
		// Down and up share the same down time t; the up comes 80 ms later, well inside a tap
		// rather than a long press.
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the view, so its middle is half its size; a view that has
		// not been laid out gets (0, 0).
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
		// Idling runs the click and whatever it posts before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers the contacts provider stand-in under ContactsContract.AUTHORITY. */
	private static void installContacts() {
		Robolectric.setupContentProvider(host.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
	}

	/** Registers the call log provider stand-in under CallLog.AUTHORITY. */
	private static void installCallLog() {
		Robolectric.setupContentProvider(host.CallLogProvider.class, android.provider.CallLog.AUTHORITY);
	}

	/** Makes the Play billing service stand-in answer the app's bind intent. */
	public static void installBilling() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The binder comes from onBind of a service Robolectric built and created, so the app's
		// calls reach that service's own code.
		IBinder binder = Robolectric.buildService(BillingService.class, bind).create().get().onBind(bind);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// As on a phone, the bind is answered later, through the main looper.
		app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", BillingService.class.getName()), binder);
	}

	/** The running app server stand-in, for tests that act on the server side. */
	public static host.OperadoraServer server;

	/** Starts the app server stand-in on 127.0.0.1 and points the app's server setting at it. */
	public static void startServer() {
		try {
			// Port 0 is passed, and the URL used below is read back from the server rather than
			// built here.
			server = host.OperadoraServer.start(0);
		} catch (java.io.IOException e) {
			// The checked IOException is rethrown unchecked, so callers need not declare it.
			throw new IllegalStateException(e);
		}
		AppSettings settings = AppSettings.getInstance(app());
		settings.setServerUrl(server.getUrl());
		settings.commit();
	}

	/** Stops the app server stand-in. */
	public static void stopServer() {
		// A second call does nothing, since server is cleared after the first.
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
