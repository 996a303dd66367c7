/*
 * Acts as a broadcast receiver that lets base-class dial handling run only when both number change
 * and alternative call mode are off. In that case it also clears the pending timestamp.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;

import java.util.Locale;

public class ChangeNumber1 extends DialReceiverBase {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(context, "enter: ChangeNumber1.onReceive()");

        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
        boolean isAsus = manufacturer.equals("asus");
        AppSettings settings = AppSettings.getInstance(context);

        boolean isSimSelection = settings.isSimSelectionWhenDialing();
        boolean isChangeEnabled = settings.isChangeNumberEnabled() && !isAsus && !isSimSelection;

        boolean isAlternativeCall = settings.isAlternativeCall();

        long dialPending = settings.getPendingTimestamp();

        // When either mode is active this receiver does nothing. ChangeNumber0 covers number
        // change, and ChangeNumber10 covers alternative calls.
        if (!(isChangeEnabled || isAlternativeCall)) {

            // From Lollipop onward, a non-zero pending timestamp set by SelectSimActivity skips
            // base processing. Older versions always run it.
            if ((dialPending == 0) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // Lolipop makes new call using special handler
                // old android should make it here
                super.onReceive(context, intent);
            }

            // Zera Pending timestamp
            settings.setPendingTimestamp(0);
            // Persists the reset so the next dial is not treated as pending.
            settings.save();
        }

        Logger.debug(context, "exit: ChangeNumber1.onReceive()");
    }
}
