/*
 * Posts a notification on its own thread when the changed number is the original with a single
 * leading 9, prompting the user to update their contacts. Tapping it opens NumberFormatActivity
 * with origin NINTH_DIGIT.
 */
package com.evtetix.android.app.operadora.dialing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.ui.activities.NumberFormatActivity;

class NinthDigitNotifier extends Thread {
	final DialReceiverBase receiver;
	final PhoneNumber newNumber;
	final PhoneNumber originalNumber;
	final Context context;

    NinthDigitNotifier(DialReceiverBase receiver, final PhoneNumber newNumber, final PhoneNumber originalNumber, Context context) {
        super();
    	this.receiver = receiver;
        this.newNumber = newNumber;
        this.originalNumber = originalNumber;
        this.context = context;
    }

    @Override
    public void run() {
        // the changed number only added the ninth digit
        if (newNumber.getNumber().equals("9" + originalNumber.getNumber())) {
            // Compares the getNumber() values of both, so an original "87654321" and a new
            // "987654321" match.
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, NumberFormatActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "NINTH_DIGIT");
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.icon_notification);
            mBuilder.setContentTitle("Atenção ao nono dígito");
            mBuilder.setContentText("Atualize já os seus contatos.");
            mBuilder.setContentIntent(pIntent);
            mBuilder.setTicker("Atenção ao nono dígito");
            // Auto-cancel removes the notification once tapped.
            mBuilder.setAutoCancel(true);
            // The fixed id 1 makes a later notice replace an earlier one instead of stacking.
            notifManager.notify(1, mBuilder.build());
        }
    }
}
