package com.evtetix.android.app.operadora.ui.views;

import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

class HistoryClickListener implements View.OnClickListener {
    final View view;
    final HistoryView historyView;

    HistoryClickListener(HistoryView historyView,View view) {
        this.view=view;
        this.historyView =historyView;
    }

    @Override
    public void onClick(View view ) {
        // The contact id is resolved to a lookup uri for the quick-contact card, and the card is
        // anchored to the inflated row view.
        Uri uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,historyView.history.getContactId());
        uri=uri.buildUpon().build();

        ContactsContract.QuickContact.showQuickContact(historyView.getContext(),this.view,
                ContactsContract.Contacts.getLookupUri(historyView.getContext().getContentResolver(), uri),
                ContactsContract.QuickContact.MODE_MEDIUM, null);
    }
}
