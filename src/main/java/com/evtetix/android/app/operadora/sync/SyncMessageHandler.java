/*
 * Applies server broadcast messages held in the local queue. processBroadcastMessages reads every
 * BROADCAST_MSG entry, parses its JSON, runs handleMessage once per distinct id and deletes the
 * entry. handleMessage dispatches on type: reformat resets contacts for an optional prefix and may
 * show a notification, resetOperators deletes all rows under NUMBER_URI, and notification adds to
 * the stored message history and posts a notification. A handled message raises the stored last
 * message id when its id is higher.
 */
package com.evtetix.android.app.operadora.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.QueueEntry;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.ui.activities.MainActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMessageHandler {

    public static void handleMessage(Context context, JSONObject json) throws JSONException {
        AppSettings settings = AppSettings.getInstance(context);
        Long id = json.getLong("id");
        String type = json.getString("type");
        // Unknown types leave handled false, so the last message id does not advance for them.
        boolean handled = false;
        if(type.equals("reformat")) {
            handled = handleReformat(context, json);
        } else if(type.equals("resetOperators")) {
            context.getContentResolver().delete(NumberContentProvider.NUMBER_URI, null, null);
            handled = true;
        } else if(type.equals("notification")) {
            handled = showNotification(context, json);
        }
        if(handled) {
            long lastId = settings.getLastMessageId();
            // The stored id only grows: a lower id handled later leaves it unchanged.
            if (id > lastId) {
                settings.setLastMessageId(id);
                settings.save();
            }
        }
    }

    private static boolean showNotification(Context context, JSONObject json) throws JSONException {
        AppSettings settings = AppSettings.getInstance(context);
        String subject = json.getString("subject");
        String contents = json.getString("contents");
        String message = settings.getStoredMessages();
        // The newest message goes first, as a bold header with today's date and the subject, then
        // the contents, then a separator and the earlier history.
        String newMessage = "<div><b>" + DateFormat.getDateInstance().format(new Date()) + " - " + subject + "</b></div>";
        newMessage += "<div>" + contents + "</div>";
        // The separator is added only when history exists, so the first stored message has none.
        if (message.length() > 0) {
            newMessage += "<p>--------------------\n\n";
        }
        newMessage += message;
        // Above 5000 characters, everything from the last separator on is cut, which drops the
        // oldest message. With no older messages there is no separator, and the text is kept.
        if (newMessage.length() > 5000 && message.length() > 0) {
            newMessage = newMessage.substring(0, newMessage.lastIndexOf("--------------------"));
        }
        settings.setStoredMessages(newMessage);

        Intent intentMsg = new Intent(context, MainActivity.class);
        intentMsg.putExtra("EXTRA_ORIGIN", "BROADCAST_MESSAGE");
        PendingIntent pending = PendingIntent.getActivity(context, 0, intentMsg, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icon_notification);
        builder.setContentTitle(subject);
        builder.setContentText(contents);
        builder.setContentIntent(pending);
        builder.setTicker(subject);
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 4 means each new notification replaces the one shown before instead of
        // stacking.
        notificationManager.notify(4, builder.build());
        return true;
    }

    public static void processBroadcastMessages(Context context) {
        // Records the ids seen in this pass, so queued duplicates of one id are handled once; the
        // list lasts only for this call.
        List<Long> processedCodes = new ArrayList<Long>();
        QueueDao queueDao = QueueDao.getInstance(context);
        List<QueueEntry> broadcasts = queueDao.getEntriesByType(QueueEntryType.BROADCAST_MSG);
        for(QueueEntry broadcast : broadcasts) {
            try {
                JSONObject json = new JSONObject(broadcast.getContent());
                // A JSON error from parsing or from handleMessage drops the message. Its id is
                // then not recorded, so a later duplicate in the same pass is tried again.
                if(!processedCodes.contains(json.getLong("id"))) {
                    handleMessage(context, json);
                    processedCodes.add(json.getLong("id"));
                }
            } catch(JSONException e) {
                //drop message
            }
            // The entry is deleted after success, after a duplicate and after a JSON error alike,
            // so none of these is retried on a later run.
            queueDao.deleteById(broadcast.getId());
        }
    }

    private static boolean handleReformat(Context context, JSONObject json) throws JSONException {
        String prefix = null;
        // Without a prefix, null is passed to resetContactsWithPrefix.
        if(json.has("prefix")) {
            prefix = json.getString("prefix");
        }
        // A notification is shown only when both subject and contents are present, and it does not
        // affect the returned value.
        if(json.has("subject") && json.has("contents")) {
            showNotification(context, json);
        }

        // The reset result alone decides whether the message counts as handled.
        return ContactManager.getInstance(context).resetContactsWithPrefix(prefix);
    }
}
