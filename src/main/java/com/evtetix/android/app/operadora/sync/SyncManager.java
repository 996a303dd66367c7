/*
 * Coordinates contact-number sync runs: deciding when one is due, arming an alarm for
 * OperadoraSyncReceiver, and running the sync steps on a background thread. Static flags track
 * whether a run is active or cancelled. The pending run time, last sync time and a trail of
 * request origins live in AppSettings, which checkSchedule and scheduleSync lock while they read
 * and write them. A run goes from startSyncThread to SyncThread to performSync, which restores any
 * backup file, syncs data, processes contacts, then deletes history rows whose phone entry is
 * gone. scheduleBackgroundTasks arms an hourly repeating alarm and starts or stops the contacts
 * listener service.
 */
package com.evtetix.android.app.operadora.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.evtetix.android.app.operadora.trial.CacheManager;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.BackupEntry;
import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SyncManager {
	/**
	 * Set for the span of performSync's try block; checkSchedule and scheduleSync read it to
	 * postpone a run instead of starting a second thread.
	 */
	private static boolean syncInProgress = false;
	/**
	 * Cleared at the start of each run. cancelSync sets it, and performSync checks it between
	 * steps and restoreBackup checks it per line, so a cancelled run skips the remaining work and
	 * reschedules itself one minute later.
	 */
	private static boolean syncCancelled = false;
	private static long hourInMillis = 1000 * 3600;
	private static long dayInMillis = hourInMillis * 24;
	
	public static void cancelSync() {
		syncCancelled = true;
	}
	
	/**
	 * Cancels the pending one-shot alarm, then either runs now or re-arms it. A run is due when a
	 * pending time has passed or the last sync is over eight hours old; for example, a lastSync
	 * nine hours ago with timeToRun 0 runs at once. Otherwise a pending time is re-armed one
	 * minute after it.
	 */
	public static void checkSchedule(Context context) {
		AppSettings appSettings = AppSettings.getInstance(context);
		synchronized(appSettings) {
			long timeToRun = appSettings.getTimeToRun();
			long lastSync = appSettings.getLastSync();
			long now = System.currentTimeMillis();
			Logger.debug(context, "timetorun: " + timeToRun + " - lastSync: " + lastSync + " - now: " + now);
			// Request code 1 with the same receiver intent matches the alarm set in scheduleSync,
			// so the cancel below removes that alarm; request code 0 belongs to the hourly alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context,  OperadoraSyncReceiver.class), 0);
			final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			if ((timeToRun != 0 && now > timeToRun) || (now - lastSync) > hourInMillis * 8) {
				appSettings.setTimeToRun(0);
				appSettings.save();
				// An active run gets a retry in 60 seconds rather than a second thread.
				if(isSyncInProgress()) {
					scheduleSync(context, 60, "scheduler-inProgress");
				} else {
					startSyncThread(context);
				}
			} else {
				if(timeToRun != 0) {
					alarmManager.set(AlarmManager.RTC, timeToRun + 60000, pendingIntent);
				}
			}
		}
	}
	
	// Synchronized: a run started while another is still starting waits for it, so two runs
	// never work on the contacts and settings at once.
	public static synchronized void performSync(Context context) {
		Logger.debug(context, "enter SyncManager.performSync");
		AppSettings appSettings = AppSettings.getInstance(context);
		// Recorded before the enabled check, so even a disabled sync counts as a run for the
		// eight-hour rule in checkSchedule.
		appSettings.setLastSync(System.currentTimeMillis());
		appSettings.setTimeToRun(0);
		appSettings.setGoogleSyncState("");
		appSettings.save();
		// Read before the origins are cleared below, so the needsResync check sees what
		// scheduleSync appended before this run.
		String syncOrigins = appSettings.getSyncOrigins();
		if(appSettings.isSyncEnabled()) {
			try {
				syncCancelled = false;
				syncInProgress = true;
				Intent intent = new Intent("com.operadoraddd.SYNC");
				intent.putExtra("type","com.operadoraddd.SYNC_START");
		        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		        restoreBackup(context);
		        if(!DatabaseUpgrader.isUpgrading()) {
		        	boolean needsResync = false;
		        	Logger.info(context, "Performing sync...");
		        	String lastSyncDate = appSettings.getLastSyncDate();
		        	Long maxNextSyncDate = 0L;
					if(lastSyncDate != null) {
						// The stored date is parsed as yyyy-MM-dd in the default locale, and one
						// day is added. A date that fails to parse throws, which ends the run in
						// the catch block and skips orphan removal.
						maxNextSyncDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(lastSyncDate).getTime() + dayInMillis;
					}
		        	if (!syncCancelled) {
		        		Locator.update(context);
						if(System.currentTimeMillis() < maxNextSyncDate) {
							ContactIndexer.getInstance(context).queuePendingNumbers();
						} else {
							ContactIndexer.getInstance(context).queuePendingNumbers();
						}
			        	WsClient.getInstance(context).syncAllData(false);
		        	}
		        	Logger.info(context, "Processing pending broadcasts...");
		        	SyncMessageHandler.processBroadcastMessages(context);
		        	ContactManager contactManager = ContactManager.getInstance(context);
					if(!syncCancelled) {
						Logger.info(context, "Processing new operators...");
						contactManager.updateNumberOperators();
					}
			        if(!syncCancelled) {
						Logger.info(context, "Processing contact changes...");
			        	needsResync = contactManager.processContactChanges();
			        }
			        // The "doSync-needsResync" origin written by the scheduleSync call below
			        // contains this text, so a run started by that retry does not ask Google to
			        // sync again.
			        if(needsResync && !syncOrigins.contains("needsResync")) {
			        	requestGoogleSync(context);
			        }
			        appSettings.setSyncOrigins("");
			        appSettings.save();
			        if(needsResync) {
			        	Logger.info(context, "Re-sync requested: needsResync: "+needsResync);
			        	// Retries in one hour and marks the state as waiting for Google sync.
			        	scheduleSync(context, 3600, "doSync-needsResync");
			        	appSettings.setGoogleSyncState("waitingForGoogleSync");
			        	appSettings.save();
			        }
			        if(syncCancelled) {
			        	Logger.info(context, "Re-sync requested: syncCancelled: "+syncCancelled);
			        	// A cancelled run retries after one minute.
			        	scheduleSync(context, 60, "doSync-needsResync");
			        }
					CacheManager.refresh(context);
		        } else {
		        	// While the database upgrade runs, the sync steps are skipped and retried in
		        	// ten minutes, but orphan removal still runs.
		        	scheduleSync(context, 600, "doSync-isUpgrading");
		        }
				removeOrphanedNumbers(context);
			} catch (Exception e) {
				Logger.error(context, e);
			} finally {
				// Cleared in finally, so an exception does not leave later runs seeing a sync in
				// progress.
				syncInProgress = false;
			}
	        // SYNC_END is sent even after a logged exception, pairing with SYNC_START. Neither is
	        // sent when sync is disabled.
	        Intent intent = new Intent("com.operadoraddd.SYNC");
			intent.putExtra("type","com.operadoraddd.SYNC_END");
	        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
		Logger.debug(context, "exit SyncManager.performSync");
	}
	
	public static void startSyncThread(Context context) {
		(new SyncThread(context)).start();
	}
	
	/**
	 * True only when the device-wide automatic sync switch and the account's contacts sync are
	 * both on.
	 */
	public static boolean isAccountSyncEnabled(Account account) {
		return ContentResolver.getMasterSyncAutomatically() &&
				ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
	}
	
	public static boolean isSyncEnabledFor(String accountType, String accountName) {
		// Only Google accounts are checked; any other type or a null argument gives false.
		if(accountType != null && accountName != null && accountType.equals("com.google")) {
			return isAccountSyncEnabled(new Account(accountName, accountType));
		}
		return false;
	}
	
	public static boolean isSyncCancelled() {
		return syncCancelled;
	}
	
	public static boolean isSyncInProgress() {
		return syncInProgress;
	}

	public static void scheduleBackgroundTasks(Context context) {
		Locator.update(context);
		AppSettings appSettings = AppSettings.getInstance(context);
		boolean serviceAllowed = appSettings.isServiceAllowed();
		Logger.debug(context, "Managing background tasks - serviceAllowed: "+serviceAllowed);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,  OperadoraSyncReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling and recreating the request-code-0 intent replaces any earlier hourly alarm,
		// so alarms do not stack. The first alarm fires an hour from now.
		alarmManager.cancel(pendingIntent);
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,  OperadoraSyncReceiver.class), 0);
		alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + hourInMillis, hourInMillis, pendingIntent);
		Intent intent = new Intent(context, ContactsListenerService.class);
		if(serviceAllowed) {
			context.startService(intent);
		} else {
			context.stopService(intent);
		}
	}
	
	// Deletes saved numbers whose phone entry no longer exists in the contacts provider
	private static void removeOrphanedNumbers(Context context) {
		Cursor savedNumbers = context.getContentResolver().query(NumberContentProvider.HISTORY_URI,
				new String [] {"_id", "phone_id"}, null, null, null);
		// Ids are collected first and deleted after the cursor closes, so the history table is not
		// changed while it is being iterated. Duplicate phone ids collapse in the set.
		Set<String> orphanIds = new HashSet<String>();
		if(savedNumbers != null) {
			if(savedNumbers.moveToFirst()) {
				do {
					String phoneId = savedNumbers.getString(savedNumbers.getColumnIndex("phone_id"));
					Cursor contactNumbers = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String [] {"_id"}, "_id=:id", new String[] {phoneId}, null);
					// A null cursor leaves the number in place rather than treating it as
					// orphaned.
					if(contactNumbers != null) {
						if(!contactNumbers.moveToFirst()) {
							orphanIds.add(phoneId);
						}
						contactNumbers.close();
					}
				} while(savedNumbers.moveToNext());
			}
			savedNumbers.close();
		}
		for(String id : orphanIds) {
			context.getContentResolver().delete(NumberContentProvider.HISTORY_URI,
					"phone_id=:phoneId", new String[] {id});
		}
	}
	
    /**
     * Stores a due time seconds from now in AppSettings, arms the one-shot alarm one second after
     * it, and appends origin to the trail.
     */
    public static void scheduleSync(Context context, int seconds, String origin) {
		AppSettings appSettings = AppSettings.getInstance(context);
    	synchronized(appSettings) {
    		String syncOrigins = appSettings.getSyncOrigins();
			long timeToRun =  appSettings.getTimeToRun();
			long dueTime = System.currentTimeMillis() + (seconds * 1000);
			long lastSync = appSettings.getLastSync();
			// Repeated contact-listener requests within an hour of the last sync double the delay
			// and override the pending time; for example, seconds 30 gives a due time 60 seconds
			// out.
			if(seconds < 60 && origin.equals("contactListener") &&
					syncOrigins.contains("contactListener") &&
					(System.currentTimeMillis() - lastSync) < hourInMillis) {
				timeToRun = 0;
				dueTime = System.currentTimeMillis() + (seconds * 2000);
			}
			// During an active run, delays under a minute are stretched to one minute so the retry
			// lands after the run.
			if(isSyncInProgress() && seconds < 60) {
				dueTime = System.currentTimeMillis() + 60000;
				timeToRun = 0;
			}
			// Only reschedule when nothing is pending, the new time is earlier, or the pending one is stale
			if(timeToRun == 0 || timeToRun > dueTime || timeToRun + 600000 < System.currentTimeMillis()) {
				// For example, with a pending time 5 minutes away and a new due time 2 minutes
				// away, the time moves earlier. A pending time more than 10 minutes in the past is
				// also replaced.
				appSettings.setTimeToRun(dueTime);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context,  OperadoraSyncReceiver.class), 0);
				final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				alarmManager.set(AlarmManager.RTC, dueTime + 1000, pendingIntent);
				Intent intent = new Intent("com.operadoraddd.SYNC");
				intent.putExtra("type","com.operadoraddd.SYNC_RESCHEDULE");
		        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				Logger.debug(context, "New sync schedule: " + dueTime + " now: " + System.currentTimeMillis() + " origin: " + origin);
				// The trail stops growing at 1000 characters; performSync clears it.
				if(syncOrigins.length() < 1000) {
					appSettings.setSyncOrigins(syncOrigins + "|" + origin);
				}
				appSettings.save();
			}
	    }
		// Outside the lock, a user request or a zero delay starts a run at once unless one is
		// active, in addition to the alarm just armed.
		if(!isSyncInProgress() && (origin.contains("userRequest") || seconds == 0)) {
			startSyncThread(context);
		}
    }
    
    private static void requestGoogleSync(Context context) {
    	// Asks every Google account on the device to sync its contacts.
    	final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
    	for (Account account : accounts) {
    		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
    	}
    }
    
    /**
     * Reads backup-data.bak line by line as pipe-separated fields: contact id, phone id, original,
     * status, replaced label, original type and original label.
     */
    private static void restoreBackup(Context context) {
		try {
			// A missing backup file throws FileNotFoundException, which is caught and ignored
			// below; other errors are logged.
			FileInputStream fis = context.openFileInput("backup-data.bak");
		    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		    String line;
		    ContactManager contactManager = ContactManager.getInstance(context);
		    Logger.info(context, "Restoring backup");
		    while (!syncCancelled && (line = reader.readLine()) != null) {
		    	// A malformed line, such as one with too few fields or a non-numeric type, is
		    	// logged and skipped without stopping the rest.
		    	try {
		    		String [] fields = line.split("\\|");
		    		BackupEntry entry = new BackupEntry();
			    	entry.setContactId(fields[0]);
			    	entry.setPhoneId(fields[1]);
			    	entry.setOriginal(fields[2]);
		    		String status = fields[3];
		    		// Both keep-original statuses are stored as NONE.
		    		if(status.equals("KEEP_ORIGINAL") || status.equals("WILL_KEEP_ORIGINAL")) {
		    			entry.setStatus("NONE");
		    		} else {
		    			entry.setStatus(status);
		    		}
					entry.setReplacedLabel(fields[4]);
			    	entry.setOriginalType(Integer.valueOf(fields[5]));
			    	entry.setOriginalLabel(fields[6]);
		    		ContactData originalContact = contactManager.findContactByPhoneId(entry);
		    		// Entries whose contact is no longer found are dropped.
		    		if(originalContact != null) {
			    		entry.setSrcId(originalContact.getSourceId());
			    		entry.setDisplayName(originalContact.getName());
			    		entry.setAccountType(originalContact.getAccountType());
			    		entry.setAccountName(originalContact.getAccountName());
				    	contactManager.saveBackup(entry);
		    		}
		    	} catch (Exception e) {
					Logger.error(context, e);
		    	}
		    }
		    fis.close();
		    // The file is deleted only after a complete pass; a cancelled pass leaves it to be
		    // read again from the start on the next run.
		    if(!syncCancelled) {
		    	context.deleteFile("backup-data.bak");
		    }
	    } catch (FileNotFoundException e) {
		} catch (Exception e) {
			Logger.error(context, e);
		}
    }
}
