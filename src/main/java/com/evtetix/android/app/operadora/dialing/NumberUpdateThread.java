/*
 * Worker started by DialReceiverBase.startNumberUpdate. It first loads the operator name for the
 * toast and then, if wait-before-call is set, runs the contact correction that releases
 * onReceive's wait.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.Context;

import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.settings.AppSettings;

class NumberUpdateThread extends Thread {
	final DialReceiverBase receiver;
	final Context context;
	final PhoneNumber number;

    NumberUpdateThread(DialReceiverBase receiver, final Context context, final PhoneNumber number) {
        super();
    	this.receiver = receiver;
        this.context = context;
        this.number = number;
    }

    @Override
    public void run() {
    	// Because the name lookup comes first, callHandled is set only after it, so onReceive's
    	// wait covers both steps.
    	receiver.loadOperatorName(context, number);	
		AppSettings settings = AppSettings.getInstance(context);
		if (settings.isWaitBeforeCall()) {
			// the receiver is blocking the call until the
			// contact correction has finished
    		receiver.correctNumber(context, number);
		}
    }
}
