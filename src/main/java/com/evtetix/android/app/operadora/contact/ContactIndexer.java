/*
 * Keeps a lookup queue of normalized phone numbers, with statuses and timestamps, in
 * NumberContentProvider's number table, and writes operator changes to its history table.
 * queuePendingNumbers adds a PENDING row for each contact number that has no row yet, and
 * queryPendingLookups picks the rows due for a lookup. updateOperator stores each lookup result.
 * When an operator differs from the one already known, it writes one history row per contact that
 * holds the number and posts a notification. findLookup and findContact read a number's row back
 * into a ContactInfo.
 */
package com.evtetix.android.app.operadora.contact;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.data.ContactRecord;
import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.ui.activities.ContactsHistoryActivity;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * This class takes care of the registry of the numbers that should be checked by
 * the provider.
 */
public class ContactIndexer
{
    /**
     * Created lazily by getInstance; later calls return the first instance and ignore the context
     * they pass.
     */
    private static ContactIndexer instance;
    private final Context context;

    public static ContactIndexer getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ContactIndexer(context);
        }
        return instance;
    }
    
    private ContactIndexer(Context context)
    {
        this.context = context;
    }
    
    /**
     * Recovers all contacts numbers and puts the ones not yet known in a
     * 'lookup queue'.
     */
    public void queuePendingNumbers()
    {
        // Reads each contact phone row; a cancelled sync stops the loop, leaving the rest to a
        // later pass.
        ContactManager contactManager = ContactManager.getInstance(context);
        Cursor contacts = contactManager.queryContactPhones();
        if (contacts != null)
        {
            if (contacts.moveToFirst())
            {
                while (!contacts.isAfterLast() && !SyncManager.isSyncCancelled())
                {
                    ContactData contact = contactManager.readContact(contacts);

                    // Numbers that normalize to null are skipped. The normalized form is the row
                    // key, so one number shared by several contacts gives a single row.
                    String phoneNumber = NumberFormatter.normalizeNumber(context, contact.getNumber()); 
                    if (phoneNumber != null)
                    {
                        Cursor number_query = context.getContentResolver().query(NumberContentProvider.NUMBER_URI,
                                null, "_id=:number",
                                new String [] {phoneNumber},
                                null);
                        // Only unknown numbers are inserted, so the status and dates of existing
                        // rows are left as they are.
                        if (number_query.getCount() == 0)
                        {
                            ContentValues values = new ContentValues();
                            values.put("_id", phoneNumber);
                            values.put("status", "PENDING");
                            // A new row gets the same time as its request and change date;
                            // queryPendingLookups orders by the change date.
                            values.put("request_date", System.currentTimeMillis());
                            values.put("last_change_date", System.currentTimeMillis());
                            context.getContentResolver().insert(NumberContentProvider.NUMBER_URI, values);
                            Logger.debug(context, "New number for lookup: " + phoneNumber);
                        }
                        number_query.close();
                    }
                    contacts.moveToNext();
                    // Yields after each contact so a long walk gives other threads a chance to
                    // run.
                    Thread.yield();
                }
            }
            contacts.close();
        }
    }

    /**
     * Deletes all change history.
     */
    public void clearHistory()
    {
        // Removes every history row with no selection.
        context.getContentResolver().delete(NumberContentProvider.HISTORY_URI, null, null);
    }

    /**
     * Clears all carrier lookups.
     */
    public void clearLookups()
    {
        // Removes every number row, so the next queuePendingNumbers queues all contact numbers
        // again.
        context.getContentResolver().delete(NumberContentProvider.NUMBER_URI, null, null);
    }
    
    /**
     * Queries the change history from the ContentProvider.
     * 
     * @return The Cursor containing all history entries.
     */
    public Cursor queryHistory()
    {
        // Newest change first.
        return context.getContentResolver().query(NumberContentProvider.HISTORY_URI, null, null, null, "change_date desc");
    }

    /**
     * Reads fields of a record from a change history cursor.
     * @param entry A cursor with a change history entry.
     * @return The content data of the entry.
     */
    public ContactRecord readHistoryEntry(Cursor entry)
    {
        // The cursor must already be on a row; column indexes are looked up again on each call.
        int idIdx = entry.getColumnIndex("_id");
        int dateIdx = entry.getColumnIndex("change_date");
        int newIdIdx = entry.getColumnIndex("new_operator_id");
        int oldIdIdx = entry.getColumnIndex("old_operator_id");
        int numberIdx = entry.getColumnIndex("number");
        int statusIdx = entry.getColumnIndex("status");
        int contactIdx = entry.getColumnIndex("contact_id");
        int phoneIdx = entry.getColumnIndex("phone_id");
        int sourceIdx = entry.getColumnIndex("source_id");
        int accountTypeIdx = entry.getColumnIndex("account_type");
        int accountNameIdx = entry.getColumnIndex("account_name");

        ContactRecord record = new ContactRecord();
        record.setId(entry.getLong(idIdx));
        record.setChangeDate(entry.getLong(dateIdx));
        record.setNewOperatorId(entry.getLong(newIdIdx));
        record.setOldOperatorId(entry.getLong(oldIdIdx));
        record.setNumber(entry.getString(numberIdx));
        record.setStatus(entry.getString(statusIdx));
        record.setContactId(entry.getString(contactIdx));
        record.setPhoneId(entry.getString(phoneIdx));
        record.setSourceId(entry.getString(sourceIdx));
        record.setAccountType(entry.getString(accountTypeIdx));
        record.setAccountName(entry.getString(accountNameIdx));

        return record;
    }

    /**
     * Retrieves the pending look ups from the enqueued numbers.
     */
    public Cursor queryPendingLookups()
    {
        // PENDING and REQUESTED rows are always due. ERROR rows are due once their last change is
        // over a day old, so a failure 25 hours ago is picked and one 23 hours ago is not.
        // ERROR_PERMANENT rows wait 30 days (2592000000 ms = 30 × 86400000). Both cutoffs are
        // computed at call time, and rows come oldest change first.
        return context.getContentResolver().query(
                NumberContentProvider.NUMBER_URI,
                new String [] { "_id", "request_date", "status", "last_change_date" },
                "status=:status or status=:status2 or " +
                "(status=:status3 and last_change_date<:errorChangeWaitTime) or " + 
                "(status=:status4 and last_change_date<:nonexistentChangeWaitTime)",
                new String [] {
                    "PENDING", 
                    "REQUESTED", 
                    "ERROR",
                    Long.toString(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS),
                    "ERROR_PERMANENT",
                    Long.toString(System.currentTimeMillis() - 2592000000L) // 30 days
                },
                "last_change_date");
    }

    /**
     * The lookup of the number, holding the first contact with that number, if any.
     */
    public ContactInfo findContact(String phoneNumber)
    {
        // Null only when findLookup returns null; otherwise the first contact found with that
        // number is attached, if there is one.
        ContactInfo lookup = findLookup(phoneNumber);
        if (lookup != null)
        {
            List<ContactData> contacts = ContactManager.getInstance(context).findContactsByNumberLimit(new PhoneNumber(phoneNumber), 1);
            if (contacts.size() > 0)
            {
                lookup.contact = contacts.get(0);
            }
        }
        return lookup;
    }

    /**
     * Returns null only for a null number or one that does not normalize. A number with no row
     * still yields a ContactInfo with null status, null operator and zero dates.
     */
    public ContactInfo findLookup(String phoneNumber)
    {
        ContactInfo lookup = null;
        if (phoneNumber != null)
        {
            String normalizedNumber = NumberFormatter.normalizeNumber(context, phoneNumber);

            if(normalizedNumber != null)
            {
                Cursor number_query = context.getContentResolver().query(NumberContentProvider.NUMBER_URI,
                        new String[] { "operator_id", "status", 
                        "last_change_date" ,
                        "request_date"}, "_id=:number",
                        new String[] { normalizedNumber }, null);
    
                Long operatorId = null;
                Long lastChangeDate = 0l;
                String status = null;
                Long requestDate = 0l;
                OperatorRecord carrier = null;
                if (number_query.moveToFirst())
                {
                    status = number_query.getString(number_query.getColumnIndex("status"));
                    operatorId = number_query.getLong(number_query.getColumnIndex("operator_id"));
                    lastChangeDate = number_query.getLong(number_query.getColumnIndex("last_change_date"));
                    requestDate = number_query.getLong(number_query.getColumnIndex("request_date"));
    
                    //operatorId is '0' when there is no operator
                    if (operatorId != null && operatorId != 0l)
                    {
                        CarrierRepository carrierRepository = CarrierRepository.getInstance(context);
    
                        // The carrier stays null when the repository has no operator with that id.
                        carrier = carrierRepository.getOperator(Long.toString(operatorId));
                    }
                }
    
                number_query.close();
    
                // The info keeps the number as passed in, not its normalized form.
                lookup = new ContactInfo(this, phoneNumber, carrier, status, requestDate, lastChangeDate);
            }
        }
        return lookup;
    }
    
    /**
     * Sends notification to Android notification bar when an operator
     * change is detected. The user is allowed to configure this feature.
     */
    private void notifyOperatorChange(final ContactData data, final String operator)
    {
        // Nothing is shown unless notifications are enabled and the operator id resolves to a
        // record.
        AppSettings settings = AppSettings.getInstance(context);
        CarrierRepository cr = CarrierRepository.getInstance(context);
        OperatorRecord op = cr.getOperator(operator);

        if (settings.isNotificationsEnabled() && op != null)
        {
            // Title and body hold the same text.
            String notifTitle = data.getName()+" mudou para a operadora "+op.getName();
            String notifBody = data.getName()+" mudou para a operadora "+op.getName();
    
            Intent intent = new Intent(context, ContactsHistoryActivity.class);
            intent.putExtra("EXTRA_ORIGIN", "NOTIFICATION");
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
            
            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.icon_notification);
            mBuilder.setContentTitle(notifTitle);
            mBuilder.setContentText(notifBody);
            mBuilder.setContentIntent(pIntent);
            mBuilder.setAutoCancel(true);
            Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(data.getContactId()));
            Uri photoUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            // A photo that fails to open or decode is ignored, and the notification is shown
            // without a large icon.
            if (photoUri != null)
            {
                try
                {
                    InputStream input = context.getContentResolver().openInputStream(photoUri);
                    if (input != null)
                    {
                        Bitmap bitmap = BitmapFactory.decodeStream(input);
                        mBuilder.setLargeIcon(bitmap);
                        input.close();
                    }
                }
                catch (Exception e) { }
            }
            
            NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 2 makes each notification replace the previous one, so when several
            // contacts share the number only the last one stays visible.
            mNotificationManager.notify(2, mBuilder.build());
        }
    }
    
    /**
     * Stores the lookup result of a number and records a history entry for
     * every contact of that number when its operator changed.
     */
    public void updateOperator(String _number, Long operator, Long changeDate)
    {
    	// Null numbers and numbers whose text starts with "null" are ignored.
    	if(_number != null && !_number.startsWith("null"))
    	{
	    	// The old row is read before it is updated, so its previous status, request date and
	    	// operator are still available below.
	    	ContactInfo lookup = findLookup(_number);
	
	        Logger.debug(context, "Number to update operator: " + _number + " operator: " +operator);
	        ContentValues values = new ContentValues();
	        // Every outcome refreshes last_change_date, which restarts the retry waits used in
	        // queryPendingLookups.
	        values.put("last_change_date", System.currentTimeMillis());
	
	        //A repeated error within 10 days of the request becomes permanent
	        if (operator == null || operator == 0)
	        {
	            // A second failure within ten days of the request becomes permanent. For example,
	            // a request 3 days ago with status ERROR gives ERROR_PERMANENT, while one 12 days
	            // ago gives ERROR again. 10*24*3600*1000 is 864000000 ms, which fits in an int.
	            if (lookup != null && lookup.getStatus() != null && lookup.getStatus().equals("ERROR") &&
	                    (lookup.getRequestDate() > 0l) && ((System.currentTimeMillis() - lookup.getRequestDate()) < (10*24*3600*1000) )) // 10 days
	            {
	                values.put("status", "ERROR_PERMANENT");
	                Logger.debug(context, "Will update with permanent error "+_number);
	            }
	            else
	            {
	                values.put("status", "ERROR");
	                Logger.debug(context, "Will update with error "+_number);
	            }
	         }
	         else
	         {
	             // A successful lookup fills in request_date only when the row had none.
	             if (lookup != null && lookup.getRequestDate() == 0)
	             {
	                 values.put("request_date", System.currentTimeMillis());
	             }
	 
	             values.put("status", "UPDATED");
	             values.put("operator_id", operator);
	             Logger.debug(context, "Will update without error "+_number);
	         }
	        
	        // Only an update is done here; no row is inserted for the number.
	        context.getContentResolver().update(NumberContentProvider.NUMBER_URI, values,
	                "_id=:number", new String[] {_number});
	
	        Logger.debug(context, "Saving number operator: "+_number +" - "+operator+" - "+values.getAsLong("last_change_date"));
	
	        // No history is written when the number had no known operator before, so a first
	        // lookup never notifies, nor when this lookup failed (operator 0).
	        if (operator != null && operator != 0 && lookup != null && lookup.getOperator() != null)
	        {
	            Logger.debug(context, "creating history - new: "+operator+" old: "+lookup.getOperator().getId());
	            // History is written only when the operator id actually changed; the same operator
	            // again changes nothing beyond the row update.
	            if (operator.longValue() != lookup.getOperator().getId())
	            {
	                ContactManager contactManager = ContactManager.getInstance(context);
	                // One history row and one notification are produced per contact holding the
	                // number, all with the caller's changeDate.
	                List<ContactData> contacts = contactManager.findContactsByNumber(new PhoneNumber(_number));
	                Iterator<ContactData> it = contacts.iterator();
	                 
	                while(it.hasNext())
	                {
	                    ContactData data = it.next();
	                    ContentValues hValues = new ContentValues();
	                    hValues.put("change_date", changeDate);
	                    hValues.put("new_operator_id", operator);
	                    hValues.put("old_operator_id", Long.valueOf(lookup.getOperator().getId()));
	                    hValues.put("number", _number);
	                    hValues.put("status", "UPDATED");
	                    hValues.put("contact_id", data.getContactId());
	                    hValues.put("phone_id", data.getId());
	                    hValues.put("source_id", data.getSourceId());
	                    hValues.put("account_type", data.getAccountType());
	                    hValues.put("account_name", data.getAccountName());
	                    context.getContentResolver().insert(NumberContentProvider.HISTORY_URI, hValues);
	                    
	                    Logger.debug(context, "Inserting history: "+data+" from: "+lookup.getOperator().getId()+" to: "+operator);
	                    
	                    notifyOperatorChange(data, operator.toString());
	                }
	            }
	        }
    	}
    }
}
