/*
 * Reads up to two SIMs on phones that register a second TelephonyManager as a named system
 * service. Slot 0 uses the inherited default manager, and slot 1 uses the service found under
 * "phonetelephony_sim2" or, failing that, "phonetelephony_secondary". refreshSims rebuilds the
 * inherited subscriptions list and the maps keyed by SimInfo and by slot.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * This class extends the capabilities of Multi-SimReader using a non-documented Android API reading information from multiple SIM cards using a 'Secondary' constant.<br>
 * To work properly it needs permission "android.permission.READ_PHONE_STATE".
 *
 */
public class SeparateTmMultiSimReader extends AbstractSimReader {

	
	/**
	 * Tell if current device has a non-documented 'Secondary' constant API.
	 * @return true/false
	 */
	public static boolean isSeparateTmSupported(Context context) {
        // Support means one of the two service names returns a manager; nothing is called on it.
        boolean result = false;
        try {
            TelephonyManager manager2 = (TelephonyManager) context.getSystemService("phonetelephony_sim2");
            if (manager2 == null) {
                manager2 = (TelephonyManager) context.getSystemService("phonetelephony_secondary");
            }
            if (manager2 != null) {
                result = true;
            } else{
                Logger.info(context, "compatibility failed!");
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
	}
	
	/**
	 * Instantiate a Multi-Sim TManager
	 */
	public SeparateTmMultiSimReader(Context context) {
		// Unlike the Tm2 and Tm3 readers, this constructor makes no refresh call of its own.
		super(context);
		Logger.info(context, "Constructor cleared! SeparateTMMultiSimReader sims: "+ subscriptions);
	}
	
	/**
 	 * Reloads the SIM subscriptions.
	 */
	@Override
	public void refresh() {
		refreshSims(true);
	}
	
	/**
	 * Reloads the SIM subscriptions.
	 * @param checkForSerialNumber whether SIMs without a serial number are skipped
	 */
	public void refreshSims(boolean checkForSerialNumber) {
		Logger.info(context, "SeparateTMMultiSimReader refresh: 001");
		// If any inherited collection is still null, the method does nothing and leaves
		// subscriptions as they were.
		if (this.managersByRecord == null ||
				this.subscriptions == null ||
				this.indexByRecord == null ||
				this.recordsByIndex == null ) return;
		this.managersByRecord.clear();
		this.subscriptions.clear();
		this.indexByRecord.clear();
		this.recordsByIndex.clear();
		Logger.info(context, "SeparateTMMultiSimReader refresh: 002");
		TelephonyManager manager2 = (TelephonyManager) context.getSystemService("phonetelephony_sim2");
		if (manager2 == null) {
			manager2 = (TelephonyManager) context.getSystemService("phonetelephony_secondary");
		}
		Logger.info(context, "SeparateTMMultiSimReader refresh: 003 "+ manager2);
		for (int i = 0; i < 2; i++) {
			try {
				// When neither service name gave a manager, manager is null for slot 1 and
				// getSimState throws; the catch below logs it and the loop ends normally.
				TelephonyManager manager = (i == 1) ? manager2 : this.telephony;
				Logger.info(context, "SeparateTMMultiSimReader refresh: 004 "+ manager);
				Integer simState = manager.getSimState();
				Logger.info(context, "SeparateTMMultiSimReader refresh: 005 "+ simState);
				// Only absent cards are skipped; every other state, such as a locked SIM, still
				// goes on to be read.
				if (simState != null && simState == TelephonyManager.SIM_STATE_ABSENT) {
					continue;
				}
				Map map = new HashMap();
				map.put("serialNumber", manager.getSimSerialNumber());
				map.put("countryIso", manager.getSimCountryIso());	
				map.put("operator", manager.getSimOperator());
				map.put("operatorName", manager.getSimOperatorName());
				SimInfo simInfo = new SimInfo(map);
				Logger.info(context, "SeparateTMMultiSimReader refresh: 006 "+ simInfo); 
				if (!simInfo.isValid() || (checkForSerialNumber && ( simInfo.getSerialNumber() == null || simInfo.getSerialNumber().equals(""))))
					continue;
				Logger.info(context, "SeparateTMMultiSimReader refresh: 007");
				// A SIM equal to one already kept ends the loop; with two slots, this can only
				// affect slot 1.
				if (!this.subscriptions.contains(simInfo)) {
					this.subscriptions.add(simInfo);
				} else {
					break;
				}
				this.indexByRecord.put(simInfo, i);
				this.recordsByIndex.put(i, simInfo);
				this.managersByRecord.put(simInfo, manager);
			} catch (Exception e) {
				Logger.error( this.context, e);
			}
		}
		// The retry without the serial check passes false, so it happens once at most; it clears
		// and rescans both slots.
		if (this.subscriptions.size() < 2 && checkForSerialNumber) { // fallback without requiring a serial number
			refreshSims(false);
		}
	}
}
