/*
 * Represents one SIM card with two maps. The identifiers map holds serial number, country,
 * operator code and operator name, and the key string is derived from it at construction. The
 * details map holds per-SIM settings such as the enabled flag, area code, carrier codes and
 * always-collect. Equality and hash code use only the key, so two objects describing the same card
 * match in lists whatever their details. Objects come either from a reader's identifier map or
 * from stored JSON, whose simKey must agree with the key recomputed from the same fields.
 */
package com.evtetix.android.app.operadora.sim;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SimInfo implements Serializable {
    /**
     * Values are Strings except enabled and alwaysCollect, which are Booleans; the getters cast to
     * those types.
     */
    private final Map details = new HashMap();
    private final String key;
    /**
     * The first constructor keeps the caller's map itself, so later changes to it show in the
     * getters but never in key.
     */
    private final Map identifiers;
    /**
     * Fixed at construction, unlike getOperatorName, which reads the map on each call.
     */
    private final String operatorName;

    public SimInfo(Map identifiers) {
        key = computeKey(identifiers);
        this.identifiers = identifiers;
        operatorName = (String) identifiers.get("operatorName");
    }

    @Override
    public boolean equals(Object object) {
        // Details are ignored: two objects with the same identifiers but different carriers are
        // equal.
        return (
                object instanceof SimInfo &&
                ((SimInfo) object).key != null &&
                key != null &&
                ((SimInfo) object).key.equals(key)
        );
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public String getAreaCode() {
        return (String) details.get("areaCode");
    }

    public String getCarrier() {
        return (String) details.get("carrier");
    }

    public String getCarrierCell() {
        return (String) details.get("carrierCell");
    }

    public String getCarrierIntl() {
        return (String) details.get("carrierIntl");
    }

    public Map getDetails() {
        return details;
    }

    public String getCachedOperatorName() {
        return operatorName;
    }

    public String getOperator() {
        return (String) identifiers.get("operator");
    }

    public String getOperatorName() {
        return (String) identifiers.get("operatorName");
    }

    public String getKey() {
        return key;
    }

    public Map getIdentifiers() {
        return identifiers;
    }

    public String getSerialNumber() {
        return (String) identifiers.get("serialNumber");
    }

    /**
     * Missing values become empty fields, so the separators keep their places. Serial "ab1",
     * country "br", operator "12345" and no name give "AB1|BR|12345|". The upper case does not
     * follow the device language, so a stored key still matches after the language changes.
     */
    public static String computeKey(Map identifiers) {
        String serialNumber = (String) identifiers.get("serialNumber");
        String countryIso = (String) identifiers.get("countryIso");
        String operator = (String) identifiers.get("operator");
        String operatorName = (String) identifiers.get("operatorName");
        return (
                (serialNumber == null ? "" : serialNumber) + "|" +
                (countryIso == null ? "" : countryIso) + "|" +
                (operator == null ? "" : operator) + "|" +
                (operatorName == null ? "" : operatorName)
        ).toUpperCase(Locale.ROOT);
    }

    /**
     * Rebuilds a SIM saved by SimManager.saveSims. Only the four identifier fields and six known
     * detail fields are read, and a JSONException from either block is rethrown as
     * RuntimeException.
     */
    public SimInfo (JSONObject jsonObject) {
        identifiers = new HashMap();

        try {
            if (jsonObject.has("serialNumber")) {
                identifiers.put("serialNumber", jsonObject.getString("serialNumber"));
            }
            if (jsonObject.has("operatorName")) {
                identifiers.put("operatorName", jsonObject.getString("operatorName"));
            }
            if (jsonObject.has("operator")) {
                identifiers.put("operator", jsonObject.getString("operator"));
            }
            if (jsonObject.has("countryIso")) {
                identifiers.put("countryIso", jsonObject.getString("countryIso"));
            }
        }
        catch (JSONException ex) {
            throw new RuntimeException(ex);
        }

        key = computeKey(identifiers);
        operatorName = (String) identifiers.get("operatorName");

        try {
            // The stored simKey must equal the key rebuilt from the stored fields, otherwise
            // IllegalStateException is thrown. A record with no simKey fails in getString instead.
            if (!key.equals(jsonObject.getString("simKey"))) {
                throw new IllegalStateException();
            }

            if (jsonObject.has("enabled")) {
                details.put("enabled", jsonObject.getBoolean("enabled"));
            }
            if (jsonObject.has("areaCode")) {
                details.put("areaCode", jsonObject.getString("areaCode"));
            }
            if (jsonObject.has("carrier")) {
                details.put("carrier", jsonObject.getString("carrier"));
            }
            if (jsonObject.has("carrierCell")) {
                details.put("carrierCell", jsonObject.getString("carrierCell"));
            }
            if (jsonObject.has("carrierIntl")) {
                details.put("carrierIntl", jsonObject.getString("carrierIntl"));
            }
            if (jsonObject.has("alwaysCollect")) {
                details.put("alwaysCollect", jsonObject.getBoolean("alwaysCollect"));
            }
        }
        catch (JSONException ex){
            throw new RuntimeException(ex);
        }

    }

    /**
     * Absent means false; a stored value is returned as it is.
     */
    public Boolean getAlwaysCollect() {
        if (details.get("alwaysCollect") == null) {
            // default
            return false;
        }
        else {
            return (Boolean) details.get("alwaysCollect");
        }
    }

    /**
     * Absent means true, so a SIM with no saved setting counts as enabled.
     */
    public Boolean getEnabled() {
        if (details.get("enabled") == null) {
            // default
            return true;
        }
        else {
            return (Boolean) details.get("enabled");
        }
    }

    /**
     * The key always holds three separators, so length 3 means every field was empty. A country
     * alone gives "|BR||", which is long enough but still invalid, because a serial, name or
     * operator must be present.
     */
    public boolean isValid() {
        return (
                key != null &&
                key.length() > 3 &&
                (
                    identifiers.get("serialNumber") != null ||
                    identifiers.get("operatorName") != null ||
                    identifiers.get("operator") != null
                )
        );
    }

    /**
     * A null value is kept as a mapping to null, which the getters treat the same as absent.
     */
    public void putDetail(String key, Object value) {
        details.put(key, value);
    }

    public String toString() {
        return getKey() + " - op:" + getOperator() + " c:" + getCarrier() + " ccell:" + getCarrierCell() + " cintl:" + getCarrierIntl() + " ac:" + getAreaCode() + " enabled:" + getEnabled() + " collect:" + getAlwaysCollect();
    }
}
