package com.evtetix.android.app.operadora;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import host.BillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * The run harness: puts in place what a phone holds and Robolectric lacks (the stand-ins in stubs/),
 * as the phone would have it. The app's own classes are never supplied here.
 */
public class TestHost {

	/** Registers the contacts provider stand-in under ContactsContract.AUTHORITY. */
	public static void installContacts() {
		Robolectric.setupContentProvider(host.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
	}

	/** Registers the call log provider stand-in under CallLog.AUTHORITY. */
	public static void installCallLog() {
		Robolectric.setupContentProvider(host.CallLogProvider.class, android.provider.CallLog.AUTHORITY);
	}

	/** Makes the Play billing service stand-in answer the app's bind intent. */
	public static void installBilling() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		IBinder binder = Robolectric.buildService(BillingService.class, bind).create().get().onBind(bind);
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", BillingService.class.getName()), binder);
		// The app reads the binder right after bindService: the store answers the bind at once.
		app.setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	/** The running app server stand-in, for tests that act on the server side. */
	public static host.OperadoraServer server;

	/** Starts the app server stand-in on 127.0.0.1 and points the app's server setting at it. */
	public static void startServer() {
		try {
			server = host.OperadoraServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		com.evtetix.android.app.operadora.settings.AppSettings settings =
				com.evtetix.android.app.operadora.settings.AppSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setServerUrl(server.getUrl());
		settings.commit();
	}

	/** Stops the app server stand-in. */
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
