package com.evtetix.android.app.operadora.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.calllog.QueueDao;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.database.schema.core.QueueEntryType;
import com.evtetix.android.app.operadora.log.LogLevel;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sim.TelephonyDumper;
import com.evtetix.android.app.operadora.cellinfo.CellRecord;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncPayloadBuilder {

    private final Context context;
    private final AppSettings settings;
    private final JSONObject payload = new JSONObject();
    private JSONObject response = null;

    public SyncPayloadBuilder(Context context) {
        this.context = context;
        this.settings = AppSettings.getInstance(context);
    }

    public JSONObject getPayload() {
        return payload;
    }

    /**
     * We create account id from two Base64 encoded SHA-256 digests: one of the account (e-mail)
     * and one of the account followed by 'operadoraddd'.
     *
     * @param account Account
     * @return Account ID
     */
    private String hashAccountId(String account) {
        // The ID joins two unpadded Base64 SHA-256 digests. Each digest is 32 bytes, which gives
        // 43 characters, so the ID is always 86 characters. getBytes() uses the platform default
        // charset. The same name always gives the same ID, so addSubscription's accountId matches
        // the one sent by addAccounts.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(account.getBytes());
            byte[] sha = md.digest();
            StringBuilder token = new StringBuilder();
            token.append(Base64.encodeToString(sha, Base64.NO_WRAP | Base64.NO_PADDING)); // first part
            md.reset();
            md.update(account.getBytes());
            // The second digest covers the account bytes followed by the suffix bytes, so it
            // differs from the first part.
            md.update("operadoraddd".getBytes());
            sha = md.digest();
            token.append(Base64.encodeToString(sha, Base64.NO_WRAP | Base64.NO_PADDING));   // second part

            return token.toString();
        }
        catch (NoSuchAlgorithmException e) {
            Logger.error(context, e.toString(), e);
            // Java requires every platform to provide SHA-256, so this branch is not expected to
            // run. Wrapping the exception keeps callers declaring only JSONException.
            throw new RuntimeException(e);
        }

    }

    /**
     * Add Google accounts that are registered on the device.
     *
     * @throws JSONException in case of JSON build error
     */
    protected void addAccounts() throws JSONException {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // The array starts empty, so any exception from the lookup is ignored and the loop does
        // nothing. In that case no "accounts" key is added.
        Account[] accounts = new Account[0];
        try {
            accounts = accountManager.getAccountsByType("com.google");
        } catch (Exception e) {
        }
        JSONArray accountsJson = new JSONArray();
        for (Account account : accounts) {
            String accountId = hashAccountId(account.name);
            JSONObject accountJson = new JSONObject();
            accountJson.put("accountId", accountId);
            accountJson.put("email", account.name);
            accountJson.put("type", account.type);
            accountsJson.put(accountJson);
        }
        // "accounts" is left out rather than sent as an empty array. "userId" goes out only after
        // the server has assigned one through processUserSettings.
        if (accountsJson.length() > 0) {
            payload.put("accounts", accountsJson);
        }
        if (settings.getUserId() != null) {
            payload.put("userId", settings.getUserId());
        }

    }

    /**
     * Get contacts that need to be synced. We'll limit numbers to 200 per request.
     * @throws JSONException in case of JSON build error
     *
     * @return Boolean indicating if we are sending contacts
     */
    protected boolean addContacts() throws JSONException {
        ContactIndexer indexer = ContactIndexer.getInstance(context);
        Cursor cursor = indexer.queryPendingLookups();
        JSONArray contactsToRemove = new JSONArray();
        JSONArray contactsToAdd = new JSONArray();
        Logger.debug(context, "Adding contacts: " + cursor.getCount());
        boolean ret = false;
        // ret is true whenever the cursor has rows, including when more than 200 exist and only
        // the first 200 are sent.
        if (cursor.getCount() > 0) {
            ret = true;
        }
        if (cursor.moveToFirst()) {
            long index = 0;
            // At most 200 rows are sent per request, so 450 pending rows produce 200 entries here.
            // Only the number is sent; lastChangeDate and status are read only for the debug log.
            while (index < WsClient.CONTACTS_PER_REQUEST && !cursor.isAfterLast()) {
                JSONObject contact = new JSONObject();
                String number =  cursor.getString(cursor.getColumnIndex("_id"));
                long lastChangeDate = cursor.getLong(cursor.getColumnIndex("last_change_date"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                Logger.debug(context, "Adding contact: " + number + " - " + lastChangeDate + " - " + status + " - " + System.currentTimeMillis());
                contact.put("number", number);
                contactsToAdd.put(contact);
                cursor.moveToNext();
                index++;
            }
            // Both arrays are added only when the cursor has a first row. contactsToRemove is sent
            // empty.
            payload.put("contactsToAdd", contactsToAdd);
            payload.put("contactsToRemove", contactsToRemove);
        }
        cursor.close();
        return ret;
    }

    /**
     * Add current LAC read from SIM card. Sending LAC to server is an option if LAC location is not available
     *
     * @throws JSONException in case of JSON build error
     */
    protected void addCurrentLac() throws JSONException {
        SimManager simManager = SimManager.getInstance(context);
        // Only send the LAC when no area code could be found by the locator
        if (Locator.findAreaCodeForOperators(context) == null && simManager.isMultiSimSupported() && simManager.getSims().size() > 0) {
            // Read current LAC from SIM
            JSONObject lac = new JSONObject();
            if (simManager.getSims().size() > 0) {
                // Only the first SIM's cell records are used. The first record with a positive LAC
                // and MCC supplies "currentLac". If no record qualifies, the key is not added.
                List<CellRecord> records = SimManager.getInstance(context).getReader().getCarriers(simManager.getSims().get(0));
                for (CellRecord rec: records) {
                    if (rec != null && rec.getLac() != null && rec.getLac() > 0 && rec.getMcc() != null &&
                            rec.getMcc() > 0 && rec.getMcc() != null && rec.getMcc() > 0) {
                        // MNC is not checked. JSONObject.put with a null value removes the key, so
                        // "mnc" is absent when the record has none.
                        lac.put("mcc", rec.getMcc());
                        lac.put("mnc", rec.getMnc());
                        lac.put("lac", rec.getLac());
                        lac.put("type", rec.getCellName());
                        payload.put("currentLac", lac);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Add version string of the operadora application + other version info
     * @throws JSONException in case of JSON build error
     */
    protected void addVersionInfo() throws JSONException {
        payload.put("version", AppSettings.getInstance(context).getVersion());
        payload.put("lastBroadcastProcessed", AppSettings.getInstance(context).getLastMessageId());

        // Versions of numbering information
        boolean isInUpdate = DatabaseUpgrader.isLoading();
        CarrierRepository repository = CarrierRepository.getInstance(context);
        Map<String, Long> versions = repository.getVersions();
        // While DatabaseUpgrader reports an import in progress, these three versions are left out
        // of the payload. All other versions are always sent.
        for (Map.Entry<String, Long> entry : versions.entrySet()) {
            if (isInUpdate && (entry.getKey().equals("radioPrefixVersion") ||
                    entry.getKey().equals("lacVersion") || entry.getKey().equals("networkVersion"))) {
                continue;       // Skip processing these version if import is running
            }
            payload.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Ask for synchronization
     *
     * @throws JSONException in case of JSON build error
     */
    protected void addSyncRequest() throws JSONException {
        payload.put("syncRequest", true);
    }

    /**
     * Add information about the device.
     *
     * @throws JSONException in case of JSON build error
     */
    protected void addDeviceInfo(boolean syncing) throws JSONException {
        JSONObject device = new JSONObject();
        // Identify device
        device.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("deviceString", Build.DEVICE);
        device.put("androidVersion", Build.VERSION.RELEASE);
        device.put("androidSDK", Build.VERSION.SDK);
        device.put("productString", Build.PRODUCT);
        if (settings.getGcmId() != null) {
            device.put("gcmId", settings.getGcmId());
        }
        if (SimManager.getInstance(context).isMultiSimSupported()) {
            // maxSims is the number of SIMs currently reported, and it is sent only on multi-SIM
            // capable devices.
            device.put("maxSims", SimManager.getInstance(context).getSims().size());
        }
        // The telephony dump is added only during a sync, and only when the server has requested
        // it through resendFullDeviceInfo.
        if (syncing && settings.isFullDeviceInfoRequested()) {
            device.put("multiSimAPIDetection", TelephonyDumper.dumpTelephony(context));

            // The request flag is cleared only once the dump has been added.
            settings.setResendFullDeviceInfo(false);
            settings.save();
        }

        payload.put("device", device);
    }

    /**
     * Add logs
     * @throws JSONException in case of JSON building error
     */
    protected boolean addLogs() throws JSONException {
        QueueDao queueDao = QueueDao.getInstance(context);
        JSONArray logs = new JSONArray();
        List<JSONObject> list = queueDao.getUnsentLogEntries();
        for (JSONObject log : list) {
            logs.put(log);
        }
        boolean ret = false;
        if (logs.length() > 0) {
            ret = true;
            payload.put("logs", logs);
            // Queued entries are deleted as soon as they are copied into the payload. This class
            // never restores them.
            queueDao.deleteUnsentLogEntries();
        }
        return ret;
    }

    /**
     * Add message acknowledgments
     * @throws JSONException in case of JSON building error
     */
    protected List addMessageAcks() throws JSONException {
        QueueDao queueDao = QueueDao.getInstance(context);
        JSONArray ids = new JSONArray();
        List<Long> list = queueDao.getUnsentMsgAckIds();
        for (Long id : list) {
            ids.put(id);
        }
        if (ids.length() > 0) {
            payload.put("messageAcks", ids);
        }
        // Returns the same ids that went into messageAcks, or an empty list when there are none.
        return list;
    }

    /**
     * Add network info located in our own database.
     *
     * @throws JSONException in case of JSON building error
     */
    protected boolean addLacs() throws JSONException {
        QueueDao queueDao = QueueDao.getInstance(context);
        JSONArray lacInfo = new JSONArray();
        List<JSONObject> lacs = queueDao.getUnsentNetInfo();
        for (JSONObject lac : lacs) {
            lacInfo.put(lac);
        }
        boolean ret = false;
        if (lacInfo.length() > 0) {
            // Unlike addLogs, entries are not removed from the queue here.
            payload.put("lacs", lacInfo);
            ret = true;
        }
        return ret;
    }

    /**
     * Add information about origin application that requested the number lookup
     *
     * @throws JSONException in case of JSON building error
     */
    protected void addOrigin(String origin) throws JSONException {
        if (origin != null) {
            payload.put("origin", origin);
        }
    }

    /**
     * Add numbers that were created for lookup. This is used in lookup by unsaved number.
     *
     * @param numbers List of unsaved numbers that we need to lookup.
     * @throws JSONException in case of JSON building error
     */
    protected void addNumbers(List numbers) throws JSONException {
        JSONArray numbersJson = new JSONArray();
        // This is an unchecked cast, so a non-String element fails with ClassCastException inside
        // the loop. An empty list still sends "numbers" as an empty array.
        List<String> phoneList = (List<String>) numbers;
        for (String number : phoneList) {
            numbersJson.put(number);
        }
        payload.put("numbers", numbersJson);

    }

    /**
     * Add subscription tokens to be verified.
     *
     * @return Boolean indicating if subscription verification is in progress
     */
    protected boolean addSubscription() throws JSONException {
        AppSettings settings = AppSettings.getInstance(context);
        String subscriptionInfoStr = settings.getPurchaseInfo();
        // if the json is empty return false
        if (subscriptionInfoStr == null || subscriptionInfoStr.equals("")) {
            return false;
        }
        // A stored string that is not valid JSON throws JSONException to the caller.
        JSONObject subscriptionInfo = new JSONObject(subscriptionInfoStr);
        // if json does not contain new tokens return false
        if (!subscriptionInfo.has("newTokens")) {
            return false;
        }
        JSONArray newTokens = subscriptionInfo.getJSONArray("newTokens");
        // if no new tokens return false
        if (newTokens.length() <= 0) {
            return false;
        }
        // Add new tokens
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Unlike addAccounts, exceptions from the account lookup propagate.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        JSONObject payloadSubscriptionInfo = new JSONObject();
        payloadSubscriptionInfo.put("billingTokens", newTokens);
        if (accounts != null && accounts.length > 0) {
            // Only the first Google account is used, hashed the same way as in addAccounts.
            payloadSubscriptionInfo.put("accountId", hashAccountId(accounts[0].name));
        }
        payload.put("subscription", payloadSubscriptionInfo);

        return true;
    }

    /**
     * Process extra JSONs (e.g. hook), that are included in payload by children classes
     */
    protected void processHook() {}

    /**
     * Process JSONs related to the contacts that were previously queried to the server
     * @throws JSONException in case of JSON building error
     */
    protected void processNumberOperators() throws JSONException {
        if (response.has("numberOperators")) {
            Logger.debug(context, "Processing number operators");
            JSONArray numberOperators = response.getJSONArray("numberOperators");
            Logger.debug(context, "NumberOperators array is included!");
            QueueDao dao = QueueDao.getInstance(context);
            for (int i = 0; i < numberOperators.length(); i++) {
                JSONObject numberOperator = numberOperators.getJSONObject(i);
                dao.enqueue(QueueEntryType.NEW_OPERATORS, numberOperator.toString());
            }
            ContactManager.getInstance(context).updateNumberOperators();
        }
    }

    /**
     * Process user settings received from server. This also validates version of the Operadora application
     * and allows the server to set user settings from Android side (e.g. subscribe user remotely)
     */
    protected void processUserSettings() throws JSONException {
        AppSettings settings = AppSettings.getInstance(context);
        if (response.has("userId")) {
            settings.setUserId(response.getString("userId"));
        }
        if (response.has("recommendedVersion")) {
            settings.setRecommendedVersion(response.getInt("recommendedVersion"));
        }
        // mustUpgrade and resendFullDeviceInfo are only ever set to true here. A false value in
        // the response leaves the stored value unchanged.
        if (response.has("mustUpgrade") && response.getBoolean("mustUpgrade")) {
            settings.setMustUpgrade(true);
        }

        if (response.has("resendFullDeviceInfo") && response.getBoolean("resendFullDeviceInfo")) {
            settings.setResendFullDeviceInfo(true);
        }

        if (response.has("serverLogLevel")) {
            // valueOf throws IllegalArgumentException for an unknown name. That is not a
            // JSONException, so it escapes processResponse and the later steps are skipped.
            LogLevel logLevel = LogLevel.valueOf(response.getString("serverLogLevel"));
            settings.setServerLogLevel(logLevel);
            Logger.setMinLevel(logLevel);
            // Clear the flag once the server asks for error level or above
            if (logLevel.ordinal() >= LogLevel.ERROR.ordinal() && settings.isVerboseLogging()) {
                settings.setVerboseLogging(false);
            }
        }
        settings.save();

    }

    /**
     * Process network data received from the server.
     *
     * @throws JSONException in case of JSON building error
     */
    protected void processNetworkData() throws JSONException {
        CarrierRepository repository = CarrierRepository.getInstance(context);
        // The flag is reset to false whenever the key is missing from the response, not only when
        // the server sends false.
        settings.setMoreServerInfoAvailable(response.has("moreServerInfoAvailable") && response.getBoolean("moreServerInfoAvailable"));
        settings.save();

        // Sections are saved in this order: carriers, operators, networks, lacs, areaCodes,
        // radioPrefixes. A missing required field throws and stops the remaining sections, while
        // earlier entries stay saved.
        if (response.has("carriers")) {
            JSONArray carriers = response.getJSONArray("carriers");
            for (int i = 0; i < carriers.length(); i++) {
                JSONObject carrier = carriers.getJSONObject(i);
                repository.saveCarrier(carrier.getString("code"), carrier.getString("name"), carrier.getString("status"),
                        carrier.getLong("version"));
            }
        }
        if (response.has("operators")) {
            JSONArray operators = response.getJSONArray("operators");
            for (int i = 0; i < operators.length(); i++) {
                JSONObject operator = operators.getJSONObject(i);
                String defaultCarrierCode = null;
                // defaultCarrierCode is optional and is null when absent.
                if (operator.has("defaultCarrierCode")) {
                    defaultCarrierCode = operator.getString("defaultCarrierCode");
                }
                repository.saveOperator(operator.getLong("id"), operator.getString("name"),
                        operator.getString("displayName"), operator.getString("type"),
                        defaultCarrierCode, operator.getString("status"), operator.getLong("version"));
            }
        }
        if (response.has("networks")) {
            JSONArray networks = response.getJSONArray("networks");
            for (int i = 0; i < networks.length(); i++) {
                JSONObject network = networks.getJSONObject(i);
                Long operatorId = null;
                if (network.has("operator")) {
                    operatorId = network.getLong("operator");
                }
                repository.saveNetwork(network.getLong("id"), network.getString("mcc"), network.getString("mnc"),
                        network.getString("type"), operatorId, network.getString("name"),
                        network.getString("status"), network.getLong("version"));
            }
        }
        if (response.has("lacs")) {
            JSONArray lacs = response.getJSONArray("lacs");
            for (int i = 0; i < lacs.length(); i++) {
                JSONObject lac = lacs.getJSONObject(i);
                repository.saveLac(lac.getLong("id"), lac.getLong("lac"),
                        lac.getString("mcc"), lac.getString("mnc"), lac.getString("type"), lac.getString("areaCode"),
                        lac.getString("status"), lac.getLong("version"));
            }
        }
        if (response.has("areaCodes")) {
            JSONArray areaCodes = response.getJSONArray("areaCodes");
            for (int i = 0; i < areaCodes.length(); i++) {
                JSONObject areaCode = areaCodes.getJSONObject(i);
                String region = null;
                Long ninthDigitStartDate = null;
                // region and ninthDigitStartDate are optional and are null when absent.
                if (areaCode.has("region")) {
                    region = areaCode.getString("region");
                }
                if (areaCode.has("ninthDigitStartDate")) {
                    ninthDigitStartDate = areaCode.getLong("ninthDigitStartDate");
                }
                repository.saveAreaCode(areaCode.getString("code"), ninthDigitStartDate,
                        region, areaCode.getString("status"), areaCode.getLong("version"));
            }
        }
        if (response.has("radioPrefixes")) {
            JSONArray radioPrefixes = response.getJSONArray("radioPrefixes");
            for (int i = 0; i < radioPrefixes.length(); i++) {
                JSONObject radioPrefix = radioPrefixes.getJSONObject(i);
                repository.savePrefixRange(radioPrefix.getString("start_prefix"), radioPrefix.getString("end_prefix"),
                        radioPrefix.getString("status"), radioPrefix.getLong("version"));
            }
        }
    }

    /**
     * Process area code JSON received from server. This is used to update us about area code of current phone location.
     *
     * @throws JSONException in case of JSON building error
     */
    protected void processCurrentAreaCode() throws JSONException {
        if (response.has("currentAreaCode")) {
            JSONObject areaCodeJson = response.getJSONObject("currentAreaCode");
            Long operatorId = null;
            if (areaCodeJson.has("operator")) {
                operatorId = areaCodeJson.getLong("operator");
            }
            CarrierRepository repository = CarrierRepository.getInstance(context);
            // The current network and LAC are saved with status NORMAL and version 0. The network
            // and the LAC share the same mcc, mnc and type.
            repository.saveNetwork(areaCodeJson.getLong("netId"),
                    areaCodeJson.getString("mcc"), areaCodeJson.getString("mnc"), areaCodeJson.getString("type"),
                    operatorId, areaCodeJson.getString("netName"), "NORMAL", 0l);
            repository.saveLac(areaCodeJson.getLong("lacId"),
                    areaCodeJson.getLong("lac"), areaCodeJson.getString("mcc"), areaCodeJson.getString("mnc"),
                    areaCodeJson.getString("type"),  areaCodeJson.getString("areaCode"), "NORMAL", 0l);

        }

    }

    /**
     * Process incoming broadcast messages
     *
     * @throws JSONException in case of JSON building error
     */
    protected void processBroadcastMessages() throws JSONException {
        if (response.has("broadcastMessages")) {
            QueueDao dao = QueueDao.getInstance(context);
            JSONArray items = response.getJSONArray("broadcastMessages");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Broadcast messages are queued here, while processMessages hands each private
                // message straight to MessageReceiver.
                dao.enqueueBroadcast(item);
            }
        }
    }

    /**
     * Process subscription status received from the server.
     */
    protected void processSubscription() {
        boolean broadcast = false;
        // Every exception here is caught and logged, so a bad subscription reply never stops
        // processResponse from running the later steps.
        try {
            AppSettings settings = AppSettings.getInstance(context);
            String subscriptionExp = settings.getSubscriptionEndDate();
            if (response.has("subscription")) {
                JSONObject subscription = response.getJSONObject("subscription");
                // subscriptionActive is required. A broadcast goes out only when the end date
                // changes, or when the subscription turns inactive while an end date was stored.
                if (subscription.getBoolean("subscriptionActive")) {
                    if (subscription.has("subscriptionEndDate")) {
                        String expire = subscription.getString("subscriptionEndDate");
                        if (subscriptionExp == null || !subscriptionExp.equals(expire)) {
                            broadcast = true;
                            settings.setSubscriptionEndDate(subscription.getString("subscriptionEndDate"));
                        }
                    }
                }
                else {
                    if (subscriptionExp != null) {
                        broadcast = true;
                    }
                    settings.setSubscriptionEndDate(null);
                }
                String subscriptionInfoStr = settings.getPurchaseInfo();
                if (subscriptionInfoStr != null && !subscriptionInfoStr.equals("")) {
                    // Update subscription info tokens object.
                    JSONObject subscriptionInfo = new JSONObject(subscriptionInfoStr);
                    if (subscriptionInfo.has("newTokens")) {
                        JSONArray newTokens = subscriptionInfo.getJSONArray("newTokens");
                        JSONArray stillNewTokens = new JSONArray();
                        // When local newTokens exist, the server's subscription object must carry
                        // billingTokens. If it is absent, getJSONArray throws and the catch below
                        // skips the rest, including both saves.
                        JSONArray subscriptionInfoBillingTokens = subscription.getJSONArray("billingTokens");
                        JSONArray subscriptionInfoTokensToConsume = new JSONArray();
                        // Check for each of our "new tokens" if server replied that it was successfully confirmed
                        if (subscriptionInfo.has("tokensToConsume")) {
                            subscriptionInfoTokensToConsume = subscriptionInfo.getJSONArray("tokensToConsume");
                        }
                        for (int i = 0; i < newTokens.length(); i++) {
                            // If server replied with same token, we will set it to "to consume"
                            boolean tokenFound = false;
                            // Search for same token
                            for (int j = 0; j < subscriptionInfoBillingTokens.length(); j++) {
                                // A token the server echoes back in billingTokens moves from
                                // newTokens to tokensToConsume, and unmatched tokens stay new for
                                // the next addSubscription. For example, newTokens [a, b] with
                                // server billingTokens [b] leaves newTokens [a] and adds b to
                                // tokensToConsume.
                                if (subscriptionInfoBillingTokens.getString(j).equals(newTokens.getString(i))) {
                                    tokenFound = true;
                                    // Add token at the j position to consume array
                                    String tokenToAdd = subscriptionInfoBillingTokens.getString(j);
                                    // The duplicate check is a substring search over the array's
                                    // JSON text, not a comparison of elements.
                                    if (!subscriptionInfoTokensToConsume.toString().contains(tokenToAdd)) {
                                        subscriptionInfoTokensToConsume.put(tokenToAdd);
                                    }
                                    break;
                                }
                            }
                            if (!tokenFound) {
                                stillNewTokens.put(newTokens.getString(i));
                            }
                        }
                        subscriptionInfo.put("newTokens", stillNewTokens);
                        subscriptionInfo.put("tokensToConsume", subscriptionInfoTokensToConsume);
                        settings.setPurchaseInfo(subscriptionInfo.toString());
                    }
                }

            }
            settings.save();
            if (broadcast) {
                Intent intent = new Intent("com.operadoraddd.SUBSCRIPTION_INFO_UPDATED");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // The check time is reset only after a broadcast. It is set after the first save,
                // so it needs its own save.
                settings.setLastSubscriptionCheck(0l);
                settings.save();
            }
        }
        catch (Exception ex) {
            Logger.error(context, ex);
        }

    }

    /**
     * Process JSON response from the server. This method will provide data saved as responses on different commands
     * of this payload (please see function description of processSomething methods)
     *
     * @param response JSON response received from the server
     * @throws JSONException in case of JSON building error
     */
    public void processResponse(JSONObject response) throws JSONException {
        // Every process* method reads this field, so none of them may be called before this
        // assignment. The steps run in this order, and a JSONException or runtime error in any
        // step except processSubscription skips all later steps. Steps that already ran keep their
        // saved results.
        this.response = response;

        // Process received values
        this.processCurrentAreaCode();
        this.processUserSettings();
        this.processNumberOperators();
        this.processSubscription();
        this.processNetworkData();
        // Subclasses override processHook to handle extra keys. It runs after network data and
        // before any messages.
        this.processHook();
        this.processMessages();
        this.processBroadcastMessages();
    }

    /**
     * Process incoming private messages received from server
     *
     * @throws JSONException in case of JSON building error
     */
    protected void processMessages() throws JSONException {
        if (response.has("messages")) {
            JSONArray items = response.getJSONArray("messages");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Each message is handled as soon as it is read, in array order.
                MessageReceiver.handleMessageJson(context, item);
            }
        }
    }

}
