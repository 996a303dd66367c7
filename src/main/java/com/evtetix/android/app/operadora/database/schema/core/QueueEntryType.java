/*
 * QueueDao stores name(), so renaming a constant leaves rows stored under the old name unread.
 */
package com.evtetix.android.app.operadora.database.schema.core;

/**
 * Reordering these constants changes the values their ordinal() returns.
 */
public enum QueueEntryType {
	TEMPORARY_PHONES_URI,
	UNSENT_NET_INFO,
	UNSENT_LOG_ENTRIES,
	UNSENT_MSG_ACKS,
	NEW_OPERATORS,
	UNFORMATTED_CALL_LOGS,
	BROADCAST_MSG
	
}
