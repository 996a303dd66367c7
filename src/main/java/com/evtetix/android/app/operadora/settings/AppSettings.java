/*
 * A singleton over the default SharedPreferences. Writes go through put, which picks the
 * preference type from the value's runtime class. Reads use a typed getter with its own default,
 * so a getter and its setter must agree on type: a key written as a String and read with getInt
 * throws ClassCastException. Several method names differ from their keys, such as
 * getPendingOldNumber using "dialedNumber", so code elsewhere that uses the raw key reaches the
 * same value. getInstance must be called before any value is read.
 */
package com.evtetix.android.app.operadora.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.evtetix.android.app.operadora.log.LogLevel;

/**
 * Process-wide settings over the default SharedPreferences, the file the settings screen writes.
 * Setters write through and getters read each time, so values are never stale. A null value
 * removes the key. Nothing here logs: Logger reads these settings.
 */
public class AppSettings
{
	/** Default format JSON: every key the format screens and NumberFormatter read without a check. */
	private static final String DEFAULT_FORMAT = "{\"num_format_type\":\"format_type_national\",\"num_format_ninth_digit_format\":\"9digit_format_5x4\","
			+ "\"num_format_number_separator\":\"num_separator_dash\",\"label_format_type\":\"operator_name_only\",\"label_case_format\":\"label_keep_case\",\"label_cell_phones_only\":\"false\"}";

	/**
	 * Created lazily on the first getInstance and kept for the whole process.
	 */
	private static AppSettings instance;
	private final Context context;
	private final SharedPreferences prefs;

	private AppSettings(Context context)
	{
		this.context = context;
		// The same file the settings screen writes, so values set there are seen here and the
		// reverse.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized AppSettings getInstance(Context context)
	{
		// getInstance is synchronized, so two threads cannot both create an instance.
		if (instance == null)
			instance = new AppSettings(context.getApplicationContext());
		return instance;
	}

	private void put(String key, Object value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// Setters pass primitives boxed. For example, setLastMessageId(5L) uses putLong, and an
		// enum or other object is stored as its toString() text. A null removes the key, so the
		// getter returns its default again.
		if (value == null) editor.remove(key);
		else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) editor.putInt(key, (Integer) value);
		else if (value instanceof Long) editor.putLong(key, (Long) value);
		else editor.putString(key, value.toString());
		// apply updates memory at once and writes to disk in the background, so a getter called
		// right after sees the new value.
		editor.apply();
	}

	/** ListPreferences store their values as strings. */
	private int getIntString(String key, String def)
	{
		// A missing key uses def, so "3" gives 3. A stored value that is not a whole number throws
		// NumberFormatException.
		return Integer.parseInt(prefs.getString(key, def));
	}

	/** Writes pending values to disk. */
	public void save() { prefs.edit().commit(); }
	/**
	 * commit blocks the caller until the write ends. apply returns at once.
	 */
	public void commit() { prefs.edit().commit(); }
	public void apply() { prefs.edit().apply(); }
	/** Getters always read the preferences, so there is nothing to re-read. */
	public void reload() { }

	// Versions and first run
	public int getVersionCode() { return prefs.getInt("versionCode", 0); }
	public void setVersionCode(int value) { put("versionCode", value); }
	public int getDatabaseVersion() { return prefs.getInt("databaseVersion", 0); }
	public void setDatabaseVersion(int value) { put("databaseVersion", value); }
	public void setPreferencesUpgraded(boolean value) { put("preferencesUpgraded", value); }
	public boolean hasPendingNetworkReload() { return prefs.getBoolean("pendingNetworkReload", false); }
	public boolean hasPendingNumberReload() { return prefs.getBoolean("pendingNumberReload", false); }
	public void setNeedsNetworkReload(boolean value) { put("needsNetworkReload", value); }
	public void setRegionCode(String value) { put("regionCode", value); }

	/** Version name of the installed application. */
	public String getVersion()
	{
		try {
			// The versionName of this package. NameNotFoundException returns null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	// Server
	public String getServerUrl() { return prefs.getString("serverUrl", null); }
	public void setServerUrl(String value) { put("serverUrl", value); }
	public String getUserId() { return prefs.getString("userId", null); }
	public void setUserId(String value) { put("userId", value); }
	public String getGcmId() { return prefs.getString("gcmId", null); }
	public void setRecommendedVersion(int value) { put("recommendedVersion", value); }
	public void setMustUpgrade(boolean value) { put("mustUpgrade", value); }
	public void setMoreServerInfoAvailable(boolean value) { put("moreServerInfoAvailable", value); }
	public boolean isFullDeviceInfoRequested() { return prefs.getBoolean("resendFullDeviceInfo", false); }
	public void setResendFullDeviceInfo(boolean value) { put("resendFullDeviceInfo", value); }
	/**
	 * 0 when unset, including after setLastMessageId(null) removes the key.
	 */
	public long getLastMessageId() { return prefs.getLong("lastMessageId", 0); }
	public void setLastMessageId(Long value) { put("lastMessageId", value); }
	public String getStoredMessages() { return prefs.getString("storedMessages", ""); }
	public void setStoredMessages(String value) { put("storedMessages", value); }

	// Logging
	public String getLogLevel() { return prefs.getString("serverLogLevel", LogLevel.ERROR.name()); }
	public void setServerLogLevel(LogLevel value) { put("serverLogLevel", value == null ? null : value.name()); }
	public boolean isVerboseLogging() { return prefs.getBoolean("verboseLogging", false); }
	public void setVerboseLogging(boolean value) { put("verboseLogging", value); }
	public boolean isDebugEnabled() { return prefs.getBoolean("debugEnabled", false); }
	public void setDebugEnabled(boolean value) { put("debugEnabled", value); }

	// Subscription and purchases
	public String getSubscriptionEndDate() { return prefs.getString("subscriptionEndDate", null); }
	public void setSubscriptionEndDate(String value) { put("subscriptionEndDate", value); }
	public void setLastSubscriptionCheck(long value) { put("lastSubscriptionCheck", value); }
	/** One purchase-token JSON, filled by the billing code and confirmed through the server. */
	public String getPurchaseInfo() { return prefs.getString("purchaseInfo", null); }
	public void setPurchaseInfo(String value) { put("purchaseInfo", value); }
	public long getLastSubscriptionWarning() { return prefs.getLong("lastSubscriptionWarning", 0); }
	public void setLastSubscriptionWarning(long value) { put("lastSubscriptionWarning", value); }
	/**
	 * Unlike most flags here, notifications default to on.
	 */
	public boolean isNotificationsEnabled() { return prefs.getBoolean("notificationsEnabled", true); }

	// Background sync
	public long getTimeToRun() { return prefs.getLong("timeToRun", 0); }
	public void setTimeToRun(long value) { put("timeToRun", value); }
	public long getLastSync() { return prefs.getLong("lastSync", 0); }
	public void setLastSync(long value) { put("lastSync", value); }
	public String getLastSyncDate() { return prefs.getString("lastSyncDate", null); }
	/**
	 * An empty string when unset, so getSyncTriggers gives "" rather than null.
	 */
	public String getSyncOrigins() { return prefs.getString("syncOrigins", ""); }
	/** The sync origins, stored joined with '|', as one comma-separated string. */
	public String getSyncTriggers() { return getSyncOrigins().replace('|', ','); }
	public void setSyncOrigins(String value) { put("syncOrigins", value); }
	public String getSyncState() { return prefs.getString("googleSyncState", ""); }
	public void setGoogleSyncState(String value) { put("googleSyncState", value); }
	/**
	 * Sync and the background service both default to allowed.
	 */
	public boolean isSyncEnabled() { return prefs.getBoolean("syncEnabled", true); }
	public boolean isServiceAllowed() { return prefs.getBoolean("backgroundServiceAllowed", true); }

	// Accounts
	public String getSyncedAccountsJson() { return prefs.getString("syncedAccountsJson", null); }
	public void setSyncedAccountsJson(String value) { put("syncedAccountsJson", value); }
	public String getPlusAccountsJson() { return prefs.getString("plusAccountsJson", null); }
	public void setPlusAccountsJson(String value) { put("plusAccountsJson", value); }

	// Contact number format and operator names
	public boolean isNumberFormatEnabled() { return prefs.getBoolean("formatEnabled", false); }
	public void setFormatEnabled(boolean value) { put("formatEnabled", value); }
	public boolean isOperatorNamesEnabled() { return prefs.getBoolean("operatorNamesEnabled", false); }
	public void setOperatorNamesEnabled(boolean value) { put("operatorNamesEnabled", value); }
	/**
	 * With no stored value, the whole DEFAULT_FORMAT JSON is returned. Storing null brings it
	 * back.
	 */
	public String getFormatPreferences() { return prefs.getString("formatPreferences", DEFAULT_FORMAT); }
	public void setFormatPreferences(String value) { put("formatPreferences", value); }
	/** A changed format asks for every contact to be evaluated again. */
	public boolean isResetRequired() { return prefs.getBoolean("resetRequired", false); }
	public void setResetRequired(boolean value) { put("resetRequired", value); }
	/**
	 * setChanged, setFormatPreferencesChanged and setResetRequired all write the single
	 * resetRequired flag.
	 */
	public void setChanged(boolean value) { setResetRequired(value); }
	public void setFormatPreferencesChanged(boolean value) { setResetRequired(value); }
	public boolean isOmitHomeAreaCode() { return prefs.getBoolean("omitHomeAreaCode", false); }
	public boolean isOmitLocalAreaCode() { return prefs.getBoolean("omitLocalAreaCode", false); }

	// SIMs
	public String getSims() { return prefs.getString("sims", null); }
	public void setSims(String value) { put("sims", value); }
	public String getSimReaderName() { return prefs.getString("simReaderClassName", null); }
	public void setSimReaderClassName(String value) { put("simReaderClassName", value); }
	public boolean isDsdsSlotTwoEnabled() { return prefs.getBoolean("dsdsSlotTwoEnabled", false); }

	// Dialing (settings screen keys)
	/** A config.DialedNumberMessage ordinal. */
	public int getDialedNumberMessage() { return getIntString("dialedNumberMessageLocation", "3"); }
	/** 0 never, 1 only numbers not in the contacts, 2 always. */
	public int getNumberChangeMode() { return getIntString("showDestinationOperator", "0"); }
	/**
	 * The dialing switches all default to off until the settings screen turns them on.
	 */
	public boolean isAlternativeCall() { return prefs.getBoolean("alternativeCallMethod", false); }
	public boolean isSimSelectionWhenDialing() { return prefs.getBoolean("simSelectionWhenDialing", false); }
	public boolean isChangeNumberEnabled() { return prefs.getBoolean("changeNumberEnabled", false); }
	public boolean isWaitBeforeCall() { return prefs.getBoolean("waitBeforeCall", false); }
	public boolean isHistoryUpdateEnabled() { return prefs.getBoolean("historyUpdateEnabled", false); }

	// Call in progress
	public String getPendingOldNumber() { return prefs.getString("dialedNumber", null); }
	public void setPendingOldNumber(String value) { put("dialedNumber", value); }
	public String getPendingNewNumber() { return prefs.getString("lastNumber", null); }
	public void setPendingNewNumber(String value) { put("lastNumber", value); }
	/**
	 * 0 means no call of the app's own is pending. SelectSimReceiver only steps in while it is 0.
	 */
	public long getPendingTimestamp() { return prefs.getLong("pendingTimestamp", 0); }
	public void setPendingTimestamp(long value) { put("pendingTimestamp", value); }
}
