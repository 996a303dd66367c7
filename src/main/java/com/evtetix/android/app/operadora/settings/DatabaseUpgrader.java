/*
 * Brings stored preferences and bundled network data up to date when the installed version code is
 * higher than the stored one, or when the stored database version is below 7. upgradeIfNeeded
 * creates one shared instance and, when the caller is a MainActivityRedirect, attaches it for
 * progress messages before calling upgrade. upgrade first calls upgradeDatabase, which may stream
 * the netinfo archive through importCsv: five entries on the calling thread and the sixth in
 * NetworkLoadTask. It then runs steps chosen by ranges of the previous version code, commits prefs
 * and starts a register or catch-up sync. The static upgrading and loading flags let other code
 * poll progress.
 */
package com.evtetix.android.app.operadora.settings;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.contact.AccountManagerHelper;
import com.evtetix.android.app.operadora.database.provider.NetworkContentProvider;
import com.evtetix.android.app.operadora.database.provider.NumberContentProvider;
import com.evtetix.android.app.operadora.database.provider.QueueContentProvider;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sync.WsClient;
import com.evtetix.android.app.operadora.ui.activities.MainActivityRedirect;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Upgrades preferences and database data after an app update. */
public class DatabaseUpgrader
{
	private final AppSettings prefs;
	final Context context;
	/**
	 * Created lazily by upgradeIfNeeded and reused afterwards, so the context of the first caller
	 * stays in use.
	 */
	private static DatabaseUpgrader instance = null;
	/**
	 * Set for the duration of upgrade and cleared at its end, or by upgradeIfNeeded when an
	 * exception escapes; read through isUpgrading.
	 */
	private static boolean upgrading;
	/**
	 * Package-visible so NetworkLoadTask can clear it after the sixth archive entry;
	 * loadNetworkData sets it and upgrade also clears it when upgradeDatabase fails.
	 */
	static boolean loading;
	/**
	 * Set only when upgradeIfNeeded is called with a MainActivityRedirect, and dropped there if
	 * that activity is finishing.
	 */
	private MainActivityRedirect activity;

	private DatabaseUpgrader(Context context)
	{
		this.context = context;
		prefs = AppSettings.getInstance(this.context);
	}

	/** Loads a CSV file and inserts into database the rows not yet present. */
	public void importCsv(InputStream stream) throws IOException
	{
		// Holds the bytes of the line being read; index counts them and goes back to 0 after each
		// line.
		final byte[] buffer = new byte[1024];
		int index = 0;
		int i = stream.read();
		List<String> columns = new ArrayList<String>();
		String table = null;
		long version = 0;
		while (i != -1 || index > 0)
		{
			// Both \n and \r end a line, and so does the end of the entry for a last line without
			// one. The empty line between \r and \n is skipped by the length check below.
			if (i == -1 || (byte)i == '\n' || (byte)i == '\r')
			{
				byte[] bytes = new byte[index];
				for (int j = 0; j < index; ++j)
				{
					bytes[j] = buffer[j];
				}
				// Bytes are decoded with the platform default charset.
				String line = new String(bytes);
				if (line != null && line.length() > 0)
				{
					String[] params = line.split(",");
					if (columns.size() == 0)
					{
						// Header line: table name, data version and column names.
						table = params[0];
						// For a header "tbl,3,_id,name", table is tbl, version is 3 and the
						// columns are _id and name; a later row "10,foo" then maps _id=10 and
						// name=foo.
						version = Long.valueOf(params[1]);
						for (int j = 2; j < params.length; ++j) columns.add(params[j]);
					}
					else
					{
						ContentValues values = new ContentValues();
						for (int j = 0; j < params.length; ++j)	values.put(columns.get(j), params[j]);
						// Put after the file's values, so these two always win over same-named
						// columns from the file.
						values.put("status", "NORMAL");
						values.put("version", version);
						boolean inserted = false;
						// A row whose _id already exists in the table is skipped, so rerunning an
						// import adds no duplicates; rows without an _id are always inserted.
						if (values.containsKey("_id"))
						{
							ContentResolver contentResolver = context.getContentResolver();
							Cursor cursor = contentResolver.query(Uri.parse(NetworkContentProvider.BASE_URI + table + "/" + values.get("_id")), null, null, null, null);
							inserted = (cursor.getCount() > 0);
							cursor.close();
						}
						if (!inserted) context.getContentResolver().insert(Uri.parse(NetworkContentProvider.BASE_URI + table), values);
					}
				}
				index = 0;
			}
			else
			{
				buffer[index++] = (byte)i;
			}
			i = stream.read();
		}
	}

	/** Loads network data from the bundled netinfo archive; the last entry is loaded in background. */
	private void loadNetworkData() throws IOException
	{
		// Set before any reading starts; cleared by NetworkLoadTask, or by upgrade if this throws.
		loading = true;
		InputStream is = context.getAssets().open("netinfo");
		// Each importCsv call reads to the end of the current entry and getNextEntry moves on, so
		// the order of entries in the archive decides which progress message each one gets.
		ZipInputStream in = new ZipInputStream(is);
		ZipEntry entry = in.getNextEntry();
		Logger.debug(context, "Loading " + entry.getName());
		if (activity != null && !activity.isFinishing()) activity.showProgress("Carregando DDDs...");
		importCsv(in);
		entry = in.getNextEntry();
		Logger.debug(context, "Loading " + entry.getName());
		if (activity != null && !activity.isFinishing()) activity.showProgress("Carregando CSPs...");
		importCsv(in);
		entry = in.getNextEntry();
		Logger.debug(context, "Loading " + entry.getName());
		if (activity != null && !activity.isFinishing()) activity.showProgress("Carregando Operadoras...");
		importCsv(in);
		entry = in.getNextEntry();
		Logger.debug(context, "Loading " + entry.getName());
		if (activity != null && !activity.isFinishing())  activity.showProgress("Carregando Redes...");
		importCsv(in);
		entry = in.getNextEntry();
		Logger.debug(context, "Loading " + entry.getName());
		if (activity != null && !activity.isFinishing())  activity.showProgress("Carregando Prefixos...");
		importCsv(in);

		// The streams are handed over and not closed here; the task reads the sixth entry and then
		// closes both.
		new NetworkLoadTask(this, in, is).execute(null, null, null);
	}

	/** Reloads network data when the stored database version is outdated. */
	private void upgradeDatabase(int current) throws IOException
	{
		Logger.info(context, "Upgrading database");
		// Locks on the CarrierRepository instance so code synchronizing on that object waits
		// during the reload.
		synchronized(CarrierRepository.getInstance(context))
		{
			// Stored versions 0 through 6 reload network data, but the old "operadora" database is
			// deleted only for 1 through 6.
			if (current < 7)
			{
				loadNetworkData();
			}

			if (current < 7 && current > 0)
			{
				context.deleteDatabase("operadora");
			}
		}
	}

	/** Checks whether there is pending upgrades to preferences and database and process. */
	public synchronized void upgrade() throws PackageManager.NameNotFoundException, IOException
	{
		// Rechecked under the instance lock, so a caller that waited here returns once the first
		// has stored the new versions.
		if (!needsUpgrade(context))
			return;

		upgrading = true;
		Logger.info(context, "Upgrading preferences and data");
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageInfo("com.evtetix.android.app.operadora", 0);
		// current first holds the stored database version for upgradeDatabase, then is reused
		// below for the stored version code.
		int current = prefs.getDatabaseVersion();
		int next = info.versionCode;

		try
		{
			// A failure is only logged, and the versions are still stored below, so the reload is
			// not tried again on the next start.
			upgradeDatabase(current);
		}
		catch (Exception ex)
		{
			Logger.error(context, "Database upgrade exception: " + ex, ex);
			loading = false;
		}

		// The old version code is read before being overwritten with the installed one.
		current = prefs.getVersionCode();
		prefs.setVersionCode(next);
		prefs.setDatabaseVersion(7);
		prefs.setPreferencesUpgraded(true);
		// Each step checks whether the previous version code falls in a range of the 1000 or 2000
		// series; 2050 matches the steps below 2063 and below 2058 but not the one from 2052 to
		// 2089, and 0 matches none.
		if (current > 2000 && current < 2063 || current > 1000 && current < 1063)
			if (prefs.hasPendingNetworkReload() || prefs.hasPendingNumberReload())
				prefs.setNeedsNetworkReload(true);
		if (current > 2000 && current < 2041 || current > 1000 && current < 1041)
			if (prefs.hasPendingNetworkReload() || prefs.hasPendingNumberReload())
			{
				ContentValues values = new ContentValues();
				values.put("version", -1L);
				// No selection is given, so every row in the LAC table gets the version.
				context.getContentResolver().update(NetworkContentProvider.LAC_URI, values, null, null);
			}
		if (current > 2000 && current < 2048 || current > 1000 && current < 1048)
			if (prefs.hasPendingNetworkReload() || prefs.hasPendingNumberReload())
				prefs.setRegionCode(null);
		if (current > 2051 && current < 2090 || current > 1051 && current < 1090)
		{
			prefs.setNeedsNetworkReload(true);
			context.getContentResolver().delete(NetworkContentProvider.RADIO_PREFIX_URI, null, null);
			// The radio prefix rows are emptied first, then the whole archive is imported again
			// with a new NetworkLoadTask.
			loadNetworkData();
		}
		if (current > 2050 && current < 2055 || current > 1050 && current < 1055)
		{
			context.getContentResolver().delete(QueueContentProvider.CONTENT_URI, "type=:type", new String[] {QueueEntryType.NEW_OPERATORS.toString()});
		}
		if (current > 2000 && current < 2058 || current > 1000 && current < 1058)
		{
			// Enable contacts sync and visibility on every account except Skype ones.
			AccountManagerHelper helper = new AccountManagerHelper(context);
			List<Account> accounts = helper.getAccounts();
			for (Account a : accounts)
			{
				if (a.type.contains("skype"))
					continue;
				helper.setAccountSynced(a, true);
				helper.setPlusAccountSynced(a, true);
			}
		}
		if (current > 2000 && current < 2066 || current > 1000 && current < 1066)
			if (prefs.hasPendingNetworkReload() || prefs.hasPendingNumberReload())
			{
				prefs.setNeedsNetworkReload(true);
				ContentValues values = new ContentValues();
				values.put("version", 1);
				context.getContentResolver().update(NetworkContentProvider.AREA_CODE_URI, values, null, null);
				// A previous code below 2066 in either series also matches the 2067 and 2097
				// steps, so area code rows are reset and numbers emptied up to three times.
				context.getContentResolver().delete(NumberContentProvider.NUMBER_URI, null, null);
				// The thread is not joined, so upgrade goes on while contacts are reset.
				new RegionSync90sThread(this).start();
			}
		if (current > 2000 && current < 2067 || current > 1000 && current < 1067)
			if (prefs.hasPendingNetworkReload() || prefs.hasPendingNumberReload())
			{
				prefs.setNeedsNetworkReload(true);
				ContentValues values = new ContentValues();
				values.put("version", 1);
				context.getContentResolver().update(NetworkContentProvider.AREA_CODE_URI, values, null, null);
				context.getContentResolver().delete(NumberContentProvider.NUMBER_URI, null, null);
			}
		if (current > 2070 && current < 2075 || current > 1070 && current < 1075)
			if (prefs.hasPendingNetworkReload() || prefs.hasPendingNumberReload())
				prefs.setNeedsNetworkReload(true);
		if (current > 2000 && current < 2097 || current > 1000 && current < 1097)
			if (prefs.hasPendingNetworkReload() || prefs.hasPendingNumberReload())
			{
				prefs.setNeedsNetworkReload(true);
				ContentValues values = new ContentValues();
				values.put("version", 1);
				context.getContentResolver().update(NetworkContentProvider.AREA_CODE_URI, values, null, null);
				context.getContentResolver().delete(NumberContentProvider.NUMBER_URI, null, null);
				new RegionSync30sThread(this).start();
			}

		// Persists all the settings changes above before the sync is started.
		prefs.commit();

		// If first run register, else do catchup data sync.
		if (current == 0)
			WsClient.getInstance(context).registerAsync();
		else
			WsClient.getInstance(context).syncAllDataAsync(true);

		upgrading = false;
		Logger.info(context, "Done upgrading");
	}

	/** Checks whether there is pending upgrades to preferences and database. */
	public static boolean needsUpgrade(Context context)
	{
		boolean result = false;
		try
		{
			AppSettings prefs = AppSettings.getInstance(context);
			PackageManager pm = context.getApplicationContext().getPackageManager();
			PackageInfo info = pm.getPackageInfo("com.evtetix.android.app.operadora", 0);
			int databaseVersion = prefs.getDatabaseVersion();
			// E.g. a stored code of 2090 with 2097 installed returns true, as does any stored
			// database version below 7.
			result = prefs.getVersionCode() < info.versionCode || databaseVersion < 7;
		}
		catch(PackageManager.NameNotFoundException ex)
		{
			// Turned into an unchecked exception, which upgradeIfNeeded catches and logs.
			throw new RuntimeException(ex);
		}
		return result;
	}

	public static boolean isUpgrading()
	{
		return upgrading;
	}

	public static boolean isLoading()
	{
		return loading;
	}

	/** Performs pending upgrades, returning whether an upgrade was run. */
	public static boolean upgradeIfNeeded(Context context)
	{
		boolean result = false;
		try
		{
			if (needsUpgrade(context))
			{
				if (instance == null)
					instance = new DatabaseUpgrader(context);

				if (context instanceof MainActivityRedirect)
					instance.activity = (MainActivityRedirect)context;

				if (instance.activity != null && instance.activity.isFinishing())
					instance.activity = null;

				instance.upgrade();

				result = true;
			}
		}
		catch(Exception ex)
		{
			// Clears the flag when upgrade throws before its end, so isUpgrading does not stay
			// true.
			upgrading = false;
			Logger.error(context, ex.toString(), ex);
		}
		return result;
	}
}
