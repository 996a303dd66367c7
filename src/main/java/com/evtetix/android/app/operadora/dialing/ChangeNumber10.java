/*
 * Acts as a broadcast receiver that runs base-class dial handling only in alternative call mode.
 * This requires number change to be off (setting off, an Asus device, or SIM selection on) and no
 * pending call.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;

import java.util.Locale;

public class ChangeNumber10 extends DialReceiverBase {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(context, "enter: ChangeNumber10.onReceive()");

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        boolean isAsus = manufacturer.equals("asus");
        AppSettings settings = AppSettings.getInstance(context);

        boolean isSimSelection = settings.isSimSelectionWhenDialing();
        boolean isChangeEnabled = settings.isChangeNumberEnabled() && !isAsus && !isSimSelection;

        boolean isAlternativeCall = settings.isAlternativeCall();

        // Unlike ChangeNumber1, this receiver never resets the pending timestamp, so a pending
        // call leaves it for others to clear.
        if (!isChangeEnabled && isAlternativeCall && settings.getPendingTimestamp() == 0) {

            // Processar ligação original
            super.onReceive(context, intent);
        }

        Logger.debug(context, "exit: ChangeNumber10.onReceive()");
    }
}
