/*
 * A thread that sleeps and then asks the ContactManager singleton to remove the contacts it
 * inserted. Running on its own thread keeps the caller from being blocked for the wait. The
 * context is kept only for that singleton lookup.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.Context;

import com.evtetix.android.app.operadora.contact.ContactManager;

/**
 * Removes inserted contacts after a 2 s delay. An interrupt only shortens the delay; removal still
 * runs.
 */
class ContactCleanupTask extends Thread {
    final UpdateHistory history;
    final Context context;

    ContactCleanupTask(UpdateHistory history, final Context context) {
        super();
        this.history = history;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // wait 2s before removing the inserted contacts
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        // Reached whether the sleep ended normally or by interrupt.
        ContactManager.getInstance(context).removeInsertedContacts();
    }
}
