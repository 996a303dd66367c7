/*
 * A started service whose lifetime bounds the contacts observer: it registers the observer in
 * onCreate and unregisters that same instance in onDestroy. START_STICKY asks the system to
 * recreate the service after it is killed, and onCreate registers a new observer. Binding is not
 * offered.
 */
package com.evtetix.android.app.operadora.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * Keeps a ContactsContentObserver registered on the device contacts while the background service
 * is allowed.
 */
public class ContactsListenerService extends Service {
	private ContactsContentObserver observer;

	@Override
	public void onCreate() {
		super.onCreate();
		observer = new ContactsContentObserver(this, this);
		// true also reports changes under any URI below the contacts URI, not only the table
		// itself.
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The same instance that was registered must be passed, or the observer stays attached.
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
