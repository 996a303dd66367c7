/*
 * Runs off the main thread to classify an incoming GCM intent and act on it. Send errors and
 * deleted-message notices are only logged. Ordinary messages that carry a "date" extra are parsed
 * into id, date, type and content and handed to MessageReceiver.processMessage.
 * MessageReceiver.onReceive starts one task per broadcast.
 */
package com.evtetix.android.app.operadora.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sync.gcm.GcmClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class GcmMessageTask extends AsyncTask {
    final MessageReceiver receiver;
    final Intent intent;
    final Context context;

    GcmMessageTask(MessageReceiver receiver, Intent intent, Context context) {
        this.receiver = receiver;
        this.intent = intent;
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Bundle extras = intent.getExtras();
        GcmClient gcmClient = GcmClient.getInstance(context);
        String messageType = gcmClient.getMessageType(intent);
        Logger.info(context, "GCM message received: " + messageType);
        // Intents with missing or empty extras are ignored, whatever their message type.
        if (extras != null && !extras.isEmpty()) {
            if (GcmClient.sendErrorType.equals(messageType)) {
                Logger.error(context, "Send error: " + extras.toString());
            } else if (GcmClient.deletedMessagesType.equals(messageType)) {
                Logger.error(context, "Deleted messages on server: " + extras.toString());
            } else if (GcmClient.gcmType.equals(messageType)) {
                // Ordinary messages without a "date" extra are skipped without any log entry.
                if (extras.containsKey("date")) {
                    try {
                        // A formatter is created on each call, so no SimpleDateFormat instance is
                        // shared between tasks; the device's default locale is used.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = format.parse(extras.getString("date"));
                        String type = extras.getString("type");
                        String content = extras.getString("content");
                        // A missing or non-numeric id makes Long.valueOf throw, and so does a
                        // malformed or missing date; the catch below logs the extras and the
                        // message is not processed.
                        Long id = Long.valueOf(extras.getString("id"));
                        Logger.debug(context, "GCM message received id: " + id);
                        MessageReceiver.processMessage(context, id, date, type, content);
                    } catch (Exception e) {
                        Logger.error(context, "Message processing error: " + extras.toString(), e);
                    }
                }
            }
        }
        return null;
    }
}
