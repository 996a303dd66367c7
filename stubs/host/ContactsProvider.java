/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, ContactsContract).
 * Plain SQLite: raw contacts (each one its own contact) and their data rows, served through the URIs
 * and columns the app uses: Phone.CONTENT_URI(/<id>) queries, Data.CONTENT_URI(/<id>) inserts, updates,
 * deletes and applyBatch, RawContacts.CONTENT_URI inserts, Contacts.CONTENT_URI/<id>(/photo) queries
 * and PhoneLookup.CONTENT_FILTER_URI/<number>. A StructuredName row gives the display_name.
 * As on a phone, a data write bumps data_version, marks the raw contact dirty (unless the caller is
 * a sync adapter) and notifies Contacts.CONTENT_URI.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

	private static final int PHONES = 1;
	private static final int DATA = 2;
	private static final int DATA_ID = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int CONTACT_ID = 6;
	private static final int PHONE_LOOKUP = 7;
	private static final int PHONE_ID = 8;
	private static final int CONTACT_PHOTO = 9;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		matcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table raw_contacts (_id integer primary key autoincrement, account_name text, account_type text, "
						+ "data_set text, sourceid text, dirty integer default 0, display_name text)");
				// Only data1 to data3 exist, unlike the platform's data1 to data15 and other
				// columns. An insert with any other key fails inside db.insert, which returns -1,
				// so the returned URI ends in /-1.
				db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, mimetype text, "
						+ "data1 text, data2 text, data3 text, data_version integer default 0)");
				db.execSQL("create view view_data as select data.*, raw_contacts._id as contact_id, account_name, account_type, "
						+ "data_set, sourceid, dirty, display_name, '0r' || raw_contacts._id as lookup "
						+ "from data join raw_contacts on raw_contact_id = raw_contacts._id");
				db.execSQL("create view view_contacts as select _id, display_name, '0r' || _id as lookup from raw_contacts");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		switch (matcher.match(uri)) {
		case PHONES:
			builder.setTables("view_data");
			builder.appendWhere("mimetype='" + Phone.CONTENT_ITEM_TYPE + "'");
			break;
		case PHONE_ID:
			builder.setTables("view_data");
			builder.appendWhere("mimetype='" + Phone.CONTENT_ITEM_TYPE + "' and _id=" + ContentUris.parseId(uri));
			break;
		case CONTACT_PHOTO:
			builder.setTables("view_data");
			builder.appendWhere("mimetype='" + Photo.CONTENT_ITEM_TYPE + "' and contact_id=" + uri.getPathSegments().get(1));
			break;
		case CONTACT_ID:
			builder.setTables("view_contacts");
			builder.appendWhere("_id=" + ContentUris.parseId(uri));
			break;
		case PHONE_LOOKUP:
			return lookup(uri.getLastPathSegment(), projection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/** Phone rows whose number matches as for caller id (PhoneNumberUtils.compare), columns number and lookup. */
	private Cursor lookup(String number, String[] projection) {
		Cursor phones = helper.getReadableDatabase().rawQuery("select data1 as number, lookup from view_data where mimetype=?",
				new String[] { Phone.CONTENT_ITEM_TYPE });
		MatrixCursor result = new MatrixCursor(projection);
		while (phones.moveToNext()) {
			if (PhoneNumberUtils.compare(number, phones.getString(0))) {
				MatrixCursor.RowBuilder row = result.newRow();
				for (String column : result.getColumnNames()) {
					// Only columns of the inner query (number, lookup) can be read. A projection
					// asking for _id or display_name, which the platform's PhoneLookup serves,
					// throws IllegalArgumentException from getColumnIndexOrThrow.
					row.add(phones.getString(phones.getColumnIndexOrThrow(column)));
				}
			}
		}
		phones.close();
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			// The new raw contact keeps dirty 0 even when the caller is not a sync adapter,
			// whereas the platform marks such an insert dirty.
			id = db.insert("raw_contacts", null, values);
			break;
		case DATA:
			id = db.insert("data", null, values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				db.execSQL("update raw_contacts set display_name=? where _id=?",
						new Object[] { values.getAsString(StructuredName.DISPLAY_NAME), values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) });
			}
			markDirty(uri, db, "_id=" + id, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = where(uri, selection);
		markDirty(uri, db, where, selectionArgs);
		db.execSQL("update data set data_version = data_version + 1 where " + where, args(selectionArgs));
		// display_name is set only when a StructuredName row is inserted. Updating or deleting
		// that row leaves it unchanged, while the platform recomputes the display name.
		int count = db.update("data", values, where, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = where(uri, selection);
		markDirty(uri, db, where, selectionArgs);
		int count = db.delete("data", where, selectionArgs);
		notifyChange();
		return count;
	}

	/** Runs the whole batch in one transaction, as the phone's provider does. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The data rows a write on data or data/<id> touches. */
	private static String where(Uri uri, String selection) {
		switch (matcher.match(uri)) {
		case DATA:
			return selection == null ? "1" : selection;
		case DATA_ID:
			String byId = "_id=" + ContentUris.parseId(uri);
			return selection == null ? byId : byId + " and (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static Object[] args(String[] selectionArgs) {
		return selectionArgs == null ? new Object[0] : selectionArgs;
	}

	private static void markDirty(Uri uri, SQLiteDatabase db, String where, String[] selectionArgs) {
		if (!uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
			db.execSQL("update raw_contacts set dirty=1 where _id in (select raw_contact_id from data where " + where + ")", args(selectionArgs));
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
