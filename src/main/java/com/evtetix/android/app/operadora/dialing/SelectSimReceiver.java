/*
 * An ordered outgoing-call receiver that reads AppSettings and the SimManager singleton to decide
 * whether to step in. A pending timestamp of 0 means no call placed by the app is in progress.
 * When every check passes, the number being dialed is handed to SelectSimActivity, and the
 * original call never goes through. Otherwise the receiver does nothing, and the call continues to
 * the next receivers.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimManager;

/**
 * Opens SelectSimActivity for an outgoing call while the SIM is chosen per call: the option is on,
 * more than one SIM is active and the call is not the app's own. It runs before the other dial
 * receivers, cancels the call and ends the broadcast, so they leave it alone.
 */
public class SelectSimReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(context, "enter: SelectSimReceiver.onReceive()");

        AppSettings settings = AppSettings.getInstance(context);

        // The SIM count is read fresh on each call, so a SIM added or removed takes effect on the
        // next dial.
        if (settings.isSimSelectionWhenDialing() && SimManager.getInstance(context).getActiveSims().size() > 1
                && settings.getPendingTimestamp() == 0) {

            // Clearing the result data cancels the call in the outgoing-call broadcast.
            setResultData(null);
            // This stops receivers of lower priority from seeing the call.
            abortBroadcast();

            Intent chooser = new Intent(context, SelectSimActivity.class);
            // The flag is required because a receiver's context is not an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The number is read from the incoming intent and passed on unchanged.
            chooser.putExtra(Intent.EXTRA_PHONE_NUMBER, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            context.startActivity(chooser);
        }

        Logger.debug(context, "exit: SelectSimReceiver.onReceive()");
    }
}
