/*
 * Places an outgoing call on a background thread. It builds an ACTION_CALL intent for the number
 * and copies the other extras of the triggering intent onto it. It then waits briefly while the
 * phone is still idle, records a pending timestamp in the settings, and only then starts the call
 * activity.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;

class CallThread extends Thread {
  final ChangeNumber0 owner;
  final String number;
  final Context context;
  final Intent intent;
  final AppSettings settings;

  CallThread(ChangeNumber0 owner, String number, final Context context, final Intent intent, final AppSettings settings) {
    super();
    this.owner = owner;
    this.number = number;
    this.context = context;
    this.intent = intent;
    this.settings = settings;
  }

  @Override
  public void run() {
    // The number goes into the tel: URI and also into two extras, so a reader of either finds it.
    Intent newCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
    newCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    newCall.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    newCall.putExtra("number", number);
    // marks the call as placed by this app
    newCall.putExtra("com.evtetix.app.operadora.EXTRA_ALTERNATIVE_CALL_METHOD", true);
    Logger.info(context, "Making new call!");

    Bundle extras = intent.getExtras();
    // Every other extra is copied as it is, Parcelable ones too.
    extras.remove("number");
    // Both number keys are dropped from the copied bundle because putExtras would otherwise
    // overwrite the new number set above with the old one.
    extras.remove(Intent.EXTRA_PHONE_NUMBER);
    newCall.putExtras(extras);
    try {
      TelephonyManager service = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
      // Polls the call state up to 100 times at 10 ms, about 1 s, and stops early once it leaves
      // idle. An interruption also ends the wait, and the call still goes ahead.
      int limit = 100;
      while (limit > 0 && service.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
        Thread.sleep(10);
        limit = limit - 1;
      }
    } catch (InterruptedException e) {
    }
    // The timestamp is saved before startActivity, so it exists by the time the call begins.
    settings.setPendingTimestamp(System.currentTimeMillis());
    settings.save();
    context.startActivity(newCall);
  }
}
