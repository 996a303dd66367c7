/*
 * On click, opens NumberFormatTypesActivity from the number format screen. The intent carries no
 * extras, so the types screen starts from its own state.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.content.Intent;
import android.view.View;

import com.evtetix.android.app.operadora.ui.contacts.NumberFormatTypesActivity;

class NumberFormatTypesClickListener implements View.OnClickListener {
    final NumberFormatActivity activity;
    NumberFormatTypesClickListener(NumberFormatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        Intent intent = new Intent(activity, NumberFormatTypesActivity.class);
        activity.startActivity(intent);

    }
}
