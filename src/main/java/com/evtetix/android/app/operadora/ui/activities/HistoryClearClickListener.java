package com.evtetix.android.app.operadora.ui.activities;

import android.content.DialogInterface;

import com.evtetix.android.app.operadora.contact.ContactIndexer;

class HistoryClearClickListener implements DialogInterface.OnClickListener {
    final ContactsHistoryActivity activity;
    HistoryClearClickListener(ContactsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The button id is not checked; whichever dialog button this listener is attached to
        // deletes the whole history.
        ContactIndexer.getInstance(activity).clearHistory();
    }
}
