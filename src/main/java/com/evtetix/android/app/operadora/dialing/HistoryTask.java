/*
 * On a background thread, passes both numbers to CallLogUtil.replaceRecentCallNumber and then has
 * ContactManager remove its inserted contacts, in that order. The history reference is kept but
 * not read by run.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.Context;

import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.calllog.CallLogUtil;

class HistoryTask extends Thread {
    final UpdateHistory history;
    final Context context;
    final String firstNumber;
    final String secondNumber;

    HistoryTask(UpdateHistory history, final Context context, final String firstNumber, final String secondNumber) {
        super();
        this.history = history;
        this.context = context;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
    }

    @Override
    public void run() {
        CallLogUtil.replaceRecentCallNumber(context, firstNumber, secondNumber);
        ContactManager.getInstance(context).removeInsertedContacts();
    }
}
