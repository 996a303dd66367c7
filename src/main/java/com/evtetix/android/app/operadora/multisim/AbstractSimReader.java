package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.evtetix.android.app.operadora.sim.SimInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * SIM lookups go through HashMaps keyed by SimInfo, so they rely on SimInfo's equals and hashCode.
 * Subclasses fill the maps in refresh; a SimInfo not registered there is read through the default
 * manager.
 */
public abstract class AbstractSimReader extends SingleSimReader {

    protected final Map indexByRecord;
    protected final Map managersByRecord;
    protected final SparseArray recordsByIndex;

    public AbstractSimReader(Context context) {
        this.context = context;
        indexByRecord = new HashMap<SimInfo, Integer>();
        recordsByIndex = new SparseArray<SimInfo>();
        managersByRecord = new HashMap<SimInfo, TelephonyManager>();
        subscriptions = new ArrayList<SimInfo>();
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Mobile country code: the first three digits of the network operator code
     * of the given sim, or null if not available.
     */
    @Override
    public Integer getMcc(SimInfo sim) {
        String combined = getNetworkOperator(sim);
        // The literal "null" string counts as absent. "72410" gives 724.
        return (combined == null || combined.equals("null") || combined.length() < 3) ? null : Integer.valueOf(combined.substring(0, 3));
    }

    /**
     * Mobile network code: the digits after the first three of the network operator code
     * of the given sim, or null if not available.
     */
    @Override
    public Integer getMnc(SimInfo sim) {
        String combined = getNetworkOperator(sim);
        // A code of exactly three characters has no MNC. "72410" gives 10.
        return (combined == null || combined.equals("null") || combined.length() <= 3) ? null : Integer.valueOf(combined.substring(3));
    }

    @Override
    public String getCountryIso(SimInfo sim) {
        String countryIso = getTelephony(sim).getNetworkCountryIso();

        // A blank network ISO falls back to the single-SIM value.
        return (countryIso == null || countryIso.trim().equals("")) ? super.getCountryIso(sim) : countryIso;
    }

    private String getNetworkOperator(SimInfo sim) {
        return getTelephony(sim).getNetworkOperator();
    }

    @Override
    public SimInfo getSubscription(Integer slotIndex) {
        // Without a slot, the SIM whose serial matches the default manager's is chosen; if none
        // matches, slot 0 is used.
        if( slotIndex == null ) {
            // compare based on current sim serial number...
            String serialNumber = telephony.getSimSerialNumber();
            for( SimInfo s : subscriptions ) {
                if( s.getSerialNumber() != null && s.getSerialNumber().equals(serialNumber) ) {
                    return s;
                }
            }
            slotIndex = 0;
        }

        return recordsByIndex.size() > 0 ? (SimInfo) recordsByIndex.get(slotIndex) : null;
    }

    @Override
    public Integer getSlotIndex(SimInfo sim) {
        return (Integer) indexByRecord.get(sim);
    }

    /**
     * Gets the SIM's operator code in MCC+MNC format.
     */
    @Override
    public String getSimOperator(SimInfo sim) {
        return getTelephony(sim).getSimOperator();
    }

    /**
     * Returns the Service Provider Name (SPN), or a name looked up from the
     * sim operator code when the telephony manager gives none.
     */
    @Override
    public String getSimOperatorName(SimInfo sim) {
        String telValue = getTelephony(sim).getSimOperatorName();

        // Only null triggers the lookup; an empty name is returned as is.
        return (telValue == null) ? lookupName(getSimOperator(sim)) : telValue;
    }


    private TelephonyManager getTelephony(SimInfo sim) {
        TelephonyManager manager = (TelephonyManager) managersByRecord.get(sim);
        return manager != null ? manager : telephony;
    }

}
