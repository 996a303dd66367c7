package com.evtetix.android.app.operadora.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.content.LocalBroadcastManager;

import com.evtetix.android.app.operadora.TestHost;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sim.SimManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** A fresh app with the contacts and server stand-ins, and the waits the sync threads need. */
final class SyncTestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Drops the app singletons an earlier test left bound to its application, then starts the hosts. */
	static void setUp() throws Exception {
		for (Class<?> c : new Class<?>[] { AppSettings.class, QueueDao.class, WsClient.class, ContactManager.class,
				ContactIndexer.class, CarrierRepository.class, SimManager.class, DatabaseUpgrader.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		TestHost.installContacts();
		TestHost.startServer();
	}

	static void addContact(String name, String number) {
		ContentValues raw = new ContentValues();
		raw.put("account_type", "com.google");
		raw.put("account_name", "usuario@gmail.com");
		long rawId = Long.parseLong(app().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
		ContentValues data = new ContentValues();
		data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		data.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		data.put(StructuredName.DISPLAY_NAME, name);
		app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
		data = new ContentValues();
		data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		data.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		data.put(Phone.NUMBER, number);
		data.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
	}

	/** Status and operator id stored for a number, as "STATUS/id". */
	static String lookup(String number) {
		Cursor c = app().getContentResolver().query(NumberContentProvider.NUMBER_URI, new String[] { "status", "operator_id" },
				"_id=:number", new String[] { number }, null);
		String result = c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
		c.close();
		return result;
	}

	/** Runs sync the way the user's "run now" does and waits for its SYNC_END broadcast. */
	static void runSync() throws Exception {
		awaitSync(new Runnable() {
			@Override
			public void run() {
				SyncManager.scheduleSync(app(), 0, "userRequest");
			}
		});
	}

	static void awaitSync(Runnable start) throws Exception {
		final boolean[] ended = { false };
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ended[0] |= "com.operadoraddd.SYNC_END".equals(intent.getStringExtra("type"));
			}
		};
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, new IntentFilter("com.operadoraddd.SYNC"));
		start.run();
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ended[0];
			}
		});
		LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
