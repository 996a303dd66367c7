/*
 * Keeps a backup table that records each phone number's original and rewritten number and label,
 * and keeps it in step with the Android contacts provider while rewriting contact phones through
 * number formatting and operator-based labels. processContactChanges first walks the existing
 * backup rows and pairs each with its phone data row. It then scans phones that have no backup
 * yet. processBackup and processContact decide whether a row must be reevaluated and call
 * updateBackup, which computes the new status and queues contact and backup updates. Queued
 * ContentProviderOperations build up in two shared lists and reach the providers only when
 * flushOperations applies them in small batches. A backup version of -1 forces reevaluation,
 * because it will differ from the contact's data version.
 */
package com.evtetix.android.app.operadora.contact;

import android.accounts.Account;
import android.app.backup.BackupManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.evtetix.android.app.operadora.data.BackupEntry;
import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.data.QueueEntry;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.database.provider.BackupContentProvider;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.format.PhoneLabel;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance whose pending operation lists are shared by every caller, so work queued
 * by one method is written by whichever method flushes next.
 */
public class ContactManager {

	private final Context context;
	/**
	 * Created on first use with the Context passed then; the context passed on later getInstance
	 * calls is ignored.
	 */
	private static ContactManager instance;
	/**
	 * Pending updates to ContactsContract.Data phone rows, filled by addContactOperation and
	 * emptied by flushOperations.
	 */
	private ArrayList contactOperations = new ArrayList();
	/**
	 * Pending inserts and updates for the backup provider, filled by addBackupOperation and
	 * emptied by flushOperations.
	 */
	private ArrayList backupOperations = new ArrayList();
	/**
	 * processBackup and processContact dereference this without a null check, so they depend on
	 * processContactChanges or the four-argument updateBackup having set it first.
	 */
	private AccountManagerHelper backupHelper;

	/**
	 * Lazy creation without synchronization; callers are expected to reach it from one thread at a
	 * time.
	 */
	public static ContactManager getInstance(Context context) {
		if (instance == null) {
			instance = new ContactManager(context);
		}
		return instance;
	}

	private ContactManager(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Adds otherNumber as a new phone row on the raw contact of the first contact matching number,
	 * copying that match's type and label; nothing happens when no contact matches.
	 */
	public void insertPhone(PhoneNumber number, PhoneNumber otherNumber) {
		List<ContactData> contacts = findContactsByNumberLimit(number, 1);
		if (contacts != null && contacts.size() > 0) {
			ContactData contact = contacts.get(0);

			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID,
					contact.getRawId());
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, otherNumber.getOriginal());
			values.put(Phone.TYPE, contact.getType());
			values.put(Phone.LABEL, contact.getLabel());

			Uri  res = context.getContentResolver().insert(
					Data.CONTENT_URI, values);
			// The inserted row's URI is queued as a temporary phone so processContact skips it and
			// removeInsertedContacts can delete it later; a null result queues nothing.
			if (res != null) {
				QueueDao
						.getInstance(context)
						.enqueue(QueueEntryType.TEMPORARY_PHONES_URI,
								res.toString());
				Logger.info(context, "Número inserido: " + res);
			}
		}
	}
	
	/**
	 * Insert when the entry has no _id yet, otherwise update that row.
	 */
	private void addBackupOperation(BackupEntry backup) {
		if (backupOperations == null) {
			backupOperations = new ArrayList();
		}
		
		// Every column is written, so an update replaces the whole stored row, version and status
		// included, with the entry's in-memory values.
		ContentValues backupValues = new ContentValues();
		backupValues.put("account_name",
				backup.getAccountName());
		backupValues.put("account_type",
				backup.getAccountType());
		backupValues.put("contact_id",
				backup.getContactId());
		backupValues.put("contact_name",
				backup.getDisplayName());
		backupValues
				.put("phone_id", backup.getPhoneId());
		backupValues
				.put("source_id", backup.getSrcId());
		backupValues.put("status", backup.getStatus());
		backupValues.put("original_label",
				backup.getOriginalLabel());
		backupValues.put("original_number",
				backup.getOriginal());
		backupValues.put("original_type",
				backup.getOriginalType());
		// Dados substituídos
		backupValues.put("replaced_label",
				backup.getReplacedLabel());
		backupValues.put("replaced_number",
				backup.getReplacedNumber());
		backupValues.put("replaced_type",
				backup.getReplacedType());
		backupValues.put("version",
				backup.getVersion());
		if (backup.getId() == null) {
			backupOperations.add(ContentProviderOperation
					.newInsert(BackupContentProvider.CONTENT_URI)
					.withValues(backupValues).build());
		} else {
			backupOperations
					.add(ContentProviderOperation
							.newUpdate(BackupContentProvider.CONTENT_URI)
							.withSelection("_id=:id",
									new String[] { backup.getId()
											.toString() })
							.withValues(backupValues).build());
		}
	}
	
	/**
	 * Queues an update of one phone data row, selected by phone MIME type, raw contact id and data
	 * _id, so no other data row of the contact is touched.
	 */
	private void addContactOperation(ContactData contact) {
		if (contactOperations == null) {
			contactOperations = new ArrayList();
		}
		
		String where;
		String [] params;
		ContentValues values;
		where = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "' AND "
				+ Data.RAW_CONTACT_ID + "=:id AND " + Data._ID + "=:phoneId";
		params = new String[] { contact.getRawId(),
				contact.getId() };
		values = new ContentValues();
		values.put(Phone.NUMBER, contact.getNumber());
		values.put(Phone.TYPE, contact.getType());
		// The label is written only for TYPE_CUSTOM; for any other type the existing label column
		// is left as it was.
		if (contact.getType() == Phone.TYPE_CUSTOM) {
			values.put(Phone.LABEL, contact.getLabel());
		}
		contactOperations
				.add(ContentProviderOperation
						.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(where, params).withValues(values)
						.build());
	}
	
	/**
	 * Moves every row in a CHANGED*, CHANGING or ERROR* status to WILL_KEEP_ORIGINAL with version
	 * -1, so the next pass through updateBackup restores the original number and label and marks
	 * the row KEEP_ORIGINAL. The running sync is cancelled first so it does not overwrite these
	 * rows mid-pass.
	 */
	public void deselectAll() {
		SyncManager.cancelSync();
		
		ContentValues values = new ContentValues();
		values.put("status",
				"WILL_KEEP_ORIGINAL");
		values.put("version", Long.valueOf(-1));
		context.getContentResolver().update(
				BackupContentProvider.CONTENT_URI,
				values,
				"status"
						+ " like :status or "
						+ "status"
						+ "=:status2 or "
						+ "status"
						+ " like :status3",
				new String[] { "CHANGED" + "%",
				"CHANGING",
				"ERROR" + "%" });

		SyncManager.scheduleSync(context, 5, "contactManager-deselectAll");
	}
	
	/**
	 * Moves KEEP_ORIGINAL and WILL_KEEP_ORIGINAL rows to CHANGING with version -1, so the next
	 * pass reevaluates them through updateBackup's normal rewrite path instead of restoring
	 * originals.
	 */
	public void selectAll() {
		SyncManager.cancelSync();

		ContentValues values = new ContentValues();
		values.put("status",
				"CHANGING");
		values.put("version", Long.valueOf(-1));
		context.getContentResolver().update(BackupContentProvider.CONTENT_URI,
				values,
				"status" + "=:status or "
						+ "status" + "=:status2",
				new String[] { "KEEP_ORIGINAL",
				"WILL_KEEP_ORIGINAL" });

		SyncManager.scheduleSync(context, 5, "contactManager-selectAll");
	}

	
	/**
	 * Swaps both fields for fresh lists before applying, so operations queued while these batches
	 * run go to the next flush rather than into the lists being consumed. Contact updates are
	 * applied before backup updates.
	 */
	private void flushOperations() {
		List contacts = contactOperations;
		List backups = backupOperations;
		contactOperations = new ArrayList();
		backupOperations = new ArrayList();
		if (contactOperations != null) {
			Logger.debug(context, "Saving " + contacts.size() + " contact operations");
			applyBatches(ContactsContract.AUTHORITY, contacts);
		}
		if (backupOperations != null) {
			Logger.debug(context, "Saving " + backups.size() + " backup operations");
			applyBatches("com.evtetix.android.app.operadora.provider.backup", backups);
		}
	}
	
	/**
	 * Consumes the list in rounds: when ten or fewer remain they all go in one batch, otherwise
	 * the first nine are taken. For example, 25 operations run as batches of 9, 9 and 7. A batch
	 * that throws is logged and dropped, and the remaining batches still run.
	 */
	private void applyBatches(String authority, List operations) {
		ArrayList ops = null;
		if (operations != null && operations.size() > 0) {
			// aplica as operações em pequenos lotes
			while (operations.size() > 0) {
				ops = new ArrayList();
				if (operations.size() <= 10) {
					ops.addAll(operations);
					operations.clear();
				} else {
					ops.addAll(operations.subList(0, 9));
					operations.removeAll(ops);
				}
				try {
					context.getContentResolver().applyBatch(authority, ops);
				} catch (Exception e) {
					Logger.error(context, e);
				}
				Thread.yield();
			}
		}
	}
	
	/**
	 * Searches phone rows of the raw contact with the backup's source id in the same account. It
	 * picks the first phone that has no backup of its own and whose area code and local number
	 * equal those of the backup's original number; otherwise it returns null.
	 */
	public ContactData findContactByBackup(BackupEntry b) {
		Cursor c;
		ContactData contact = null;
		
		String[] projection = getContactProjection();
		// A backup without a source id returns null without querying.
		if (b.getSrcId() != null) {
			c = context.getContentResolver().query(
					android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection,
					"(sourceid=:sourceId and " +
							"account_type=:accountType and " +
							"account_name=:accountName)",
					new String[] {b.getSrcId(), b.getAccountType(), b.getAccountName()}, null);
			// The loop breaks on the matching row; when none matches, the cursor ends after the
			// last row and null is returned.
			if (c.moveToFirst()) {
				do {
					contact = readContact(c);
					// Conferir se o número também bate
					if (findBackupByContact(contact) == null) {
						PhoneNumber pn = new PhoneNumber(contact.getNumber());
						PhoneNumber ppn = new PhoneNumber(b.getOriginal());
						// Area codes match when both are null or when they are equal; a null area
						// code on the contact side against a non-null one on the backup side does
						// not match.
						if ((pn.getAreaCode() == null && ppn.getAreaCode() == null) ||
								(pn.getAreaCode() != null && pn.getAreaCode().equals(ppn.getAreaCode()))) {
							if (pn.getNumber().equals(ppn.getNumber())) {
								break;
							}
						}
					}
				} while (c.moveToNext());
				if (c.isAfterLast()) {
					contact = null;
				}
			}
			c.close();
		}
		return contact;
	}
	
	/**
	 * Every backup row, sorted by contact name with localized collation; the caller must close the
	 * cursor.
	 */
	public Cursor queryBackups() {
		return context.getContentResolver().query(
				BackupContentProvider.CONTENT_URI, null, null, null,
				"contact_name" + " COLLATE LOCALIZED");
	}
	
	/**
	 * Collects distinct accounts owning at least one phone row, skipping null or empty names and
	 * types; duplicates are detected by the type and name joined into one string.
	 */
	public List getPhoneAccounts() {
		Cursor c;
		String[] projection = { "account_type", "account_name" };

		c = context.getContentResolver().query(
				android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, null, null, null);

		List accounts = new ArrayList();
		List contactAccounts = new ArrayList();
		if (c != null) {
			if (c.moveToFirst()) {

				while (!c.isAfterLast()) {
					String account = c.getString(c
							.getColumnIndex("account_name"));
					String account_type = c.getString(c
							.getColumnIndex("account_type"));
					if (account != null && !account.equals("")
							&& account_type != null
							&& !account_type.equals("")) {
						if (!accounts.contains(account_type + account)) {
							accounts.add(account_type + account);
							contactAccounts.add(new Account(account, account_type));
						}
					}
					c.moveToNext();
				}
			}
			c.close();
		}
		return contactAccounts;
	}
	
	/**
	 * Every phone data row with the columns readContact expects, sorted by display name; the
	 * caller must close the cursor.
	 */
	public Cursor queryContactPhones() {
		String[] projection = getContactProjection();
		
		return context.getContentResolver()
				.query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection, null, null,
						Phone.DISPLAY_NAME + " COLLATE LOCALIZED");
	}

	/**
	 * Returns the first backup row whose phone_id equals the contact's data id, or null when there
	 * is none.
	 */
	public BackupEntry findBackupByContact(ContactData c) {
		Cursor cursor;
		BackupEntry b = null;
		String query = "phone_id" + "=:phoneId";
		cursor = context.getContentResolver().query(
				BackupContentProvider.CONTENT_URI, null, query,
				new String[] { c.getId() }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				b = readBackup(cursor);
			}
			cursor.close();
		}
		return b;
	}
	
	/**
	 * Backup rows still of interest to sync, meaning every status except UNCHANGED, NONE and
	 * anything starting with PERMANENT, sorted by contact name.
	 */
	public Cursor queryBackupsToSync() {
		return context.getContentResolver().query(
				BackupContentProvider.CONTENT_URI, 
				null,
				"status" + "<>:status and "
						+ "status" + "<>:statu2 and " 
						+ "status" + " not like :status3",
				new String[] { "UNCHANGED", "NONE", "PERMANENT" + "%" },
				"contact_name" + " COLLATE LOCALIZED");
	}
	
	/**
	 * Reads the cursor's current row into a BackupEntry; returns null for an empty cursor or one
	 * not positioned on a row, and never moves the cursor.
	 */
	public BackupEntry readBackup(Cursor cursor) {
		BackupEntry b = null;
		if (cursor.getCount() == 0 || cursor.isBeforeFirst()
				|| cursor.isAfterLast()) {
			return null;
		}
		int indexId = cursor.getColumnIndex("_id");
		int indexSourceId = cursor.getColumnIndex("source_id");
		int indexPhoneId = cursor.getColumnIndex("phone_id");
		int indexContactId = cursor.getColumnIndex("contact_id");
		int indexAccountType = cursor.getColumnIndex("account_type");
		int indexAccountName = cursor.getColumnIndex("account_name");
		int indexContactName = cursor.getColumnIndex("contact_name");
		// DADOS ORIGINAIS
		int indexNumber = cursor.getColumnIndex("original_number");
		int indexType = cursor.getColumnIndex("original_type");
		int indexLabel = cursor.getColumnIndex("original_label");
		// DADOS SUBSTITUÍDOS
		int indexUpdatedNumber = cursor.getColumnIndex("replaced_number");
		int indexUpdatedType = cursor.getColumnIndex("replaced_type");
		int indexUpdatedLabel = cursor.getColumnIndex("replaced_label");
		
		int indexStatus = cursor.getColumnIndex("status");
		int indexVersion = cursor.getColumnIndex("version");
		b = new BackupEntry();
		b.setId(Integer.valueOf(cursor.getInt(indexId)));
		b.setSrcId(cursor.getString(indexSourceId));
		b.setPhoneId(cursor.getString(indexPhoneId));
		b.setContactId(cursor.getString(indexContactId));
		b.setAccountType(cursor.getString(indexAccountType));
		b.setAccountName(cursor.getString(indexAccountName));
		b.setDisplayName(cursor.getString(indexContactName));
		b.setOriginal(cursor.getString(indexNumber));
		b.setOriginalType(Integer.valueOf(cursor.getInt(indexType)));
		b.setOriginalLabel(cursor.getString(indexLabel));
		b.setReplacedNumber(cursor.getString(indexUpdatedNumber));
		b.setReplacedType(Integer.valueOf(cursor.getInt(indexUpdatedType)));
		b.setReplacedLabel(cursor.getString(indexUpdatedLabel));
		b.setStatus(cursor.getString(indexStatus));
		b.setVersion(cursor.getLong(indexVersion));
		return b;
	}
	
	/**
	 * Loads the single phone data row whose _id equals the backup's phone id; returns null when
	 * the cursor is null or empty, which processBackup takes to mean the phone was removed.
	 */
	public ContactData findContactByPhoneId(BackupEntry b) {
		Cursor c;
		ContactData contact = null;
		boolean found = false;
		
		String[] projection = getContactProjection();
		c = context.getContentResolver().query(
				android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				projection, Data._ID + "=:phoneId",
				new String[] {b.getPhoneId()}, null);
		
		if (c != null) {
			if (c.moveToFirst()) {
				found = true;
				contact = readContact(c);
			}
			c.close();
		}
		if (!found) {
			contact = null;
		}
		return contact;
	}
	
	/**
	 * Same lookup as findContactByPhoneId but keyed by a phone data id string.
	 */
	public ContactData findContactById(String phoneId) {
		Cursor c;
		String[] projection = getContactProjection();
		c = context.getContentResolver().query(
				android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				projection, Data._ID + "=:id",
				new String[] {phoneId}, null);
		
		ContactData ret = null;
		if (c.moveToFirst()) {
			ret = readContact(c);
		}
		c.close();
		return ret;
	}
	
	/**
	 * Builds a ContactData from the current row; the cursor must have been queried with
	 * getContactProjection's columns, and null is returned when it is not on a row.
	 */
	public ContactData readContact(Cursor c) {
		ContactData contact = null;
		if (c.getCount() == 0 || c.isBeforeFirst()
				|| c.isAfterLast()) {
			return null;
		}
		int indexId = c.getColumnIndex(Data._ID);
		int indexRawId = c.getColumnIndex(Data.RAW_CONTACT_ID);
		int indexSourceId = c.getColumnIndex("sourceid");
		int indexContactId = c.getColumnIndex(Data.CONTACT_ID);
		int indexAccountType = c.getColumnIndex("account_type");
		int indexAccountName = c.getColumnIndex("account_name");
		int indexName = c.getColumnIndex(Phone.DISPLAY_NAME);
		int indexNumber = c.getColumnIndex(Phone.NUMBER);
		int indexType = c.getColumnIndex(Phone.TYPE);
		int indexLabel = c.getColumnIndex(Phone.LABEL);
		int indexVersion = c.getColumnIndex(Data.DATA_VERSION);
		int indexDirty = c.getColumnIndex("dirty");

		contact = new ContactData();
		contact.setId(c.getString(indexId));
		contact.setRawId(c.getString(indexRawId));
		contact.setSourceId(c.getString(indexSourceId));
		contact.setContactId(c.getString(indexContactId));
		contact.setAccountType(c.getString(indexAccountType));
		contact.setAccountName(c.getString(indexAccountName));
		contact.setName(c.getString(indexName));
		contact.setNumber(c.getString(indexNumber));
		contact.setType(c.getInt(indexType));
		contact.setLabel(c.getString(indexLabel));
		contact.setDataVersion(c.getLong(indexVersion));
		// processBackup treats a non-zero dirty flag as unsynced local changes.
		contact.setDirty(c.getInt(indexDirty));

		// On API 14 and later a non-empty data set is appended to the account type, so for example
		// type "typeA" with data set "setB" becomes "typeA/setB"; account checks then see the pair
		// as one type.
		if (Build.VERSION.SDK_INT >= 14) {
			// SDK_INT >= 14
			String dataSet = c.getString(c.getColumnIndex(Data.DATA_SET));
			if (dataSet != null && !dataSet.equals("")) {
				contact.setAccountType(contact.getAccountType() + "/" + dataSet);
			}
		}
		return contact;
	}
	
	/**
	 * A limit of 0 means no limit.
	 */
	public List<ContactData> findContactsByNumber(PhoneNumber n) {
		return findContactsByNumberLimit(n, 0);
	}

	/**
	 * Recebe um número de telefone e retorna uma lista de {@link ContactData}
	 * com os contatos que possuem o mesmo. Caso não encontre tentará sem o DDD
	 * se possível. Se ambos tiverem DDD, devem ser do mesmo DDD.
	 */
	public List findContactsByNumberLimit(PhoneNumber phoneNumber, int limit) {
		// The phone-lookup filter URI is queried with the original number first. Each fallback
		// query, first with the original number and then with the local number, runs only when the
		// previous query throws, and an empty list is returned if all three throw. Each lookup row
		// is then resolved to phone rows sharing its lookup key and number. The limit is checked
		// only between lookup rows, so one lookup row that matches two phones can exceed it.
		Logger.debug(context, "Debugging phoneNumber: " + phoneNumber + " - " + phoneNumber.getOriginal() + " - " + phoneNumber.getNumber());
		Cursor cursor;
		Cursor c;

		String[] projection = new String[] { PhoneLookup.NUMBER, "lookup"};
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				phoneNumber.getOriginal());
		try {
			cursor = context.getContentResolver().query(uri, projection, null,
					null, null);
		} catch (Exception e) {
			Logger.debug(context, "Can't find raw number from uri: " + uri.toString() + " - " + e);
			
			try {
				cursor = context.getContentResolver().query(PhoneLookup.CONTENT_FILTER_URI, projection,
						"number=:number",
						new String[] { phoneNumber.getOriginal() }, null);
			} catch (Exception e2) {
				try {
					Logger.debug(context, "Can't find raw number: " + phoneNumber.getOriginal() + " - " + e2);
					
					cursor = context.getContentResolver().query(
							PhoneLookup.CONTENT_FILTER_URI, projection,
							"number=:number",
							new String[] { phoneNumber.getNumber() }, null);
				} catch (Exception e1) {
					Logger.debug(context, "Still can't find the number! " + phoneNumber.getNumber() + " - " + e1);
					return new ArrayList(0);
				}
			}
		}
		List contacts = new ArrayList();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String[] contactProjection = getContactProjection();

				while (!cursor.isAfterLast() && (limit == 0 || limit > contacts.size())) {
					int indexLookup = cursor
							.getColumnIndex("lookup");
					int indexNumber = cursor
							.getColumnIndex(PhoneLookup.NUMBER);

					String lookupKey = cursor.getString(indexLookup);
					String number = cursor.getString(indexNumber);

					c = context
							.getContentResolver()
							.query(Phone.CONTENT_URI,
									contactProjection,
									"lookup=:id and data1=:number",
									new String[] { lookupKey, number }, null);
					if (c != null) {
						if (c.moveToFirst()) {
							while (!c.isAfterLast()) {
								ContactData contact = readContact(c);
								PhoneNumber pn = new PhoneNumber(contact.getNumber());
								// Keeps a phone when either side has no area code or both area
								// codes are equal, and skips phones already in the list.
								if (!contacts.contains(contact) && 
										(phoneNumber.getAreaCode() == null || phoneNumber.getAreaCode().equals("") ||
										pn.getAreaCode() == null || pn.getAreaCode().equals("") ||
										phoneNumber.getAreaCode().equals(pn.getAreaCode()))) {
									contacts.add(contact);
								}
								c.moveToNext();
							}
						}
						c.close();
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		// procurar novamente sem o DDD
		if (contacts.size() == 0 && phoneNumber.getAreaCode() != null) {
			// The retry goes through findContactsByNumber, so it runs without the limit; for
			// example, a search with area code and local number that finds nothing is repeated
			// with the local part alone.
			contacts.addAll(findContactsByNumber(new PhoneNumber(phoneNumber.getNumber())));
		}
		
		return contacts;
	}

	/**
	 * The columns readContact reads; DATA_SET is requested only from API 14 on.
	 */
	public String[] getContactProjection() {
		if (Build.VERSION.SDK_INT >= 14) {
			return new String[] { Data.CONTACT_ID, Data._ID,
					"sourceid", Data.RAW_CONTACT_ID, Phone.NUMBER,
					Phone.TYPE, Phone.LABEL,
					Data.DATA_VERSION, "account_type",
					"account_name", Phone.DISPLAY_NAME, "dirty",
					Data.DATA_SET };
		}
		return new String[] { Data.CONTACT_ID, Data._ID,
				"sourceid", Data.RAW_CONTACT_ID, Phone.NUMBER,
				Phone.TYPE, Phone.LABEL, Data.DATA_VERSION,
				"account_type", "account_name",
				Phone.DISPLAY_NAME, "dirty"
				};
	}

	/**
	 * Distinct accounts whose type contains "SIM"; unlike getPhoneAccounts, null or empty names
	 * and types are not filtered out.
	 */
	public List getSimAccounts() {
		Cursor c;
		String[] projection = { "account_type", "account_name" };

		c = context.getContentResolver().query(
				android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, "account_type" + " like :type ",
				new String[] { "%SIM%" }, null);
	
		List accounts = new ArrayList();
		List contactAccounts = new ArrayList();
		if (c != null) {
			if (c.moveToFirst()) {
	
				while (!c.isAfterLast()) {
					String account = c.getString(c
							.getColumnIndex("account_name"));
					String account_type = c.getString(c
							.getColumnIndex("account_type"));
					if (!accounts.contains(account_type + account)) {
						accounts.add(account_type + account);
						contactAccounts.add(new Account(account, account_type));
					}
					c.moveToNext();
				}
			}
			c.close();
		}
		return contactAccounts;
	}
	
	/**
	 * True when any phone row belongs to this account type and name, whatever its data set.
	 */
	public boolean hasAccount(String accountType, String accountName) {
		return hasAccountInSet(accountType, accountName, null);
	}
	
	/**
	 * Below API 14 there is no DATA_SET column, so a data set is folded into the type as
	 * "type/set" and matched against account_type alone. Returns true as soon as one phone row
	 * matches; the cursor is closed on both paths.
	 */
	public boolean hasAccountInSet(String accountType, String accountName, String dataSet) {
		String[] projection = { "account_type", Data.DATA_SET };
		Cursor c;
		if (Build.VERSION.SDK_INT < 14) {
			projection = new String[] {"account_type"};
			if (dataSet != null) {
				accountType = accountType + "/" + dataSet;
				dataSet = null;
			}
		}
		if (dataSet == null) {
			c = context.getContentResolver().query(
					android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, "account_type" + "=:type and " + "account_name" + "=:name",
					new String[] { accountType, accountName }, null);
		} else {
			c = context.getContentResolver().query(
					android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, 
					"account_type" + "=:type and " + "account_name" + "=:name and " + Data.DATA_SET + "=:dataSet",
					new String[] { accountType, accountName, dataSet }, null);
		}
		if (c != null) {
			if (c.moveToFirst()) {
				c.close();
				return true;
			} else {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Three separate updates turn CHANGED_NUMBER, CHANGED_LABEL and CHANGED_BOTH into the matching
	 * PERMANENT status with version -1; each matches only one status, so no row is moved twice.
	 * updateBackup then copies the contact's current values into the original fields and sets
	 * UNCHANGED, so a later restore brings back the current values.
	 */
	public void makePermanent() {
		// número
		ContentValues values = new ContentValues();
		values.put("status",
				"PERMANENT_NUMBER");
		values.put("version", Long.valueOf(-1));
		context.getContentResolver().update(BackupContentProvider.CONTENT_URI,
				values, "status" + "=:status",
				new String[] { "CHANGED_NUMBER" });

		// label
		values = new ContentValues();
		values.put("status",
				"PERMANENT_LABEL");
		values.put("version", Long.valueOf(-1));
		context.getContentResolver().update(BackupContentProvider.CONTENT_URI,
				values, "status" + "=:status",
				new String[] { "CHANGED_LABEL" });

		// os dois
		values = new ContentValues();
		values.put("status",
				"PERMANENT_BOTH");
		values.put("version", Long.valueOf(-1));
		context.getContentResolver().update(BackupContentProvider.CONTENT_URI,
				values, "status" + "=:status",
				new String[] { "CHANGED_BOTH" });
		
		SyncManager.cancelSync();
		SyncManager.scheduleSync(context, 5, "contactManager-makePermanent");
	}
	
	/**
	 * Reconciles one backup with its contact, changing both in memory, and queues a contact update
	 * when the number or label is rewritten. With doFlush, it reloads the contact by phone id,
	 * then writes this backup and all pending operations at once. Without it, the caller must
	 * flush. Returns false only when the contact is null, or when the status is already
	 * KEEP_ORIGINAL without doFlush.
	 */
	public synchronized boolean updateBackup(BackupEntry backup, ContactData contact, boolean doFlush, boolean updateNumber, boolean updateLabel, AccountManagerHelper helper) {
		boolean added = false;
		boolean bUpdateNumber = false;
		boolean bUpdateLabel = false;
		if (doFlush) {
			contact = findContactByPhoneId(backup);
		} else if (helper != null) {
			// The non-short-circuit & runs both helper checks; a flag stays true only if it was
			// requested and the helper reports the record as synced.
			updateNumber = updateNumber & helper.isRecordSynced(contact);
			updateLabel = updateLabel & helper.isRecordPlusSynced(contact);
		}
		if (contact != null) {
			if (updateLabel) {
				// se só atualiza os números do celular
				JSONObject json = NumberFormatter.loadSettingsJson(context);
				try {
					// With label_cell_phones_only set, labels are not touched for numbers that are
					// not mobile; if reading the setting throws, the error is logged and labels
					// stay enabled.
					if (json.getBoolean("label_cell_phones_only")) {
						PhoneNumber pn = new PhoneNumber(contact.getNumber());
						if (!pn.isMobile()) {
							updateLabel = false;
						}
					}
				} catch (Exception e) {
					Logger.error(context, e);
				}
			}
			
			// A PERMANENT status means the current contact values become the new originals; the
			// status becomes UNCHANGED and the row is then reevaluated in the block below.
			if (backup.getStatus().equals("PERMANENT_NUMBER") ||
					backup.getStatus().equals("PERMANENT_BOTH")) {
				backup.setOriginal(contact.getNumber());
			}
			if (backup.getStatus().equals("PERMANENT_LABEL") ||
					backup.getStatus().equals("PERMANENT_BOTH")) {
				backup.setOriginalType(Integer.valueOf(contact.getType()));
				backup.setOriginalLabel(contact.getLabel());
			}

			if (backup.getStatus().startsWith("PERMANENT")) {
				backup.setStatus("UNCHANGED");
				added = true;
			}
			// Restores the saved original number, type and label onto the contact and queues that
			// write; KEEP_ORIGINAL then skips every later rewrite for this row.
			if (backup.getStatus().equals("WILL_KEEP_ORIGINAL")) {
				backup.setStatus("KEEP_ORIGINAL");
				contact.setType(backup.getOriginalType());
				contact.setLabel(backup.getOriginalLabel());
				contact.setNumber(backup.getOriginal());
				added = true;
				addContactOperation(contact);
				bUpdateNumber = true;
				bUpdateLabel = true;
			} else {
				// With doFlush, any other status is reset to NONE so the status is recomputed from
				// scratch below.
				if (doFlush) {
					backup.setStatus("NONE");
				}
			}

			if (!backup.getStatus().equals("KEEP_ORIGINAL")) {
				// The replaced fields hold what the app last wrote to the contact; a replaced type
				// of -1 means nothing has been recorded yet.
				if (backup.getReplacedNumber() == null)
					backup.setReplacedNumber(contact.getNumber());
				// salvar novo número e label do contato
				if (backup.getReplacedType() == -1) {
					backup.setReplacedType(Integer.valueOf(contact.getType()));
					backup.setReplacedLabel(contact.getLabel());
				}
				
				// número foi alterado pelo usuário
				if (!backup.getReplacedNumber().equals(contact.getNumber())) {
					// o número original é o novo
					backup.setOriginal(contact.getNumber());
				}
				// label foi alterada pelo usuário
				PhoneLabel currentLabel = new PhoneLabel(contact.getType(), contact.getLabel());
				PhoneLabel replacedLabel = new PhoneLabel(backup.getReplacedType(), backup.getReplacedLabel());
				if (!currentLabel.equals(replacedLabel)) {
					// o rótulo original é o novo
					backup.setOriginalType(Integer.valueOf(contact.getType()));
					backup.setOriginalLabel(contact.getLabel());
				}
				
				// sem número original: usar o atual do contato
				if (backup.getOriginal() == null) {
					backup.setOriginal(contact.getNumber());
				}
				// sem rótulo original: usar o atual do contato
				if (backup.getOriginalType() == 0 && backup.getOriginalLabel() == null) {
					backup.setOriginalType(Integer.valueOf(contact.getType()));
					backup.setOriginalLabel(contact.getLabel());
				}

				boolean changedNumber = false;
				boolean changedLabel = false;
				boolean errorNumber = false;
				boolean errorLabel = false;
				
				if (updateNumber) {
					// A null formatting result marks a number error. A different result rewrites
					// the contact and the replaced number. changedNumber then compares the
					// original with the possibly rewritten number, so original "12345" formatted
					// to "1-2345" yields a number change.
					String formattedNumber = NumberFormatter.formatNumberText(context, contact.getNumber());
					if (formattedNumber == null) {
						errorNumber = true;
					} else {
						if (!contact.getNumber().equals(formattedNumber)) {
							if (backup.getStatus().equals("CHANGED")) {
								backup.setStatus("UNCHANGED");
							}
							backup.setReplacedNumber(formattedNumber);
							contact.setNumber(formattedNumber);
							bUpdateNumber = true;
						}
					}
					
					changedNumber = !backup.getOriginal().equals(contact.getNumber());
				} else {
					// manter o original já que não é para alterá-lo
					if (backup.getStatus().equals("CHANGED_BOTH") ||
							backup.getStatus().equals("CHANGED_NUMBER")) {
						changedNumber = true;
					} else {
						backup.setReplacedNumber(contact.getNumber());
					}
				}
			
				if (updateLabel) {
					// The operator lookup for the number feeds both the decision to build a label
					// and the operator passed to buildLabel.
					ContactIndexer indexer = ContactIndexer.getInstance(context); 
					ContactInfo ci = indexer.findLookup(contact.getNumber());
					PhoneLabel newLabel = null;
					// With the operator name in the label and no settled operator lookup, no label is built.
					if ((ci == null || ci.getStatus() == null || ci.getStatus().equals("ERROR") || ci.getStatus().equals("PENDING")) &&
							NumberFormatter.isOperatorNameInLabel(context)) {
						newLabel = null;
					} else {
						newLabel = NumberFormatter.buildLabel(context, contact.getNumber(), backup.getOriginalType(), backup.getOriginalLabel(), ci == null ? null : ci.getOperator());
					}
					// A missing label counts as an error only when the status is not already
					// CHANGED* and the lookup is absent or has a status other than PENDING. For
					// example, no lookup with the operator name in labels gives ERROR_LABEL for a
					// NONE row, while a PENDING lookup leaves the label unchanged for a later
					// pass.
					if (newLabel == null && !backup.getStatus().startsWith("CHANGED")  && (ci == null || ci.getStatus() != null && !ci.getStatus().equals("PENDING"))) {
						errorLabel = true;
					} else if (newLabel == null || newLabel.equals(currentLabel)) {
						// não tem nada de novo.
					} else {
						backup.setReplacedType(Integer.valueOf(newLabel.getType()));
						backup.setReplacedLabel(newLabel.getLabel());
							
						contact.setType(newLabel.getType());
						contact.setLabel(newLabel.getLabel());
						bUpdateLabel = true;
					}
					// A label change is measured against the original type and label, not against
					// the previous rewrite.
					changedLabel = !(new PhoneLabel(contact.getType(), contact.getLabel())).equals(new PhoneLabel(backup.getOriginalType(), backup.getOriginalLabel()));
				} else {
					if (backup.getStatus().equals("CHANGED_BOTH") ||
							backup.getStatus().equals("CHANGED_LABEL")) {
						changedLabel = true;
					}
				}
				
				// Errors take precedence over changes. For example, errorLabel together with
				// changedNumber yields ERROR_LABEL, and the number change is not reflected in the
				// status.
				if (errorNumber && errorLabel) {
					backup.setStatus("ERROR_BOTH");
					added = true;
				} else if (errorNumber) {
					backup.setStatus("ERROR_NUMBER");
					added = true;
				} else if (errorLabel) {
					backup.setStatus("ERROR_LABEL");
					added = true;
				} else if (changedNumber && changedLabel) {
					backup.setStatus("CHANGED_BOTH");
					added = true;
				} else if (changedNumber) {
					backup.setStatus("CHANGED_NUMBER");
					added = true;
				} else if (changedLabel) {
					backup.setStatus("CHANGED_LABEL");
					added = true;
				} else {
					backup.setStatus("UNCHANGED");
					added = true;
				}
				
				// salvar dados atuais
				if (backup.getStatus().equals("UNCHANGED")
						|| backup.getStatus().startsWith("ERROR")) {
					backup.setReplacedLabel(contact.getLabel());
					backup.setReplacedNumber(contact.getNumber());
					backup.setReplacedType(Integer.valueOf(contact.getType()));
					added = true;
				}
			}
		}
		// The contact is queued only when its number or label was actually rewritten here; a null
		// contact never sets these flags.
		if (bUpdateNumber || bUpdateLabel) {
			addContactOperation(contact);
		}
		// Flushing here also writes operations queued earlier by other callers.
		if (doFlush) {
			addBackupOperation(backup);
			flushOperations();
		}
		return added;
	}
	
	/**
	 * Takes the number and label switches from backupHelper, creating it on first use, and passes
	 * them to the full overload.
	 */
	public synchronized boolean updateBackup(BackupEntry backup, ContactData contact, boolean doFlush, AccountManagerHelper helper) {
		if (backupHelper == null) {
			backupHelper = new AccountManagerHelper(context);
		}
		return updateBackup(backup, contact, doFlush, backupHelper.isNumbersEnabled(), backupHelper.isLabelsEnabled(), helper);
	}
	
	/**
	 * Marks the backup DELETED when its account is disabled, when its number is special or
	 * foreign, or when both features are off and the row is KEEP_ORIGINAL, ERROR* or UNCHANGED.
	 * Otherwise it reevaluates the backup when the versions differ. Returns false only when
	 * reevaluation was deferred, which processContactChanges reports as pending work.
	 */
	private boolean processBackup(BackupEntry b, ContactData c, AccountManagerHelper helper) {
		boolean added = true;
		boolean processed = false;
		boolean updateLabel = backupHelper.isLabelsEnabled();
		boolean updateNumber = backupHelper.isNumbersEnabled();
		// verificar se o contato ainda existe e se não foi atualizado
		// depois do último backup e vice versa
		if (c != null) {
			// verificar se a conta está desabilitada
			PhoneNumber pn = new PhoneNumber(c.getNumber());
			if (!this.backupHelper.isAccountEnabled(c.getAccountType()) || pn.isSpecial() || pn.isForeign() ||
					(!updateNumber && !updateLabel && (b.getStatus().equals("KEEP_ORIGINAL") ||
							(b.getStatus().startsWith("ERROR")) ||
							b.getStatus().equals("UNCHANGED")))) {
				// remover o backup
				b.setStatus("DELETED");
			}
		}

		if (c != null && b.getStatus() != null && !b.getStatus().equals("DELETED")) {
			// forçar reavaliação
			if ((updateLabel || updateNumber) &&
					((b.getStatus().startsWith("ERROR")) || b.getStatus().equals("NONE"))) {
				b.setVersion(-1);
			}
			// precisa mesmo mudar
			if (b != null && c.getDataVersion() != b.getVersion()) {
				// contato alterado em conta com sincronização ativa fica para depois
				if (c.getDirty() != 0
						&& SyncManager.isSyncEnabledFor(c.getAccountType(), c.getAccountName())) {
					b.setVersion(-1);
				} else {
					// o backup terá no máximo o tempo do contato
					b.setVersion(c.getDataVersion());
					Logger.debug(context, "Processing backup for: " + c.getPriority() + " - " + c);
					updateBackup(b, c, false, updateNumber, updateLabel, helper);
					processed = true;
				}
				// The backup is queued in both branches, so a deferred row's -1 version is also
				// saved.
				addBackupOperation(b);
				added = processed;
			}
		} else if (b.getId() != null || b.getStatus() == null || b.getStatus().equals("DELETED")){
			Logger.debug(context, "Deleting backup: " + b);
			context.getContentResolver().delete(BackupContentProvider.CONTENT_URI, "_id=:id", 
					new String[] {b.getId().toString()});
		}
		return added;
	}
	
	/**
	 * Main pass over backups and contacts, which stops early when sync is cancelled. Returns true
	 * when any backup was deferred. It also returns true when moving the backup cursor throws
	 * IllegalStateException; that path exits without flushing, so queued operations wait for the
	 * next flush.
	 */
	public synchronized boolean processContactChanges() {
		boolean added = true;
		boolean pending = false;
		
		Logger.info(context, "enter: processContactChanges");
		
		AppSettings settings = AppSettings.getInstance(context);
		// A new helper on each run makes processBackup and processContact use current account and
		// feature settings.
		backupHelper = new AccountManagerHelper(context);
		backupHelper.getOrphanAccounts(false);
		
		// A pending reset sets every backup's version to -1 so each row is reevaluated, then
		// clears and saves the flag.
		if (settings.isResetRequired()) {
			ContentValues values = new ContentValues();
			values.put("version", Long.valueOf(-1));
			context.getContentResolver().update(BackupContentProvider.CONTENT_URI,
					values, null, null);
			settings.setResetRequired(false);
			settings.save();
		}
		
		AccountManagerHelper helper = new AccountManagerHelper(context);
		Cursor cur;
		ContactData contact;

		NumberFormatter.clearCache();
		
		// Backups existentes
		cur = queryBackups();
		if (cur != null) {
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast() && !SyncManager.isSyncCancelled()) {
					BackupEntry backup = readBackup(cur);
					contact = findContactByPhoneId(backup);
					pending |= !processBackup(backup, contact, helper);
					Thread.yield();
					try {
						cur.moveToNext();
					} catch (IllegalStateException e) {
						cur.close();
						return true;
					}
				}
			}
			cur.close();
		}

		// números sem backup ainda serão cadastrados
		if (!SyncManager.isSyncCancelled() && (backupHelper.isLabelsEnabled() || backupHelper.isNumbersEnabled())) {
			// Backup de contatos existentes
			cur = queryContactPhones();
			if (cur != null) {
				if (cur.moveToFirst()) {
					while (!cur.isAfterLast() && !SyncManager.isSyncCancelled()) {
						contact = readContact(cur);
						BackupEntry b = findBackupByContact(contact);
						if (b == null) { // will be added if not found
							pending |= !processContact(contact, helper);
						}
	
						Thread.yield();
						cur.moveToNext();
					}
				}
				cur.close();
			}
		}
		// The result reports deferred work, not whether anything was added.
		added = pending;

		// Runs even after cancellation, so whatever was queued before the stop is still written.
		flushOperations();
		
		Logger.info(context, "exit: processContactChanges");
		return added;
	}
	
	/**
	 * Skips special, foreign and disabled-account numbers, as well as temporary numbers inserted
	 * by insertPhone, and returns true for them. Other numbers get a new backup whose original and
	 * replaced values both equal the current contact, with status NONE and version -1, which
	 * processBackup always reevaluates.
	 */
	private boolean processContact(ContactData contact, AccountManagerHelper helper) {
		PhoneNumber pn = new PhoneNumber(contact.getNumber());
			
		if (pn.isSpecial() || pn.isForeign() || !backupHelper.isAccountEnabled(contact.getAccountType())) {
			return true;
		} else {
			// números inseridos temporariamente pelo próprio aplicativo são ignorados
			List temps = QueueDao.getInstance(context).getEntriesByType(QueueEntryType.TEMPORARY_PHONES_URI);
			for (Iterator iter = temps.iterator(); iter.hasNext(); ) {
				QueueEntry current = (QueueEntry) iter.next();
				// Queue entries hold the inserted row's URI, which ends with "/" and the phone data id.
				if (current.getContent().endsWith("/" + contact.getId())) {
					return true;
				}
			}
			
			Logger.debug(context, "Processing number: " + contact.getNumber() + " for " + contact.getAccountType() + "/" + contact.getAccountName());

			BackupEntry backup = new BackupEntry();
			backup.setAccountType(contact.getAccountType());
			backup.setAccountName(contact.getAccountName());
			backup.setDisplayName(contact.getName());
			backup.setContactId(contact.getContactId());
			backup.setVersion(-1);
			backup.setPhoneId(contact.getId());
			backup.setSrcId(contact.getSourceId());
			backup.setOriginal(contact.getNumber());
			backup.setOriginalType(Integer.valueOf(contact.getType()));
			backup.setOriginalLabel(contact.getLabel());
			// dados substituídos
			backup.setReplacedNumber(contact.getNumber());
			backup.setReplacedType(Integer.valueOf(contact.getType()));
			backup.setReplacedLabel(contact.getLabel());
			backup.setStatus("NONE");
			return processBackup(backup, contact, helper);
		}
	}
	
	/**
	 * Drains queued NEW_OPERATORS entries, each a JSON object with a number. A true "error" clears
	 * the number's operator, while "operatorId", or "operator_id" with "date", sets it. Backups of
	 * contacts with that number then get version -1 so their labels are rebuilt on the next pass.
	 */
	public void updateNumberOperators() {
		QueueDao dao = QueueDao.getInstance(context);
		List operators = dao.getEntriesByType(QueueEntryType.NEW_OPERATORS);
		ContactIndexer indexer = ContactIndexer.getInstance(context);
		// atualizar todos os números de fone para formatar
		for (Iterator iterator = operators.iterator(); iterator.hasNext();) {
			QueueEntry operator = (QueueEntry) iterator.next();
			try {
				JSONObject json = new JSONObject(operator.getContent());
				Logger.debug(context, "NumberOperator to update: " + json);
				String originalNumber = json.getString("number");
				if (json.has("error") && json.getBoolean("error")) {
					indexer.updateOperator(originalNumber, null, null);
					Logger.debug(context, "Updated with error: " + json);
				} else {
					// An entry with a blank number is deleted without any update.
					if (originalNumber != null && !originalNumber.trim().equals("")) {
						if (json.has("operatorId")) {
							indexer.updateOperator(originalNumber, Long.valueOf(json.getLong("operatorId")), null);
							Logger.debug(context, "Updated without error: " + json);
						} else if (json.has("operator_id")) {
							String operatorId = json.getString("operator_id");
							Long date = json.getLong("date");
							Logger.debug(context, "Processing new operator for number: " + originalNumber + " - " + operatorId);
							indexer.updateOperator(originalNumber, Long.valueOf(operatorId), date);
						}

						List contacts = findContactsByNumber(new PhoneNumber(originalNumber));
						for (Iterator iter = contacts.iterator(); iter.hasNext();) {
							ContactData contact = (ContactData) iter.next();
							BackupEntry backup = findBackupByContact(contact);
							if (backup != null) {
								backup.setVersion(-1);
								addBackupOperation(backup);
							}
						}
					}
				}
				// An entry is deleted only after it parses; a JSONException skips the delete and
				// leaves the entry queued.
				dao.deleteById(operator.getId());
			} catch (JSONException e) {
				Logger.error(context, e);
			}
			// Cancellation stops the loop, and the flush below still writes the backups queued so
			// far.
			if (SyncManager.isSyncCancelled()) {
				break;
			} else {
				Thread.yield();	
			}
		}
		flushOperations();
	}
	
	/**
	 * Deletes each temporary phone row inserted by insertPhone; its queue entry is removed only
	 * when the delete reports rows, so a failed delete is retried on the next call.
	 */
	public void removeInsertedContacts() {
		QueueDao dao = QueueDao.getInstance(context);
		List temporaries = dao.getEntriesByType(QueueEntryType.TEMPORARY_PHONES_URI);
		for (Iterator iter = temporaries.iterator(); iter.hasNext();) {
			QueueEntry toDelete = (QueueEntry) iter.next();
			Uri uri = Uri.parse(toDelete.getContent());
			Logger.info(context, "Removendo contato inserido: " + uri);
			if (context.getContentResolver().delete(uri, null, null) > 0) {
				dao.deleteById(toDelete.getId());
			}
		}
	}
	
	/**
	 * Sets version -1 on backups whose normalized original number starts with prefix, or on every
	 * backup with an original number when prefix is null. Returns false when the cursor fails
	 * mid-walk, without flushing, and true otherwise, including after cancellation.
	 */
	public boolean resetContactsWithPrefix(String prefix) {
		Cursor cur;
		BackupEntry backup;

		// Backups existentes
		cur = queryBackups();
		Logger.info(context, "Reset em contatos com prefixo: " + prefix);
		if (cur != null) {
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast() && !SyncManager.isSyncCancelled()) {
					backup = readBackup(cur);
					if (backup.getOriginal() != null) {
						String number = NumberFormatter.normalizeNumber(context, backup.getOriginal());
						if (prefix == null || (number != null && number.startsWith(prefix))) {
							backup.setVersion(-1);
							addBackupOperation(backup);
						}
					}
					Thread.yield();
					try {
						cur.moveToNext();
					} catch (IllegalStateException e) {
						cur.close();
						return false;
					}
				}
			}
			cur.close();
		}
		
		flushOperations();

		return true;
	}
	
	/**
	 * Writes one backup immediately instead of batching. An insert re-reads the new row so the
	 * returned entry carries its _id, and an update selects the row by _id.
	 */
	public BackupEntry saveBackup(BackupEntry b) {
		ContentValues cv = new ContentValues();
		cv.put("original_number", b.getOriginal());
		cv.put("original_type", b.getOriginalType());
		cv.put("original_label", b.getOriginalLabel());
		cv.put("replaced_number", b.getReplacedNumber());
		cv.put("replaced_type", b.getReplacedType());
		cv.put("replaced_label", b.getReplacedLabel());
		cv.put("status", b.getStatus());
		cv.put("account_type", b.getAccountType());
		cv.put("account_name", b.getAccountName());
		cv.put("contact_name", b.getDisplayName());
		cv.put("contact_id", b.getContactId());
		cv.put("phone_id", b.getPhoneId());
		cv.put("source_id", b.getSrcId());
		cv.put("version", b.getVersion());
		if (b.getId() == null) {
			Uri uri = context.getContentResolver().insert(
					BackupContentProvider.CONTENT_URI, cv);

			Cursor cursor = context.getContentResolver().query(
					uri, null, null, null, null);
			if (cursor.moveToFirst()) {
				b = readBackup(cursor);
			}
			cursor.close();
		} else {
			context.getContentResolver().update(
					BackupContentProvider.CONTENT_URI,
					cv,
					"_id=:id",
					new String[] { b.getId().toString() });
		}
        // Tells the Android backup service that app data changed, so a backup pass gets scheduled.
        BackupManager.dataChanged(context.getPackageName());
       
		return b;
	}
}
