/*
 * Turns each contacts change that this observer did not cause itself into a sync request through
 * SyncManager, with a value of 20 and the tag "contactListener".
 */
package com.evtetix.android.app.operadora.sync;

import android.content.Context;
import android.database.ContentObserver;

import com.evtetix.android.app.operadora.log.Logger;

/**
 * Observes for changes to device contacts.
 */
class ContactsContentObserver extends ContentObserver {
    private final Context context;
    final ContactsListenerService service;

    public ContactsContentObserver(ContactsListenerService service, Context context) {
        // No Handler is given, so onChange is not posted to any particular looper.
        super(null);
        this.service = service;
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Changes flagged as selfChange are ignored, so only outside edits trigger a sync.
        if (!selfChange) {
            Logger.debug(service.getApplicationContext(), "ContactsContentObserver requesting sync");
            SyncManager.scheduleSync(service.getApplicationContext(), 20, "contactListener");
        }
    }
}
