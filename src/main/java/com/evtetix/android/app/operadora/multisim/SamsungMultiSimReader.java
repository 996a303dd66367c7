/*
 * Finds the SIMs on phones that expose a hidden getDefault method on TelephonyManager, which takes
 * a SimCardID enum constant and returns a per-SIM manager. refreshSims walks every enum constant
 * and keeps present, valid SIMs in slots 0 and 1. It fills three lookups that share one SimInfo
 * key: slot by SIM, SIM by slot and manager by SIM. The getters go through getTelephonyManager,
 * which falls back to the default manager for a SIM that has no entry, so they still answer after
 * a failed or partial refresh.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class extends the capabilities of Multi-SimReader reading information from multiple SIM cards using Reflection 
 * and Samsung's internal 'SimCardID' constants.<br>
 * To work properly it needs permission "android.permission.READ_PHONE_STATE".
 *
 */
public class SamsungMultiSimReader extends SingleSimReader {
	
	private static final String SIM_CARD_ID_CLASS = "com.android.internal.telephony.RILConstants$SimCardID";
	/**
	 * Filled together with simBySlot and managersBySim and cleared with them, so the three
	 * describe the same scan.
	 */
	protected final Map indexBySim = new HashMap();
	protected final SparseArray simBySlot = new SparseArray();
	private final Map managersBySim = new HashMap();

	/**
	 * Tell if current device has Samsung support.
	 * @return true/false
	 */
	public static boolean isSamsungSupported(Context context) {
		// Support means only that the enum class and a getDefault method taking it both exist;
		// nothing is invoked, and any failure, including a missing class or method, leaves false.
		boolean result = false;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class simCardIdClass = Class.forName(SIM_CARD_ID_CLASS);
			Method getDefault = tm.getClass().getMethod("getDefault", new Class[]{simCardIdClass});
			result = (getDefault != null);
		} catch (Exception e) {				
			Logger.info(context, "compatibility failed!");
		}
		return result;
	}
	
	/**
	 * Instantiate a Samsung Multi SIM Reader
	 */
	public SamsungMultiSimReader(Context context) {
		// Instance field initializers run after super() returns, so the three maps exist by the
		// time refresh uses them; context, subscriptions and telephony are set first because
		// refreshSims reads them.
		super();
		this.context = context;
		this.subscriptions = new ArrayList();
		this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		refresh();
		Logger.info(context, "Constructor cleared! SamsungConstantsMultiSimReader sims: "+ subscriptions);
	}
	
	@Override
	public Integer getMcc(SimInfo sim) {
		// The network operator string is MCC followed by MNC: "72405" gives 724 here and 5 in
		// getMnc, where the leading zero is lost. A string shorter than three characters gives
		// null, and a non-numeric one makes Integer.valueOf throw NumberFormatException.
		return (getNetworkOperator(sim) != null && getNetworkOperator(sim).length() >= 3)? Integer.valueOf( getNetworkOperator(sim).substring(0,3) ):null;
	}
	
	@Override
	public Integer getMnc(SimInfo sim) {
		// Needs more than three characters so that an MNC exists; exactly three gives null.
		return (getNetworkOperator(sim) != null && getNetworkOperator(sim).length() > 3)? Integer.valueOf( getNetworkOperator(sim).substring(3) ):null;
	}
	
	@Override
	public String getCountryIso(SimInfo sim) {
		// A blank value from the SIM's own manager falls back to the default manager's country,
		// which may itself be empty.
		String result = getTelephonyManager(sim).getNetworkCountryIso();
		if(result == null || result.trim().equals("") ){
			// default behaviour
			result = this.telephony.getNetworkCountryIso();
		}
		return result;
		
	}

	
	private String getNetworkOperator(SimInfo sim) {
		return getTelephonyManager(sim).getNetworkOperator();
	}
	
	@Override
	public SimInfo getSubscription(Integer simIndex) {
		SimInfo result = null;
		if(simIndex == null) {
			// default behaviour: match the default SIM by serial number, else use slot 0
			String serial = this.telephony.getSimSerialNumber();
			for(SimInfo info : this.subscriptions) {
				if(info.getSerialNumber() != null && info.getSerialNumber().equals(serial)) {
					return info;
				}
			}
			simIndex = 0;
		}
		if( this.simBySlot.size() > 0 ) {
			// SparseArray.get returns null for a slot with no stored SIM, e.g. slot 1 on a
			// single-SIM phone.
			result = (SimInfo) this.simBySlot.get(simIndex);
		}
		return result;
	}
	
	@Override
	public Integer getSlotIndex(SimInfo sim) {
		return (Integer) this.indexBySim.get(sim);
	}
	
	@Override
	public String getSimOperator(SimInfo sim) {
		return getTelephonyManager(sim).getSimOperator();
	}
	
	@Override
	public String getSimOperatorName(SimInfo sim) {
		String result = getTelephonyManager(sim).getSimOperatorName();
		// Only null triggers the lookup by operator code; an empty name is returned as is.
		if(result == null){ // default behaviour
			result = lookupName(getSimOperator(sim));
		}
		return result;
	}
	
	private TelephonyManager getTelephonyManager(SimInfo sim) {
		TelephonyManager result = (TelephonyManager) this.managersBySim.get(sim);
		if(result == null){ // default behaviour
			result = this.telephony;
		}
		return result;
		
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
		Logger.info(context, "SamsungConstantsMultiSimReader refresh: 001");
		// All four collections are emptied first, so a SIM removed since the last call does not
		// linger.
		this.managersBySim.clear();
		this.subscriptions.clear();
		this.indexBySim.clear();
		this.simBySlot.clear();
		Logger.info(context, "SamsungConstantsMultiSimReader refresh: 002");
		try {
			Class simCardIdClass = Class.forName(SIM_CARD_ID_CLASS);
			Object[] simCardIds = (Object[]) simCardIdClass.getMethod("values").invoke(null);
			Method getDefault = this.telephony.getClass().getMethod("getDefault", new Class[]{simCardIdClass});
			Logger.info(context, "SamsungConstantsMultiSimReader refresh: 003 "+ getDefault);
			for(Object id : simCardIds) {
				Object result = null;
				try {
					// A constant that the factory rejects is skipped rather than ending the scan.
					result = getDefault.invoke(null, new Object[]{id});
				} catch( Exception e) {
					continue;
				}
				TelephonyManager manager = (TelephonyManager) result;
				
				Logger.info(context, "SamsungConstantsMultiSimReader refresh: 004 "+ manager);
				Integer simState = manager.getSimState();
				Logger.info(context, "SamsungConstantsMultiSimReader refresh: 005 "+ simState);
				if (simState != null && simState == TelephonyManager.SIM_STATE_ABSENT) {
					continue;
				}
				Map map = new HashMap();
				map.put("serialNumber", manager.getSimSerialNumber());
				map.put("countryIso", manager.getSimCountryIso());	
				map.put("operator", manager.getSimOperator());
				map.put("operatorName", manager.getSimOperatorName());
				SimInfo simInfo = new SimInfo(map);
				Logger.info(context, "SamsungConstantsMultiSimReader refresh: 006 "+ simInfo); 
				// Only ID_ZERO and ID_ONE map to slots 0 and 1; any other constant yields null and
				// is dropped by the check below.
				Integer slot = (id.toString().equals("ID_ZERO"))?Integer.valueOf(0) : ((id.toString().equals("ID_ONE"))?Integer.valueOf(1):null);
				Logger.info(context, "SamsungConstantsMultiSimReader refresh: 007 "+ id);
				if (!simInfo.isValid() || slot == null || (checkForSerialNumber && ( simInfo.getSerialNumber() == null || simInfo.getSerialNumber().equals(""))))
					continue;
				Logger.info(context, "SamsungConstantsMultiSimReader refresh: 008");
				// Duplicates are found by SimInfo equality; a repeated SIM ends the whole scan, so
				// constants after it are not read.
				if (!this.subscriptions.contains(simInfo)) {
					this.subscriptions.add(simInfo);
				} else {
					break;
				}
				this.indexBySim.put(simInfo, slot);
				this.simBySlot.put(slot.intValue(), simInfo);
				this.managersBySim.put(simInfo, manager);
			}
		} catch (Exception e) {
			Logger.error( context, e);
		}
		// The second pass runs with the serial check off, so the recursion is at most one level
		// deep; it clears everything again, so its results replace the first pass's results.
		if (this.subscriptions.size() < 2 && checkForSerialNumber) {// fallback without requiring a serial number
			refreshSims(false);
		}
	}
}
