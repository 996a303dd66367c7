/*
 * Dialog button handler that calls ContactManager.makePermanent for the restore screen. The button
 * id is not checked, so any button this listener is attached to triggers it.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.content.DialogInterface;

import com.evtetix.android.app.operadora.contact.ContactManager;

class RestoreClickListener implements DialogInterface.OnClickListener {
    final ContactsRestoreActivity activity;
    RestoreClickListener(ContactsRestoreActivity activity) {
    	this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        ContactManager.getInstance(activity).makePermanent();
    }
}
