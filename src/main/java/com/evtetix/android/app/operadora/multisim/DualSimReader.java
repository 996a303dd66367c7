/*
 * Reads up to two SIMs through a telephony manager class that exposes static getFirst and
 * getSecondary accessors, found by reflection. refresh calls both accessors and gathers serial
 * number, country, operator code and operator name from each manager. It registers each accepted
 * SimInfo under slot index 0 or 1, together with the manager that produced it, so the parent's
 * per-SIM getters can route queries through that manager. The constructor runs refresh once, so
 * the maps are filled before any lookup.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DualSimReader extends AbstractSimReader {

    /**
     * Dual SIM is reported only when both static accessors exist, return non-null and return
     * distinct instances; any reflective failure, such as a missing method, gives false.
     */
    public static boolean hasDualSim(Context context) {
        boolean out;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getFirst = telephony.getClass().getMethod("getFirst");
            Method getSecondary = telephony.getClass().getMethod("getSecondary");
            TelephonyManager subOne = null;
            TelephonyManager subTwo = null;
            // Invoked with a null receiver, so these calls succeed only as static methods.
            subOne = (TelephonyManager) getFirst.invoke(null);
            subTwo = (TelephonyManager) getSecondary.invoke(null);
            out = (subOne != null) && (subTwo != null) && (subOne != subTwo);

        } catch (Exception ex) {
            out = false;
            Logger.info(context, "compatibility failed! " + ex);
        }
        return out;
    }


    public DualSimReader(Context context) {
        super(context);
        refresh();
        Logger.info(context, "Constructor cleared! MSTM2MultiSimReader sims: " + subscriptions);
    }

    @Override
    public void refresh() {
        refresh(true);
    }

    public void refresh(boolean checkForSerialNumber) {
        Logger.info(context, "MSTM2MultiSimReader refresh: 001");
        if (
                managersByRecord == null ||
                        subscriptions == null ||
                        indexByRecord == null ||
                        recordsByIndex == null
                ) {
            Logger.info(context, "MSTM2MultiSimReader refresh: 002");
            return;
        }

        // Subscriptions, managers and slot maps are rebuilt from scratch on each refresh.
        managersByRecord.clear();
        subscriptions.clear();
        indexByRecord.clear();
        recordsByIndex.clear();

        Logger.info(context, "MSTM2MultiSimReader refresh: 003");
        try {
            Method getFirst = telephony.getClass().getMethod("getFirst");
            Method getSecondary = telephony.getClass().getMethod("getSecondary");
            TelephonyManager subOne = null;
            TelephonyManager subTwo = null;
            subOne = (TelephonyManager) getFirst.invoke(null);
            subTwo = (TelephonyManager) getSecondary.invoke(null);

            Logger.info(context,"MSTM2MultiSimReader refresh: 004 " + subOne);
            Logger.info(context,"MSTM2MultiSimReader refresh: 005 " + subTwo);

            for (int idx = 0; idx < 2; idx++) {
                TelephonyManager manager = telephony;
                if (idx == 0) { manager = subOne; }
                else if (idx == 1) { manager = subTwo; }

                Logger.info(context,"MSTM2MultiSimReader refresh: 006 " + manager);

                // Only an absent SIM is skipped; any other state, including unknown, goes on to be
                // read.
                Integer state = manager.getSimState();
                if (state == null || state != TelephonyManager.SIM_STATE_ABSENT) {
                    Map data = new HashMap<String, Object>();
                    data.put("serialNumber", manager.getSimSerialNumber());
                    data.put("countryIso", manager.getSimCountryIso());
                    data.put("operator", manager.getSimOperator());
                    data.put("operatorName", manager.getSimOperatorName());

                    SimInfo info = new SimInfo(data);
                    Logger.info(context,"MSTM2MultiSimReader refresh: 007 " + info);

                    // Records failing SimInfo validation are skipped, and on the first pass
                    // records without a serial number are skipped too.
                    if (!info.isValid() || (checkForSerialNumber && (info.getSerialNumber() == null || info.getSerialNumber().equals("")))) {
                        continue;
                    }

                    Logger.info(context,"MSTM2MultiSimReader refresh: 008");
                    // A record equal to one already registered ends the scan of the remaining
                    // slot.
                    if (subscriptions.contains(info)) {
                        break;
                    }

                    subscriptions.add(info);
                    indexByRecord.put(info, idx);
                    recordsByIndex.put(idx, info);
                    managersByRecord.put(info, manager);
                }
            }
        } catch (Exception ex) {
            // An exception keeps whatever slots were registered before it.
            Logger.error(context, ex);
        }

        // With fewer than two SIMs found, a second pass without the serial check clears and
        // rebuilds everything. For example, slot 0 with a serial and slot 1 without gives one SIM
        // on the first pass and two on the second. The second pass cannot recurse because its flag
        // is false.
        if(subscriptions.size() < 2 && checkForSerialNumber) {
            refresh(false);
        }

    }




}
