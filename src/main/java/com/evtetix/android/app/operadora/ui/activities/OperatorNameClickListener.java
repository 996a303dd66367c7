/*
 * Shows the paid-feature information dialog when the attached view on the
 * operator-name-on-contacts screen is clicked.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.view.View;

import com.evtetix.android.app.operadora.ui.dialogs.InfoDialogs;

class OperatorNameClickListener implements View.OnClickListener {
    final OperatorNameOnContactsActivity activity;
    OperatorNameClickListener(OperatorNameOnContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        InfoDialogs.showPaidFeatureInfo(activity);

    }
}
