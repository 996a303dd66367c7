package com.evtetix.android.app.operadora.sync.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the kind of a push intent from its "message_type" extra; an intent without it is a data
 * message.
 */
public class GcmClient {
	public static final String sendErrorType = "send_error";
	public static final String deletedMessagesType = "deleted_messages";
	public static final String gcmType = "gcm";

	private static final GcmClient instance = new GcmClient();

	public static GcmClient getInstance(Context context) {
		return instance;
	}

	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra("message_type");
		return messageType == null ? gcmType : messageType;
	}
}
