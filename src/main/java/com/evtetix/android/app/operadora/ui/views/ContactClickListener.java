/*
 * Opens the system quick-contact card for the contact in a ContactView when its picture is tapped.
 * The contact id is read at click time, so the card follows whatever contact the view holds then.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

class ContactClickListener implements View.OnClickListener {
    final View view;
    final ContactView contactView;

    ContactClickListener(ContactView contactView,View view) {
        this.view=view;
        this.contactView=contactView;
    }

    @Override
    public void onClick(View view ) {
        Uri uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,contactView.contact.getContactId());
        uri=uri.buildUpon().build();

        // The card is anchored to the inflated layout given to the constructor, not to the clicked
        // view.
        ContactsContract.QuickContact.showQuickContact(contactView.getContext(),this.view,
                ContactsContract.Contacts.getLookupUri(contactView.getContext().getContentResolver(), uri),
                ContactsContract.QuickContact.MODE_MEDIUM, null);
    }
}
