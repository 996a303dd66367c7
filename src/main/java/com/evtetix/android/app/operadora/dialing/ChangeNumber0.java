package com.evtetix.android.app.operadora.dialing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.util.Locale;

/**
 * Rewrites the outgoing number through the base class, cancels the original call and hands the
 * rewritten number to CallThread.
 */
public class ChangeNumber0 extends DialReceiverBase {

    private final String alternativeCallExtra = "com.evtetix.app.operadora.EXTRA_ALTERNATIVE_CALL_METHOD";

    public ChangeNumber0() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(context, "enter: ChangeNumber0.onReceive");

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        boolean isAsus = manufacturer.equals("asus");
        AppSettings settings = AppSettings.getInstance(context);

        boolean isSimSelection = settings.isSimSelectionWhenDialing();
        // The change runs only when it is enabled, the device is not from the excluded
        // manufacturer, and SIM selection when dialing is off.
        boolean isChangeEnabled = settings.isChangeNumberEnabled() && !isAsus && !isSimSelection;

        Bundle bundle = intent.getExtras();
        // An intent with no extras counts as not coming from the alternative method.
        boolean isAlternativeCall = (bundle != null) && bundle.getBoolean(alternativeCallExtra, false);

        // A nonzero pending timestamp marks a call the app placed itself. That call passes through
        // unchanged and the timestamp is cleared in the else branch.
        long dialPending = settings.getPendingTimestamp();

        // Não processa quando a ligação vem pelo método alternativo
        if (!isAlternativeCall && isChangeEnabled && dialPending == 0) {

            SimInfo sim = getSimChip(context, bundle);

            if (sim != null && sim.getEnabled()) {
                String dialled = getResultData();
                // chama o método da classe pai
                super.onReceive(context, intent);

                // Only a number the base class changed is cancelled and redialled.
                if (getResultData() != null && !getResultData().equals(dialled)) {

                    // atribui o número substituído
                    String number = getResultData().replaceAll("#", "%23");
                    // Null result data cancels the original call. The number was already copied,
                    // so CallThread can dial it.
                    setResultData(null);

                    if (number != null) {

                        // Inicia thread de ligação
                        new CallThread(this, number, context, intent, settings).start();
                    }
                }
            }
        } else if (isChangeEnabled){

            // Zera o pendingTimestamp
            settings.setPendingTimestamp(0);
            // The timestamp is reset only while the change is enabled; otherwise it is left for
            // other receivers.
            settings.save();
        }

        Logger.debug(context, "exit: ChangeNumber0.onReceive");
    }
}
