package com.evtetix.android.app.operadora.dialing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sync.WsClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A Brazilian phone for the call tests: SIMs through the telephony shadows, host stand-ins, fresh app singletons. */
public final class TestPhone {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A SIM of MCC 724 with the given network code, subscription id and slot. */
	public static SubscriptionInfo sim(int subId, int slot, String mnc, String carrierName) {
		return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(subId).setSimSlotIndex(slot)
				.setIccId("895505000000000000" + subId).setCountryIso("br").setMcc("724").setMnc(mnc)
				.setCarrierName(carrierName).setDisplayName(carrierName).buildSubscriptionInfo();
	}

	/**
	 * Waits for the app's own background threads (lookups, notices, the server sync the upgrade
	 * starts), which call the unsynchronised singletons and could rebuild them with a stale context.
	 */
	private static void awaitAppThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.evtetix.")) {
				thread.join(5000);
			}
		}
	}

	/**
	 * Puts the SIMs in the phone (the first is the default one, on network 724/mnc in Brazil), drops
	 * the app singletons kept from an earlier test and imports the bundled network data.
	 */
	public static void setUp(SubscriptionInfo... sims) throws Exception {
		awaitAppThreads();
		Application app = app();
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(sims));
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		telephony.setNetworkCountryIso("br");
		telephony.setNetworkOperator("724" + sims[0].getMncString());
		telephony.setSimSerialNumber(sims[0].getIccId());
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		TestHost.installContacts();
		TestHost.installCallLog();
		for (Class<?> c : new Class<?>[] { SimManager.class, AppSettings.class, DatabaseUpgrader.class, ContactManager.class,
				ContactIndexer.class, CarrierRepository.class, WsClient.class, QueueDao.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		NumberFormatter.clearCache();
		DatabaseUpgrader.upgradeIfNeeded(app);
		awaitAppThreads();
	}

	/** Writes a setting the way the settings screen does. */
	public static void setting(String key, Object value) {
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		editor.commit();
	}

	/**
	 * Dials number as the platform does: NEW_OUTGOING_CALL as an ordered broadcast with the number
	 * as initial data. Returns the number the platform would then call (null = call cancelled).
	 */
	public static String dial(String number, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		intent.putExtras(extras);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		final String[] result = { "not delivered" };
		app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}
}
