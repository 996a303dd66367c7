package com.evtetix.android.app.operadora.ui.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;

/**
 * Returns the picked phone row to the caller (RESULT_OK, data = the phone's Uri) and closes the
 * picker.
 */
class ContactSelectItemClickListener implements AdapterView.OnItemClickListener {
    final ContactSelectActivity activity;

    ContactSelectItemClickListener(ContactSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // id is the phone row's _id (ContactSelectAdapter.getItemId).
        activity.setResult(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, id)));
        activity.finish();
    }
}
