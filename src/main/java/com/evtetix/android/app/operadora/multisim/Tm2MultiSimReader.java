/*
 * Reads up to four SIMs through a hidden MultiSimTelephonyManager class, whose static
 * getDefault(int) returns a TelephonyManager for a slot. The loop asks for slots 0 to 3 and skips
 * missing managers and absent cards. Each kept SIM is recorded against its slot number and manager
 * in the inherited collections. A second pass without the serial requirement runs when fewer than
 * two SIMs were kept.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * This class extends the capabilities of Multi-SimReader using Reflection to read information from multiple SIM cards using the MultiSimTelephonyManager multi-sim API.
 */
public class Tm2MultiSimReader extends AbstractSimReader {

	/**
	 * Tell if current device has the MultiSimTelephonyManager multi-sim API.
	 * @return true/false
	 */
	public static boolean isTm2Supported(Context context) {
		boolean result;
		try {
			// Only slot 0 is probed; a null manager or any exception, such as a missing class,
			// means unsupported.
			Class managerClass = Class.forName("android.telephony.MultiSimTelephonyManager");
			Method getDefault = managerClass.getMethod("getDefault", new Class[]{Integer.TYPE});
			Object telephonyManager = getDefault.invoke(null, new Object[]{Integer.valueOf(0)});
			result = telephonyManager != null;
		} catch (Exception e) {				
			Logger.info(context, "compatibility failed!");
			result = false;
		}
		return result;
	}
	
	/**
	 * Instantiate a Multi-Sim TManager
	 */
	public Tm2MultiSimReader(Context context) {
		super(context);
		// Loads subscriptions at construction, so a new reader already lists the SIMs.
		refresh();
		Logger.info(context, "Constructor cleared! SeparateTM2MultiSimReader sims: "+ subscriptions);
		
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
		Logger.info(context, "SeparateTM2MultiSimReader refresh: 001");
		// Any null inherited collection makes the call a no-op.
		if( this.managersByRecord == null || 
			 this.subscriptions == null || 
			 this.indexByRecord == null || 
			 this.recordsByIndex == null ) return;
		Logger.info(context, "SeparateTM2MultiSimReader refresh: 002");
		this.managersByRecord.clear();
		this.subscriptions.clear();
		this.indexByRecord.clear();
		this.recordsByIndex.clear();
		Logger.info(context, "SeparateTM2MultiSimReader refresh: 003");
		
		for( int i = 0; i < 4; i++  ) {
			try {
				// The class and method are looked up again on every pass; if the class is missing,
				// each of the four passes logs at debug level instead of error.
				Class managerClass = Class.forName("android.telephony.MultiSimTelephonyManager");
				Method getDefault = managerClass.getMethod("getDefault", new Class[]{Integer.TYPE});
				Object result = null;
				try {
					// An exception thrown inside getDefault, e.g. for a slot the device lacks,
					// leaves result null, so the slot is skipped below.
					result = getDefault.invoke(null, new Object[]{Integer.valueOf(i)});
				} catch( InvocationTargetException e ) {
					// no manager for this slot
				}
				TelephonyManager manager = (TelephonyManager) result;
				Logger.info(context, "SeparateTM2MultiSimReader refresh: 004 "+ manager);
				if (manager == null) {
					continue;
				}
				Integer simState = manager.getSimState();
				Logger.info(context, "SeparateTM2MultiSimReader refresh: 005 "+ simState);
				if (simState != null && simState == TelephonyManager.SIM_STATE_ABSENT) {
					continue;
				}
				Map map = new HashMap();
				map.put("serialNumber", manager.getSimSerialNumber());
				map.put("countryIso", manager.getSimCountryIso());	
				map.put("operator", manager.getSimOperator());
				map.put("operatorName", manager.getSimOperatorName());
				SimInfo simInfo = new SimInfo(map);
				Logger.info(context, "SeparateTM2MultiSimReader refresh: 006 "+ simInfo);
				if (!simInfo.isValid() || (checkForSerialNumber && ( simInfo.getSerialNumber() == null || simInfo.getSerialNumber().equals(""))))
					continue;
				Logger.info(context, "SeparateTM2MultiSimReader refresh: 007");
				// Duplicates, by SimInfo equality, stop the scan, so slots after a repeat are not
				// read; a device whose factory returns the same SIM for every index keeps just
				// one.
				if (!this.subscriptions.contains(simInfo)) {
					this.subscriptions.add(simInfo);
				} else {
					break;
				}
				// i is the slot number passed to getDefault, so gaps are possible: SIMs in slots 0
				// and 2 keep indexes 0 and 2.
				this.indexByRecord.put(simInfo, i);
				this.recordsByIndex.put(i, simInfo);
				this.managersByRecord.put(simInfo, manager);
			} catch (ClassNotFoundException e) {
				Logger.debug( this.context, e.toString(), e);
			} catch (Exception e) {
				Logger.error( this.context, e);
			}
		}
		if (this.subscriptions.size() < 2 && checkForSerialNumber) { // fallback without requiring a serial number
			refreshSims(false);
		}
	}
}
