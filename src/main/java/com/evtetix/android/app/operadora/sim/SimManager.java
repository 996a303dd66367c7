/*
 * Process-wide singleton that reconciles the SIMs a SimReader currently reports with the per-SIM
 * settings stored in AppSettings as a JSON array. It keeps two lists: activeSims, rebuilt from the
 * reader on every load, and configuredSims, read once per instance and saved back after each load.
 * During a load each reported SIM copies the details of the configured SIM with the same key, or
 * receives defaults and joins the configured list. The reader comes from a saved name or from
 * detection, and reloadConfig forces detection again. Only reloadConfig is synchronized; the lists
 * themselves have no locking.
 */
package com.evtetix.android.app.operadora.sim;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.multisim.SimReader;
import com.evtetix.android.app.operadora.multisim.SingleSimReader;
import com.evtetix.android.app.operadora.sync.Locator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimManager {
    /**
     * Created with the first context passed in; contexts given to later calls are ignored.
     */
    private static SimManager instance;
    private final Context context;
    private SimReader reader;
    private List activeSims;
    private List configuredSims;

    public static SimManager getInstance(Context context) {
        if (instance == null) {
            instance = new SimManager(context);
        }
        return instance;
    }

    private SimManager (Context context) {
        this.context = context;
        // Failures are only logged, so reader and the lists may still be null afterwards; hasSims
        // checks for that.
        try {
            // The reader must be set before loadSims, because the legacy upgrade asks it for
            // subscriptions.
            reader = loadReader(false);
            loadSims();
        }
        catch (Exception e) {
            Logger.error(context, e);
        }
    }

    public List<SimInfo> getActiveSims() {
        if (activeSims == null) {
            loadSims();
        }
        // Returns a new list, so callers can add or remove entries without touching the manager's.
        // The SimInfo objects are shared, though, and putDetail on them changes the manager's
        // copies.
        return new ArrayList(activeSims);
    }

    public List<SimInfo> getSims() {
        return getActiveSims();
    }

    public SimReader getReader() {
        return reader;
    }

    /**
     * True when a reader other than the plain single-SIM one was detected.
     */
    public boolean isMultiSimSupported() {
        return reader != null && reader.getClass() != SingleSimReader.class;
    }

    public boolean isIdenNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int netType = telephonyManager.getNetworkType();
        return netType == TelephonyManager.NETWORK_TYPE_IDEN;
    }

    /**
     * Rebuilds activeSims from the reader, merges in stored settings, then saves configuredSims.
     * With no reader or no subscription list, activeSims ends up empty and nothing is saved.
     */
    private void loadSims() {
        Logger.debug(context, "Reading sims");

        activeSims = new ArrayList();

        // Stored settings are read only on the first load; later loads work on the list already in
        // memory.
        if (configuredSims == null) {
            Logger.debug(context,"Will read configured sims");
            readConfiguredSims();
        }

        if (reader != null && reader.getSubscriptions() != null) {
            // Iterates a copy of the reader's list, so the loop does not depend on that list
            // staying unchanged.
            for (Object o : new ArrayList(reader.getSubscriptions())) {
                SimInfo sim = (SimInfo) o;

                Logger.debug(context,"Reading sim: " + sim);

                activeSims.add(sim);

                boolean configFound = false;

                for (Object o1 : configuredSims) {
                    SimInfo c = (SimInfo) o1;
                    if (c.equals(sim)) {
                        // Defaults fill any gaps in the stored entry before its six details are
                        // copied onto the reader's object, which keeps its own identifiers.
                        applyDefaults(c);
                        sim.putDetail("enabled", c.getEnabled());
                        sim.putDetail("areaCode", c.getAreaCode());
                        sim.putDetail("alwaysCollect", c.getAlwaysCollect());
                        sim.putDetail("carrier", c.getCarrier());
                        sim.putDetail("carrierCell", c.getCarrierCell());
                        sim.putDetail("carrierIntl", c.getCarrierIntl());
                        configFound = true;
                        break;
                    }
                }

                // An unknown SIM gets defaults, and the same object is appended to configuredSims
                // so that it is saved below.
                if (!configFound) {
                    Logger.debug(context,"Setting defaults for sim: " + sim);
                    applyDefaults(sim);
                    configuredSims.add(sim);
                }

                Logger.debug(context,"Sim Ok: " + sim);
            }

            Logger.debug(context,"Saving sims");
            saveSims();
        }
    }

    private void readConfiguredSims() {
        // When the legacy preferences were migrated, the stored JSON is not read on this pass, and
        // configuredSims holds only the upgraded SIMs.
        boolean upgraded = upgradeOldSims();

        if (!upgraded) {
            configuredSims = new ArrayList();

            String storedSims = AppSettings.getInstance(context).getSims();
            // Missing or blank storage gives an empty list. A record whose simKey does not match
            // its fields makes SimInfo throw IllegalStateException, which is not caught here.
            if (storedSims != null && !storedSims.trim().equals("")) {
                try {
                    JSONArray array = new JSONArray(storedSims);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        SimInfo sim = new SimInfo(obj);
                        applyDefaults(sim);
                        configuredSims.add(sim);
                    }
                } catch (JSONException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Forces a fresh detection. If that fails the previous reader stays, and the SIM lists are
     * rebuilt either way.
     */
    public synchronized void reloadConfig() {
        try {
            this.reader = loadReader(true);
        }
        catch (Exception e) {
            Logger.error(context, e);
        }
        refreshSims();
    }


    public void refreshSims() {
        try {
            // The reader re-reads its subscriptions before the lists are rebuilt; any failure,
            // including a null reader, is only logged.
            reader.refresh();
            loadSims();
        }
        catch (Exception e) {
            Logger.error(context, e);
        }
    }

    /**
     * Removal goes by key equality and touches only configuredSims. If the reader still reports
     * the card, the next load adds it back with defaults.
     */
    public void removeSim(SimInfo sim) {
        configuredSims.remove(sim);
        saveSims();
    }

    /**
     * Writes every configured SIM as one JSON object: simKey, then identifiers, then details, with
     * details winning on a shared name. org.json drops a key whose value is null, so cleared
     * carrierCell or carrierIntl fields are not stored.
     */
    public void saveSims() {
        JSONArray array = new JSONArray();
        for (Object o : configuredSims) {
            SimInfo sim = (SimInfo) o;
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("simKey", sim.getKey());
                Map fields = new HashMap();
                fields.putAll(sim.getIdentifiers());
                fields.putAll(sim.getDetails());
                for (Object o1 : fields.entrySet()) {
                    Map.Entry<String, Object> entry = (Map.Entry<String, Object>) o1;
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);

            }
            Logger.debug(context, "Sim saving " + jsonObject);
            array.put(jsonObject);
        }

        // The whole array replaces the stored string and is saved straight away.
        String data = array.toString();
        AppSettings settings = AppSettings.getInstance(context);
        settings.setSims(data);
        settings.save();

        Logger.debug(context,"Saved");
    }

    public void saveSimsAsync() {
        // Runs saveSims on an AsyncTask worker thread and returns at once.
        new SimSaveTask(this).execute(null, null, null);
    }

    private SimReader loadReader(boolean forceRedetect) {
        String savedName = null;
        SimReader reader = null;

        savedName = AppSettings.getInstance(context).getSimReaderName();

        // A saved reader name is used unless redetection is forced; if no reader can be created
        // from it, detection runs. The detected reader's name is not stored here.
        if (!forceRedetect && savedName != null) {
            reader = SimReader.create(context, savedName);
            Logger.info(context, "Using saved: " + savedName);
            if (reader != null) {
                return reader;
            }
        }

        reader = SimReader.detect(context);

        return reader;
    }


    /**
     * Replaces every entry with the same key in both lists by the given object. A null or unknown
     * SIM changes nothing, and nothing is saved.
     */
    public void updateSim(SimInfo sim) {
        if (sim != null) {
            for (int i = 0; i < activeSims.size(); i++) {
                if (sim.equals(activeSims.get(i))) {
                    activeSims.set(i, sim);
                }
            }
            for (int i = 0; i < configuredSims.size(); i++) {
                if (sim.equals(configuredSims.get(i))) {
                    configuredSims.set(i, sim);
                }
            }
        }
    }

    /**
     * Fills in a missing area code from the locator and a missing carrier from the operator code.
     */
    private void applyDefaults(SimInfo sim) {
        Logger.debug(context,"Setting area code");
        if (sim.getAreaCode() == null) {
            AreaCode code = Locator.lookupAreaCode(context, null);
            if (code != null) {
                sim.putDetail("areaCode", code.getAreaCode());
            }
        }

        Logger.debug(context,"Setting carrier");
        if (sim.getCarrier() == null) {
            Integer carrier = null;

            String operator = sim.getOperator();
            String operatorName = sim.getOperatorName();

            // SPECIFIC DETECTION

            if (operator == null || operator.startsWith("724")) {
                // Only a null operator or one starting with 724 is mapped, and the digits after
                // the first three are the network code. "72405" gives 5 and carrier 21, and
                // "72410" gives 10 and carrier 15. A null operator gives "", whose parse fails, so
                // carrier stays null.
                String codeStr = operator == null ? "" : operator.substring(3);

                operatorName = operatorName == null ? null : operatorName.toUpperCase(Locale.getDefault());

                Integer code;
                try {
                    code = Integer.valueOf(codeStr);
                } catch (Exception e) {
                    code = null;
                }

                // map the network code to a carrier code
                if (code != null) {
                    // Codes not listed leave carrier null.
                    switch (code) {
                        case 2:
                        case 3:
                        case 4:
                        case 8:
                        case 35:
                        case 45:
                        case 55:
                            carrier = 41;
                            break;
                        case 6:
                        case 10:
                        case 11:
                        case 23:
                        case 75:
                        case 245:
                        case 125:
                        case 115:
                            carrier = 15;
                            break;
                        case 5:
                        case 65:
                            carrier = 21;
                            break;
                        case 7:
                        case 34:
                        case 32:
                        case 33:
                        case 355:
                            carrier = 12;
                            break;
                        case 16:
                        case 24:
                        case 31:
                        case 175:
                        case 325:
                            carrier = 31;
                            break;
                    }
                }
            }

            // An unmapped carrier is stored as "-1". The cell and international carriers are
            // cleared whenever the main carrier was filled here.
            sim.putDetail("carrier", Integer.toString(carrier == null ? -1 : carrier));
            sim.putDetail("carrierCell", null);
            sim.putDetail("carrierIntl", null);
        }

        if (sim.getEnabled() == null) {
            sim.putDetail("enabled", true);
        }

        if (sim.getAlwaysCollect() == null) {
            sim.putDetail("alwaysCollect", false);
        }

        Logger.debug(context, "Done setting");
    }

    public boolean hasSims() {
        // False until a reader exists and has reported at least one SIM; this also covers a
        // constructor that failed part way.
        return reader != null && activeSims != null && activeSims.size() > 0;
    }

    /**
     * Migrates settings from an older preferences layout: a comma-separated "simChips" list of
     * keys plus per-key entries. Returns true only when that list was found, and removes the list
     * at the end, so the migration runs once.
     */
    private boolean upgradeOldSims() {
        boolean result = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String chips = prefs.getString("simChips", null);
        if (chips != null && !chips.trim().equals("")) {
            // step 0: create keys with old operator data
            Logger.info(context, "Upgrading from old sims");
            String[] simKeys = chips.split(",");
            // An older global operator setting is copied to per-key entries for every listed key,
            // and the global entries are removed.
            if (prefs.getInt("operator", -1) != -1) {
                String areaCode = prefs.getString("areaCode", "");
                int operator = prefs.getInt("operator", -1);
                int operatorCell = prefs.getInt("operatorCell", -1);
                int operatorIntl = prefs.getInt("operatorIntl", -1);

                // create active chips
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : simKeys) {
                    editor.putString(key + "areaCode", areaCode);
                    editor.putInt(key + "operator", operator);
                    editor.putInt(key + "operatorCell", operatorCell);
                    editor.putInt(key + "operatorIntl", operatorIntl);
                    chips += (chips.equals("") ? "" : ",") + key;
                }
                editor.putString("simChips", chips);
                editor.remove("operator");
                editor.remove("operatorCell");
                editor.remove("operatorIntl");
                editor.commit();
                Logger.info(context, "Old sims created: " + chips);
            }

            // Needs reader to be set already, or this line throws.
            List knownSims = getReader().getSubscriptions();
            // The single legacy active flag becomes the enabled flag of every upgraded SIM.
            boolean enabled = prefs.getBoolean("active", true);

            if (configuredSims == null) {
                configuredSims = new ArrayList();
            }

            // step 1: move stored config to sim details
            for (String key : simKeys) {
                // True when this legacy key contains the serial of any SIM the reader reports.
                boolean serialKnown = false;
                for (Object o1 : knownSims) {
                    serialKnown |= ((SimInfo) o1).getSerialNumber() != null && key.contains(((SimInfo) o1).getSerialNumber());
                }
                for (Object o1 : knownSims) {
                    SimInfo sim = (SimInfo) o1;
                    // A key matches the SIM whose serial it contains; a key that contains no known
                    // serial goes to the first SIM without a carrier. The break applies each key to
                    // at most one SIM.
                    if ((!serialKnown && sim.getCarrier() == null) || (sim.getSerialNumber() != null && key.contains(sim.getSerialNumber()))) {
                        // copy carrier data
                        Integer carrier = prefs.getInt(key + "operator", -1);
                        Integer carrierCell = prefs.getInt(key + "operatorCell", -1);
                        Integer carrierIntl = prefs.getInt(key + "operatorIntl", -1);
                        String areaCode = prefs.getString(key + "areaCode", null);
                        boolean alwaysCollect = prefs.getBoolean(key + "forceCollect", false);

                        // A legacy -1 means unset and becomes null; 41 becomes "41".
                        String _carrier = carrier == -1 ? null : Integer.toString(carrier);
                        String _carrierCell = carrierCell == -1 ? null : Integer.toString(carrierCell);
                        String _carrierIntl = carrierIntl == -1 ? null : Integer.toString(carrierIntl);

                        sim.putDetail("carrier", _carrier);
                        sim.putDetail("carrierCell", _carrierCell);
                        sim.putDetail("carrierIntl", _carrierIntl);
                        sim.putDetail("enabled", enabled);
                        sim.putDetail("alwaysCollect", alwaysCollect);
                        sim.putDetail("areaCode", areaCode);

                        // contains compares by key, so a SIM matched by several legacy keys is
                        // listed once, though its details come from the last key applied.
                        if (!configuredSims.contains(sim)) {
                            configuredSims.add(sim);
                            Logger.info(context, "Old sim upgraded: " + sim);
                        }
                        break;
                    }

                }
            }

            // step 3: delete old sims list
            SharedPreferences.Editor editor = prefs.edit();
            // Only the list is removed; the per-key entries remain in preferences.
            editor.remove("simChips");
            editor.commit();

            result = true;
        }

        return result;
    }
}
