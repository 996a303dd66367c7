/*
 * Reads up to four SIM slots through a multi-SIM telephony manager obtained by reflection. It
 * calls per-slot methods whose names are a base name plus a configured suffix and that take one
 * int slot argument. The constructor locates that manager, then refresh probes slots 0 to 3 and
 * registers each accepted SimInfo under its slot in two maps. Per-SIM getters find the slot of the
 * given SimInfo and ask for the suffixed property of that slot. For an unregistered SimInfo, or
 * before any SIM is registered, they defer to the single-SIM parent. Every reflective call goes
 * through invokeSimProperty, which returns null on failure.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.cellinfo.CellInfoReader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSimReader extends SingleSimReader {

    /**
     * Appended to every per-slot method name; when null, refresh does nothing.
     */
    private final String methodSuffix;

    /**
     * Stays null when the manager class is missing or the factory calls fail; invokeSimProperty
     * then calls the suffixed methods on the default telephony manager.
     */
    protected Object msimManager = null;

    protected final Map indexByRecord = new HashMap<SimInfo, Integer>();
    protected final SparseArray recordsByIndex = new SparseArray<SimInfo>();

    /**
     * Looks up a public method on the argument's runtime class taking one int parameter, and
     * returns null when there is none, so callers test for null instead of catching.
     */
    private static Method findMethod(Object clazz, String method) {
        Method out = null;
        try {
            out = clazz.getClass().getMethod(method, Integer.TYPE);
        } catch (NoSuchMethodException ex) {
        }
        return out;
    }

    /**
     * Supported when either the instance from from(context) or the one from getDefault() has the
     * suffixed serial-number method; a missing class or any reflective error gives false.
     */
    public static boolean isSupported(Context context, String suffix) {
        boolean out = true;
        try {
            Class clazz = Class.forName("android.telephony.MSimTelephonyManager");
            Method m = clazz.getMethod("from", Context.class);

            Object subObj = m.invoke(null, context);

            if (subObj != null && findMethod(subObj, "getSimSerialNumber" + suffix) != null) {
                Logger.debug(context, "Compatibility on 'from' method");
            } else {
                m = clazz.getMethod("getDefault");
                Object defaultObj = m.invoke(null);

                if (defaultObj == null || findMethod(defaultObj, "getSimSerialNumber" + suffix) == null) {
                    out = false;
                }
            }

        } catch (Exception ex) {
            Logger.info(context, "compatibility failed! " + ex);
            out = false;
        }
        return out;
    }

    public MultiSimReader(Context context, String methodSuffix) {
        this.context = context;
        this.subscriptions = new ArrayList<SimInfo>();
        this.methodSuffix = methodSuffix;

        try {
            this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Class clazz = Class.forName("android.telephony.MSimTelephonyManager");
            Method m = clazz.getMethod("from", Context.class);

            this.msimManager = m.invoke(null, context);
            // getDefault is tried when from returns null or an object lacking the suffixed method,
            // as in isSupported.
            if (this.msimManager == null || findMethod(this.msimManager, "getSimSerialNumber" + methodSuffix) == null) {
                m = clazz.getMethod("getDefault");
                this.msimManager = m.invoke(null);
            }

        } catch (ClassNotFoundException ex) {
            // A missing manager class is logged at debug level only and leaves msimManager null.
            Logger.debug(context, ex.toString(), ex);
        } catch (Exception ex) {
            Logger.error(context, ex);
        }

        // refresh runs even when msimManager is null, and then probes the default telephony
        // manager instead.
        refresh();

        Logger.info(context, "Constructor cleared! MSTMMultiSimReader sims: " + subscriptions + " - " + recordsByIndex);
    }

    // Calls the given per-slot method on the multi-sim manager, falling back to the
    // telephony manager only when the multi-sim manager lacks that method.
    protected Object invokeSimProperty(int index, String method) {
        Method getter = null;
        Object out = null;

        if( this.msimManager != null ) {
            getter = findMethod(msimManager, method);
            if( getter != null ) {
                try {
                    out = getter.invoke(msimManager, new Integer(index));
                    return out;
                } catch( Exception ex ) {
                }
            }
        }

        // Also reached when msimManager's method exists but threw; getter is then non-null, so the
        // telephony manager is not tried and null is returned.
        if (getter == null && (getter = findMethod(telephony, method)) != null ) {
            try {
                out = getter.invoke(telephony, new Integer(index));
            } catch( Exception ex ) {
            }
        }

        return out;
    }

    @Override
    public List getCarriers(SimInfo sim) {
        if (msimManager != null) {

        }
        // The given SIM is not used; cells come from the default telephony manager through the
        // reader chosen for the API level.
        return CellInfoReader.create(context).getCellInfos(telephony);
    }

    @Override
    public Integer getMcc(SimInfo sim) {
        String combined = getNetworkOperator(sim);
        // Takes the first three characters of the network operator code, e.g. "72410" gives 724; a
        // code starting with the text "null" or shorter than three characters gives null.
        return (combined == null || combined.startsWith("null") || combined.length() < 3) ? null : Integer.valueOf(combined.substring(0, 3));
    }

    @Override
    public Integer getMnc(SimInfo sim) {
        String combined = getNetworkOperator(sim);
        // Takes everything after the MCC as a number, so "72405" gives 5; a code of exactly three
        // characters gives null.
        return (combined == null || combined.startsWith("null") || combined.length() <= 3) ? null : Integer.valueOf(getNetworkOperator(sim).substring(3));
    }

    @Override
    public String getCountryIso(SimInfo sim) {

        String countryIso = null;
        if( subscriptions.size() > 0 ) {
            Integer slotIndex = getSlotIndex(sim);
            // The per-slot country is used only when subscriptions exist and the SIM has a slot; a
            // null or blank value falls back to the parent.
            if( slotIndex != null && (countryIso = (String) invokeSimProperty(slotIndex, "getNetworkCountryIso" + methodSuffix)) != null) {
                if (countryIso.trim().equals("")) {
                    countryIso = null;
                }
            }
        }

        return (countryIso == null) ? super.getCountryIso(sim) : countryIso;
    }

    private String getNetworkOperator(SimInfo sim) {
        // With no subscriptions, or a SIM whose slot is not registered, the code is rebuilt from
        // the single-SIM MCC and MNC, e.g. 724 and 10 give "72410".
        return
                subscriptions.size() > 0 && getSlotIndex(sim) != null ? (String) invokeSimProperty(getSlotIndex(sim), "getNetworkOperator" + methodSuffix) :
                (super.getMcc(sim) != null && super.getMnc(sim) != null ? ("" + super.getMcc(sim) + super.getMnc(sim)) : null);

    }

    @Override
    public SimInfo getSubscription(Integer slotIndex) {
        // With no slot given, the SIM whose serial matches the default telephony manager's is
        // returned; failing that, slot 0 is used. A slot with no record gives null from the sparse
        // array.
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
        // The lookup uses SimInfo's equals and hashCode, so an equal SimInfo built elsewhere finds
        // the same slot.
        return (Integer) indexByRecord.get(sim);
    }

    @Override
    public String getSimOperator(SimInfo sim) {
        // The per-slot operator code is used only for a registered SIM; otherwise the parent's
        // value is returned.
        return subscriptions.size() > 0 && getSlotIndex(sim) != null ? (String) invokeSimProperty(getSlotIndex(sim), "getSimOperator" + methodSuffix) : super.getSimOperator(sim);
    }

    @Override
    public String getSimOperatorName(SimInfo sim) {
        String operatorName = null;
        if( subscriptions.size() > 0 && getSlotIndex(sim) != null ) {
            operatorName = (String) invokeSimProperty(getSlotIndex(sim), "getSimOperatorName" + methodSuffix);
            if(operatorName == null) {
                // A null per-slot name falls back to lookupName on the SIM operator code.
                operatorName = lookupName(getSimOperator(sim));
            }
        } else{
            operatorName = super.getSimOperatorName(sim);
        }

        return operatorName;
    }

    @Override
    public void refresh() {
        refresh(true);
    }
    public void refresh(boolean checkForSerialNumber) {
        Logger.info(context, "MSTMMultiSimReader refresh: 001");
        SimInfo info;
        if( methodSuffix != null ) {
            subscriptions.clear();
            indexByRecord.clear();
            recordsByIndex.clear();
            Logger.info(context, "MSTMMultiSimReader refresh: 002");
            // Slots 0 to 3 are probed, each inside its own try, so a failure on one slot is logged
            // and the next slot is still probed.
            for( int idx = 0; idx < 4 ; idx++ ) {
                try {
                    Integer simState = (Integer) invokeSimProperty(idx, "getSimState" + methodSuffix);
                    Logger.info(context, "MSTMMultiSimReader refresh: 003 " + simState);
                    // A null state, as from a failed reflective call, is treated as present, so
                    // the slot's other properties are still read.
                    if (simState == null || simState != TelephonyManager.SIM_STATE_ABSENT) {
                        Map data = new HashMap<String, Object>();
                        data.put("serialNumber", (String) invokeSimProperty(idx, "getSimSerialNumber" + methodSuffix));
                        data.put("countryIso", (String) invokeSimProperty(idx, "getSimCountryIso" + methodSuffix));
                        // A missing per-slot country takes the default telephony manager's SIM
                        // country.
                        if (data.get("countryIso") == null) {
                            data.put("countryIso", telephony.getSimCountryIso());
                        }
                        data.put("operator", (String) invokeSimProperty(idx, "getSimOperator" + methodSuffix));
                        data.put("operatorName", (String) invokeSimProperty(idx, "getSimOperatorName" + methodSuffix));
                        info = new SimInfo(data);

                        Logger.info(context, "MSTMMultiSimReader refresh: 004 " + info);
                        // Invalid records are dropped, and the first pass also drops records
                        // without a serial number.
                        if (!info.isValid() || (checkForSerialNumber && (info.getSerialNumber() == null || info.getSerialNumber().equals("")))) {
                            continue;
                        }
                        Logger.info(context, "MSTMMultiSimReader refresh: 005");

                        // A record equal to an already registered SIM stops the probe of the
                        // remaining slots, as when several slot indexes answer with the same SIM.
                        if (subscriptions.contains(info)) {
                            break;
                        }

                        subscriptions.add(info);
                        indexByRecord.put(info, idx);
                        recordsByIndex.put(idx, info);
                    }
                } catch (Exception ex) {
                    Logger.error(context, ex);
                }
            }

            // Fewer than two SIMs triggers one more pass without the serial check. That pass
            // clears and rebuilds the maps, and cannot recurse because its flag is false.
            if(subscriptions.size() < 2 && checkForSerialNumber) {
                refresh(false);
            }


        }
    }

}
