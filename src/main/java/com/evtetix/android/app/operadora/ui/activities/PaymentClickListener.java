/*
 * On click, starts a purchase through CacheManager. If startPurchase returns false, shows a dialog
 * saying the payment could not be started.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.app.AlertDialog;
import android.view.View;

import com.evtetix.android.app.operadora.trial.CacheManager;

class PaymentClickListener implements View.OnClickListener {
    final OperatorNameOnContactsActivity activity;
    PaymentClickListener(OperatorNameOnContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        if (! CacheManager.startPurchase(activity)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Falha ao iniciar pagamento");
            builder.setMessage("Não foi possível iniciar o pagamento. Tente novamente mais tarde.");
            // Even with a null listener, the Close button still dismisses the dialog.
            builder.setNeutralButton("Fechar", null);
            builder.show();

        }

    }
}
