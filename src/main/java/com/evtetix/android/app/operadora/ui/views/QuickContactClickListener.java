/*
 * Opens the system quick contact card for the contact of the backup a row shows now, anchored at
 * that row.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.view.View;

class QuickContactClickListener implements View.OnClickListener {

    final ContactBackupView backupView;
    final View anchorView;

    QuickContactClickListener(ContactBackupView backupView, View anchorView) {
        this.backupView = backupView;
        this.anchorView = anchorView;
    }

    @Override
    public void onClick(View v) {
        Uri contactUri = Contacts.CONTENT_URI;

        contactUri = Uri.withAppendedPath(contactUri, backupView.backup.getContactId());

        contactUri = contactUri.buildUpon().build();

        // getLookupUri turns the id-based URI into a lookup URI for the card. MODE_MEDIUM picks
        // the medium card size, and null excludes no MIME types.
        QuickContact.showQuickContact(backupView.getContext(), anchorView, Contacts.getLookupUri(backupView.getContext().getContentResolver(), contactUri), QuickContact.MODE_MEDIUM, null);
    }
}
