/*
 * Reads up to two SIMs. Slot 0 comes from the inherited default TelephonyManager. Slot 1 comes
 * from the static get2ndTm() or, when that returns null, from getTmBySlot(1, context); both are
 * found by reflection on TelephonyManager. Kept SIMs go into the inherited subscriptions list and
 * record maps by slot, and a second pass drops the serial requirement when fewer than two were
 * found.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class extends the capabilities of Multi-SimReader using Reflection to read information from multiple SIM cards using the get2ndTm() / getTmBySlot() multi-sim API.<br>
 */
public class Tm3MultiSimReader extends AbstractSimReader {

	/**
	 * Tell if current device has the get2ndTm() or getTmBySlot() multi-sim API.
	 * @return true/false
	 */
	public static boolean isTm3Supported(Context context) {
		boolean result;
		try {
			// getTmBySlot is tried only when get2ndTm exists and returns null; if get2ndTm is
			// missing, the NoSuchMethodException lands in the catch and the answer is false.
			Object secondManager = TelephonyManager.class.getMethod("get2ndTm").invoke(null);
			if(secondManager != null){
				result = true;
			} else {
				Object slotManager = TelephonyManager.class.getMethod("getTmBySlot", new Class[]{Integer.TYPE, Context.class}).invoke(null, new Object[]{Integer.valueOf(0), context});
				result = slotManager != null;
			}
		} catch (Exception e) {				
			Logger.info(context, "compatibility failed!");
			result = false;
		}
		return result;
	}
	
	/**
	 * Instantiate a Multi-Sim TManager
	 */
	
	public Tm3MultiSimReader(Context context) {
		super(context);
		refresh();
		Logger.info(context, "Constructor cleared! SeparateTM3MultiSimReader sims: "+ subscriptions);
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
		Logger.info(context, "SeparateTM3MultiSimReader refresh: 001");
		if (this.managersByRecord == null ||
				this.subscriptions == null ||
				this.indexByRecord == null ||
				this.recordsByIndex == null) return;
		Logger.info(context, "SeparateTM3MultiSimReader refresh: 002");
		this.managersByRecord.clear();
		this.subscriptions.clear();
		this.indexByRecord.clear();
		this.recordsByIndex.clear();
		Logger.info(context, "SeparateTM3MultiSimReader refresh: 003");
		for (int i = 0; i < 2; i++) {
			try {
				TelephonyManager manager = this.telephony;
				if (i > 0) {
					try {
						// If get2ndTm itself throws, manager keeps the default set above, so slot
						// 1 reads the same data as slot 0.
						manager = (TelephonyManager) TelephonyManager.class.getMethod("get2ndTm").invoke(null);
						if (manager != null) {
						} else {
							try {
								// Here i is 1; a throw inside getTmBySlot clears manager so the
								// slot is skipped, while a missing method goes to the outer catch
								// and is logged.
								manager = (TelephonyManager) TelephonyManager.class.getMethod("getTmBySlot", new Class[]{Integer.TYPE, Context.class}).invoke(null, new Object[]{Integer.valueOf(i), this.context});
							} catch (InvocationTargetException e2) {
								manager = null;
							}
						}
					} catch (InvocationTargetException e) {
						// the default manager is kept
					}
				}
				Logger.info(context, "SeparateTM3MultiSimReader refresh: 004 "+ manager);
				if (manager == null) {
					continue;
				}
				Integer simState = manager.getSimState();
				Logger.info(context, "SeparateTM3MultiSimReader refresh: 005 "+ simState);
				// Only SIM_STATE_ABSENT skips; an unknown state still has its card fields read.
				if (simState != null && simState == TelephonyManager.SIM_STATE_ABSENT) {
					continue;
				}
				Map map = new HashMap();
				map.put("serialNumber", manager.getSimSerialNumber());
				map.put("countryIso", manager.getSimCountryIso());	
				map.put("operator", manager.getSimOperator());
				map.put("operatorName", manager.getSimOperatorName());
				SimInfo simInfo = new SimInfo(map);
				Logger.info(context, "SeparateTM3MultiSimReader refresh: 006 "+ simInfo);
				if (!simInfo.isValid() || (checkForSerialNumber && ( simInfo.getSerialNumber() == null || simInfo.getSerialNumber().equals(""))))
					continue;
				Logger.info(context, "SeparateTM3MultiSimReader refresh: 007");
				// A repeat of an already kept SIM, by SimInfo equality, stops the loop.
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
		// The fallback passes false, so it recurses once at most and rebuilds all collections from
		// scratch.
		if (this.subscriptions.size() < 2 && checkForSerialNumber) { // fallback without requiring a serial number
			refreshSims(false);
		}
	}
}
