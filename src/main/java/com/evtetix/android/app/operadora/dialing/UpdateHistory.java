/*
 * Handles phone state broadcasts. Any state other than offhook removes the inserted contacts. On
 * idle it schedules background sync, takes and clears the pending old and new numbers and the
 * timestamp, and removes the outgoing call log entry when number change is on. It then starts
 * either a history update or a contact cleanup thread. Every broadcast, with or without a state,
 * runs the database upgrade check.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.calllog.CallLogUtil;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sync.SyncManager;

public class UpdateHistory extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(context, "enter: UpdateHistory.onReceive()");

        // A broadcast without a state extra skips both branches.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != null
                && !intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            ContactManager manager = ContactManager.getInstance(context);
            manager.removeInsertedContacts();
        }

        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != null
                && intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {

            SyncManager.scheduleBackgroundTasks(context);

            try {

                AppSettings settings = AppSettings.getInstance(context);

                String numToUpdate = settings.getPendingOldNumber();
                String updateTo = settings.getPendingNewNumber();

                // Pending values are cleared and saved before use; the local copies keep them for
                // this run. If a later step throws, the pending values are already gone.
                settings.setPendingOldNumber(null);
                settings.setPendingNewNumber(null);
                settings.setPendingTimestamp(0);
                settings.save();

                if (settings.isChangeNumberEnabled()) {

                    // updateTo may be null here if no new number was pending.
                    CallLogUtil.removeOutgoingCall(context, updateTo);
                }

                // History is updated only when both numbers were pending; otherwise the inserted
                // contacts are only removed.
                if (settings.isHistoryUpdateEnabled() &&
                        numToUpdate != null &&
                        updateTo != null) {

                    Logger.info(context, "Atualizando histórico");
                    (new HistoryTask(this, context, numToUpdate, updateTo)).start();

                } else {
                    (new ContactCleanupTask(this, context)).start();
                }
            } catch (Exception e) {

                Logger.error(context, e.toString(), e);
            }
        }

        try {
            // Runs on every broadcast received. A failure is logged so this receiver still
            // completes.
            DatabaseUpgrader.upgradeIfNeeded(context);
        } catch (Exception ex) {
                Logger.error(context, ex.toString(), ex);
        }

        Logger.debug(context, "exit: UpdateHistory.onReceive()");
    }
}
