/*
 * Lists the accounts on the device that ContactManager also knows and maps each one to the
 * ApplicationInfo that supplies its icon and label. Phone accounts stored in the database but
 * absent from that list are kept as orphan accounts in a static list shared by every instance. Two
 * per-account flags, one for sync and one for plus, are persisted in AppSettings as JSON arrays of
 * "type#name" strings. Each flag has an in-memory cache in front of it, and initCaches seeds a
 * missing array with the device's com.google accounts. The setters clear the matching cache, so
 * later reads see the new stored list.
 */
package com.evtetix.android.app.operadora.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.trial.CacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountManagerHelper
{
    /**
     * Static, so every instance shares one orphan list; it is filled lazily by getOrphanAccounts
     * and dropped only when that method is called with readCache false.
     */
    private static List orphanAccounts = null;

    private final Context context;
    /**
     * Filled as a side effect of listAccounts and never cleared, so each listing adds or
     * overwrites entries. Keys include the synthetic "/plus" accounts and the SIM accounts as well
     * as real device accounts.
     */
    private final Map<Account, ApplicationInfo> appByAccount;
    private final ContactManager accountDatabase;
    private List pendingAccounts = null;
    private List otherAccounts = null;
    /**
     * Holds only true results read from the stored JSON. An account that is not in the list gets
     * no key here, so it is looked up again on each call.
     */
    private Map<Account, Boolean> syncedAccountCache = new HashMap<Account, Boolean>();
    private Map<Account, Boolean> plusSyncedAccountCache = new HashMap<Account, Boolean>();
    /**
     * Read once in the constructor, so a switch changed later is not seen until a new instance is
     * built.
     */
    private final boolean contactSyncEnabled;
    private final AppSettings settings;
    private final boolean plusEnabled;

    public AccountManagerHelper(Context context)
    {
        this.context = context;
        appByAccount = new HashMap<Account, ApplicationInfo>();
        accountDatabase = ContactManager.getInstance(context);
        settings = AppSettings.getInstance(context);
        // The switches of the operator names and number format screens. Operator names are a
        // paid feature: the switch counts only while the subscription lasts.
        plusEnabled = settings.isOperatorNamesEnabled() && CacheManager.getExpiryMillis(context) > System.currentTimeMillis();
        // Read once, like plusEnabled; isAccountSynced returns false for every account when this
        // is off.
        contactSyncEnabled = settings.isNumberFormatEnabled();
    }

    /**
     * The check is a case-sensitive substring test on the type, so null and any type without
     * lowercase "skype" return true.
     */
    public boolean isNotSkype(String accountType)
    {
        if (accountType == null || !accountType.contains("skype"))
        {
            return true;
        }
        return false;
    }

    /**
     * Same as isNotSkype: only Skype accounts are left out of contact changes.
     */
    public boolean isAccountEnabled(String accountType)
    {
        return isNotSkype(accountType);
    }

    /**
     * accountLabel must not be null, because it is lowercased in the default locale before it is
     * matched against fixed names. labelChange only picks between the two resource strings of the
     * "sim chip" label.
     */
    public String getAccountLabel(Context context, String accountLabel, boolean labelChange)
    {
        if (accountLabel.toLowerCase(Locale.getDefault()).equals("skype"))
            return context.getResources().getString(R.string.account_info_skype);
        else if (accountLabel.toLowerCase(Locale.getDefault()).equals("google+"))
            return context.getResources().getString(R.string.account_info_google_plus);
        else if (accountLabel.toLowerCase(Locale.getDefault()).equals("sim chip"))
        {
            if (labelChange)
                return context.getResources().getString(R.string.account_info_sim_chip_label_change);
            else
                return context.getResources().getString(R.string.account_info_sim_chip);
        }
        else if (accountLabel.toLowerCase(Locale.getDefault()).equals("facebook"))
            return context.getResources().getString(R.string.account_info_facebook);
        else if (accountLabel.toLowerCase(Locale.getDefault()).equals("exchange") ||
                 accountLabel.toLowerCase(Locale.getDefault()).equals("outlook.com") ||
                 accountLabel.toLowerCase(Locale.getDefault()).equals("microsoft exchange"))
            return context.getResources().getString(R.string.account_info_microsoft);
        else
        {
            // Any label that is not matched yields an empty string rather than null.
            return "";
        }
    }

    /**
     * Plain alias of getAppInfo.
     */
    public ApplicationInfo getApplicationInfo(Account account)
    {
        return getAppInfo(account);
    }

    /**
     * The map is filled lazily: the first call on an empty map runs listAccounts only for its side
     * effect and ignores the list it returns. It returns null for an account that listAccounts did
     * not add.
     */
    public ApplicationInfo getAppInfo(Account account)
    {
        if (appByAccount.size() == 0)
        {
            listAccounts();
        }
        return appByAccount.get(account);
    }

    public List getAccounts()
    {
        return listAccounts();
    }

    /**
     * Each account of each authenticator type is checked. A com.google account that the database
     * holds in the "plus" set also yields a synthetic account mapped to the plus app. The real
     * account is added only when the database knows it and its authenticator's app has a real
     * label. SIM accounts from the database are appended last.
     */
    public List listAccounts()
    {
        List accounts = new ArrayList();

        ApplicationInfo googleSearchApp = findGoogleSearchApp();
        ApplicationInfo plusApp = findGooglePlusApp();

        AccountManager manager = AccountManager.get(context);
        for (AuthenticatorDescription desc : manager.getAuthenticatorTypes())
        {
            try
            {
                for (Account account : manager.getAccountsByType(desc.type))
                {
                    ApplicationInfo appInfo;
                    // The synthetic account keeps the name and appends "/plus" to the type, so
                    // ("a@b", "com.google") becomes ("a@b", "com.google/plus"). No plus app
                    // installed means no synthetic accounts at all.
                    if (account.type.equals("com.google") && plusApp != null &&
                            accountDatabase.hasAccountInSet(account.type, account.name, "plus"))
                    {
                        Account plusAccount = new Account(account.name, account.type+"/plus");
                        // The synthetic account is appended at this point, but later com.google
                        // accounts are inserted at index 0 ahead of it.
                        accounts.add(plusAccount);
                        appByAccount.put(plusAccount, plusApp);
                    }

                    // Only accounts known to the database whose app label is not just the
                    // package name are added; Google accounts go first, others at the end.
                    boolean hasAccount = accountDatabase.hasAccount(account.type, account.name);
                    try
                    {
                        if (hasAccount)
                        {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                                    desc.packageName, 0);
                            appInfo = packageInfo.applicationInfo;

                            // getApplicationLabel falls back to the package name when the app has
                            // no label, so accounts whose authenticator app has no label are
                            // skipped.
                            if (!context.getPackageManager().getApplicationLabel(appInfo).toString().equals(
                                    desc.packageName))
                            {
                                if (account.type.equals("com.google"))
                                {
                                    // Each com.google account is inserted at the front, so they
                                    // end up in reverse order: accounts A then B give [B, A, ...].
                                    accounts.add(0, account);
                                    Logger.debug(context, "Adding account: "+account.type+" - "+account.name);
                                    // com.google accounts are shown with the search app's info
                                    // instead of the authenticator's, and that info is null when
                                    // findGoogleSearchApp finds nothing.
                                    appInfo = googleSearchApp;
                                }
                                else
                                {
                                    accounts.add(account);
                                    Logger.debug(context, "Adding account: "+account.type+" - "+account.name);
                                }
                                
                                appByAccount.put(account, appInfo);
                            }
                        }
                    }
                    catch (NameNotFoundException e)
                    {
                        // Only this account is skipped; the loop goes on with the next one.
                        Logger.debug(context, "NameNotFoundException: "+e, e);
                    }
                }
            }
            catch (Exception e)
            {
                // Any other failure here skips the rest of this authenticator type's accounts, but
                // the outer loop continues.
                Logger.error(context, e.toString(), e);
            }
        }
        // contains uses Account.equals, which compares name and type, so a SIM account already
        // listed is not added twice.
        for(Account acc : (List<Account>) accountDatabase.getSimAccounts())
        {
            if(!accounts.contains(acc))
            {
                accounts.add(acc);
                Logger.debug(context, "Adding account: "+acc.type+" - "+acc.name);
                // The STK app info is looked up again for each SIM account and may be null.
                appByAccount.put(acc, findStkApp());
            }
        }
        return accounts;
    }

    /**
     * Looks for Google Search App from apps list of the device
     */
    private ApplicationInfo findGoogleSearchApp()
    {
        // Stays null when neither the package lookup nor the label search finds an app.
        ApplicationInfo googleSearchApp = null;
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo("com.google.android.googlequicksearchbox", 0);
            googleSearchApp = packageInfo.applicationInfo;
        }
        catch (NameNotFoundException e)
        {
            //Use the application label to find google search.
            List<ApplicationInfo> appList = pm.getInstalledApplications(0);
            // The fallback returns the first installed app whose label equals one of three fixed
            // strings.
            for (ApplicationInfo appInfo : appList)
            {
                if (pm.getApplicationLabel(appInfo).toString().equals("Google") ||
                        pm.getApplicationLabel(appInfo).toString().equals("Google Search") ||
                        pm.getApplicationLabel(appInfo).toString().equals("Pesquisa do Google"))
                {
                    return appInfo;
                }
            }
        }
        return googleSearchApp;
    }

    /**
     * Returns a list with all Google user accounts configured in the device
     */
    private List googleAccounts()
    {
        // Each call runs a full listAccounts, so it also refreshes appByAccount.
        List accounts = new ArrayList();
        for (Account acc : (List<Account>) listAccounts())
        {
            // An exact type match, so the synthetic "com.google/plus" accounts are left out.
            if (acc.type.equals("com.google"))
            {
                accounts.add(acc);
            }
        }
        return accounts;
    }

    /**
     * Looks for GooglePlus App from apps list of the device
     */
    private ApplicationInfo findGooglePlusApp()
    {
        // Null when the package is not installed, which turns off the synthetic plus accounts in
        // listAccounts.
        ApplicationInfo plusApp = null;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
            plusApp = packageInfo.applicationInfo;
        }
        catch (NameNotFoundException e)
        {
            //Ignore
        }
        return plusApp;
    }

    /**
     * Orphans are phone accounts from the database that are missing from listAccounts. Because
     * listAccounts drops accounts with unlabelled authenticator apps, those also count as orphans
     * here.
     */
    public List getOrphanAccounts(boolean readCache)
    {
        if (!readCache)
        {
            // Forces a rebuild; the result replaces the shared static list for every instance.
            orphanAccounts = null;
        }
        if (orphanAccounts == null)
        {
            List local = accountDatabase.getPhoneAccounts();
            orphanAccounts = new ArrayList();
            // The device accounts are listed once per rebuild, not once per local account.
            List remote = listAccounts();
            for (Iterator iter = local.iterator(); iter.hasNext();)
            {
                Account acc = (Account) iter.next();
                // contains uses Account.equals, matching on both name and type.
                if (!remote.contains(acc))
                {
                    orphanAccounts.add(acc);
                    Logger.debug(context, "Adding orphan: "+acc.type+" - "+acc.name);
                }
            }
        }
        return orphanAccounts;
    }

    /**
     * Looks for STK apk from apps list of the device
     */
    private ApplicationInfo findStkApp()
    {
        // Null when the package is absent, in which case SIM accounts are mapped to null.
        ApplicationInfo stkApp = null;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.android.stk", 0);
            stkApp = packageInfo.applicationInfo;
        }
        catch (NameNotFoundException e)
        {
            //Ignore
        }
        return stkApp;
    }

    /**
     * Tells if contact sync is enabled on the application
     */
    public boolean isContactSyncEnabled()
    {
        // The value captured in the constructor.
        return contactSyncEnabled;
    }

    /**
     * The number format switch, as ContactManager reads it.
     */
    public boolean isNumbersEnabled()
    {
        return isContactSyncEnabled();
    }

    /**
     * Tells if the given account is synced on the contact sync
     * configuration of the application
     */
    public boolean isAccountSynced(Account account)
    {
        // Both the global switch and the per-account flag must be on.
        return contactSyncEnabled && isSyncedAccount(account);
    }
    
    /**
     * Tells if the account of the record is synced on the contact sync
     * configuration of the application. Records without an account
     * count as synced.
     */
    public boolean isRecordSynced(final ContactData record)
    {
        //If there is no account, return true. Else, check the account
        return !(record.getAccountName() == null || record.getAccountName().trim().equals("")) &&
                !(record.getAccountType() == null || record.getAccountType().equals("")) ?
                isAccountSynced(new Account(record.getAccountName(), record.getAccountType())) : true;
    }

    /**
     * Tells if Plus feature is enabled for the application
     */
    public boolean isPlusEnabled()
    {
        return plusEnabled;
    }

    /**
     * The operator names switch, as ContactManager reads it.
     */
    public boolean isLabelsEnabled()
    {
        return isPlusEnabled();
    }

    /**
     * Tells if GooglePlus is synced for the given account
     */
    public boolean isPlusAccountSynced(Account acc)
    {
        return plusEnabled && isPlusSyncedAccount(acc);
    }

    /**
     * Tells if Google Plus is synced for the account of the record.
     * Records without an account count as synced.
     */
    public boolean isRecordPlusSynced(final ContactData record)
    {
        //If there is no account, return true. Else, check if
        //it is registered in plus accounts list
        return !(record.getAccountName() == null || record.getAccountName().trim().equals("")) &&
                !(record.getAccountType() == null || record.getAccountType().equals("")) ?
                isPlusAccountSynced(new Account(record.getAccountName(), record.getAccountType())) : true;
    }

    /**
     * Orphan accounts always count as synced; other accounts are looked up
     * in the stored list of synced accounts.
     */
    public boolean isSyncedAccount(Account account)
    {
        // Reuses the cached orphan list; the match on name and type is the same as Account.equals.
        boolean orphan = false;
        Iterator i = getOrphanAccounts(true).iterator();
        while (i.hasNext())
        {
            Account acc = (Account)i.next();
            if (acc.name.equals(account.name) && acc.type.equals(account.type))
            {
                orphan = true;
                break;
            }
        }
        if (orphan)
        {
            return true;
        }
        // Only a key that is absent triggers a read of the stored list.
        if (!syncedAccountCache.containsKey(account))
        {
            String accountsJson = settings.getSyncedAccountsJson();
            // Null means the list was never stored; initCaches seeds it with the com.google
            // accounts and the value is read again.
            if (accountsJson == null)
            {
                initCaches();
                accountsJson = settings.getSyncedAccountsJson();
            }
            try
            {
                JSONArray accounts = new JSONArray(accountsJson);
                for (int k = 0; k < accounts.length(); k++)
                {
                    // Entries are "type#name": type "com.google" and name "a@b" give
                    // "com.google#a@b".
                    if (accounts.getString(k).equals(account.type+"#"+account.name))
                    {
                        syncedAccountCache.put(account, true);
                    }
                }
            }
            catch (JSONException e)
            {
                // A list that cannot be parsed is dropped and re-seeded with the com.google
                // accounts. The answer is then worked out again through isAccountSynced, which is
                // false whenever the number format switch is off.
                settings.setSyncedAccountsJson(null);
                settings.apply();
                initCaches();
                Logger.error(context, e.toString(), e);
                syncedAccountCache.put(account, isAccountSynced(account));
            }
        }
        // A missing key counts as false, so accounts not in the stored list are not synced.
        if (syncedAccountCache.containsKey(account) && syncedAccountCache.get(account))
        {
            return true;
        }
        return false;
    }

    /**
     * Orphan accounts always count as synced; other accounts are looked up
     * in the stored list of plus accounts.
     */
    public boolean isPlusSyncedAccount(Account account)
    {
        // Follows the same steps as isSyncedAccount, but uses the plus list and its own cache.
        boolean orphan = false;
        Iterator i = getOrphanAccounts(true).iterator();
        while (i.hasNext())
        {
            Account acc = (Account)i.next();
            if (acc.name.equals(account.name) && acc.type.equals(account.type))
            {
                orphan = true;
                break;
            }
        }
        if (orphan)
        {
            return true;
        }
        if (!plusSyncedAccountCache.containsKey(account))
        {
            String accountsJson = settings.getPlusAccountsJson();
            if (accountsJson == null)
            {
                initCaches();
                accountsJson = settings.getPlusAccountsJson();
            }
            try
            {
                JSONArray accounts = new JSONArray(accountsJson);
                for (int k = 0; k < accounts.length(); k++)
                {
                    if (accounts.getString(k).equals(account.type+"#"+account.name))
                    {
                        plusSyncedAccountCache.put(account, true);
                    }
                }
            }
            catch (JSONException e)
            {
                // A plus list that cannot be parsed is reset and re-seeded in the same way, and
                // the answer goes through isPlusAccountSynced, which needs plusEnabled.
                settings.setPlusAccountsJson(null);
                settings.apply();
                initCaches();
                Logger.error(context, e.toString(), e);
                plusSyncedAccountCache.put(account, isPlusAccountSynced(account));
            }
        }
        if (plusSyncedAccountCache.containsKey(account) && plusSyncedAccountCache.get(account))
        {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the stored array without the entry and adds it back at the end when syncEnabled is
     * true. For example, ["t#a","t#b"] with t#a disabled becomes ["t#b"].
     */
    public void setAccountSynced(Account account, boolean syncEnabled)
    {
        String accountsJson = settings.getSyncedAccountsJson();
        if (accountsJson == null)
        {
            initCaches();
            accountsJson = settings.getSyncedAccountsJson();
        }
        try
        {
            JSONArray accounts = new JSONArray(accountsJson);
            JSONArray newAccounts = new JSONArray();
            for (int k = 0; k < accounts.length(); k++)
            {
                if (accounts.getString(k).equals(account.type + "#" + account.name))
                {
                    if (syncEnabled)
                    {
                        // Enabling an account that is already listed returns early, writing
                        // nothing and leaving the cache as it is.
                        return;
                    }
                } else
                {
                    newAccounts.put(accounts.getString(k));
                }
            }
            if (syncEnabled)
            {
                newAccounts.put(account.type + "#" + account.name);
            }
            settings.setSyncedAccountsJson(newAccounts.toString());
            settings.apply();
            // The cache is cleared so that isSyncedAccount rereads the new list.
            syncedAccountCache = new HashMap<Account, Boolean>();
        }
        catch (JSONException e)
        {
            Logger.error(context, e.toString(), e);
            // Here a parse error is rethrown unchecked, whereas the readers reset the list
            // instead.
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like setAccountSynced, but on the plus list and plus cache.
     */
    public void setPlusAccountSynced(Account account, boolean syncEnabled)
    {
        String accountsJson = settings.getPlusAccountsJson();
        if (accountsJson == null)
        {
            initCaches();
            accountsJson = settings.getPlusAccountsJson();
        }
        try
        {
            JSONArray accounts = new JSONArray(accountsJson);
            JSONArray newAccounts = new JSONArray();
            for (int k = 0; k < accounts.length(); k++)
            {
                if (accounts.getString(k).equals(account.type + "#" + account.name))
                {
                    if (syncEnabled)
                    {
                        return;
                    }
                } else
                {
                    newAccounts.put(accounts.getString(k));
                }
            }
            if (syncEnabled)
            {
                newAccounts.put(account.type + "#" + account.name);
            }
            settings.setPlusAccountsJson(newAccounts.toString());
            settings.apply();
            plusSyncedAccountCache = new HashMap<Account, Boolean>();
        }
        catch (JSONException e)
        {
            Logger.error(context, e.toString(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills missing plus and synced account lists with the Google accounts
     * of the device and resets both caches.
     */
    private void initCaches()
    {
        // Only a missing list is seeded; a stored list, even an empty "[]", is kept. When both
        // lists are missing, googleAccounts and therefore listAccounts run twice.
        if(settings.getPlusAccountsJson() == null)
        {
            JSONArray plusAccounts = new JSONArray();
            for (Account acc : (List<Account>) googleAccounts())
            {
                plusAccounts.put(acc.type + "#" + acc.name);
            }
            settings.setPlusAccountsJson(plusAccounts.toString());
            settings.apply();
        }
        if(settings.getSyncedAccountsJson() == null)
        {
            JSONArray syncedAccounts = new JSONArray();
            for (Account acc : (List<Account>) googleAccounts())
            {
                syncedAccounts.put(acc.type + "#" + acc.name);
            }
            settings.setSyncedAccountsJson(syncedAccounts.toString());
            settings.apply();
        }
        // Both caches are cleared in every case, because a seeded list can change what they would
        // return.
        syncedAccountCache = new HashMap<Account, Boolean>();
        plusSyncedAccountCache = new HashMap<Account, Boolean>();
    }
}
