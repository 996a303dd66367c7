/*
 * Probes SIM slots by index through vendor TelephonyManager methods whose names carry a suffix,
 * each taking the slot as an int. refreshSims stores each present SIM in the subscriptions list
 * and in two inverse maps between SimInfo and slot. When fewer than two SIMs pass a scan that
 * requires a serial number, it rescans once without that requirement. The per-SIM getters look up
 * the stored slot and call the suffixed method for it. They use the base SingleSimReader's value
 * when the SIM has no stored slot or no SIMs were found.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads SIMs using the multisim extension methods whose names end in the given suffix.
 */
public class StandardMultiSimReader extends SingleSimReader {
	/**
	 * Slot index of each stored SIM, filled only by refreshSims; SimInfo equality decides the
	 * keys.
	 */
	protected final Map<SimInfo, Integer> slotBySim;
	/**
	 * Inverse of slotBySim, so getSubscription can find a SIM by its slot.
	 */
	protected final SparseArray<SimInfo> simBySlot;
	
	/**
	 * Appended to every TelephonyManager method name this reader calls. refreshSims does nothing
	 * while it is null.
	 */
	private final String suffix;
	
	/**
	 * Only the int overload is searched. For a name ending in "Ext" the lookup retries once, so
	 * "getSimSerialNumberExt" becomes "getIccSerialNumber". The new name no longer ends in "Ext",
	 * which ends the recursion.
	 */
	private static Method findMethod(Object object, String methodName) {
		Method ret;
		try {
			ret = object.getClass().getMethod(methodName, new Class[] { int.class });
		} catch (NoSuchMethodException e) {
			// Fall back to the Icc variant without the Ext suffix
			if ( methodName.endsWith("Ext") )
				ret = findMethod(object, methodName.replace("Sim", "Icc").replace("Ext", "") );
			else
				ret = null;
		}
		return ret;
	}
	
	public static boolean isSupported(Context context, String suffix) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// True when the suffixed serial-number method, or its Icc fallback, exists with an int
		// parameter.
		String methodName = "getSimSerialNumber" + suffix;
		Method simSerialMethod = findMethod(telephony, methodName);
		
		Logger.debug(context, "StandardMultiSimReader getSimserialNumberMethod" + suffix + " - " + simSerialMethod);
		
		return simSerialMethod != null;
	}
	
	public StandardMultiSimReader(Context context, String suffix) {
		super(context);
		
		// The suffix must be set before refresh, because refreshSims skips all work while it is
		// null.
		this.suffix = suffix;
		
		slotBySim = new HashMap<>();
		simBySlot = new SparseArray<>();
		refresh();
		
		Logger.info(context, "Constructor cleared! StandardMultiSimReader sims: " + subscriptions + " - " + simBySlot);
	}
	
	/**
	 * Returns null when the method is missing or the call fails, since invoke on null throws and
	 * every exception is swallowed.
	 */
	protected Object callIntMethod(int slot, String property) {
		Object ret = null;
		Method method = findMethod(telephony, property);
		
		try {
			ret = method.invoke(telephony, slot);
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	@Override
	public Integer getMcc(SimInfo simInfo) {
		String mccMnc = getNetworkOperatorCode(simInfo);
		// The operator code is split at three characters without removing non-digits, so "310260"
		// gives MCC 310 here and MNC 260 below.
		return mccMnc != null && mccMnc.length() > 3 ? Integer.valueOf(getNetworkOperatorCode(simInfo).substring(0, 3)) : null;
	}
	
	@Override
	public Integer getMnc(SimInfo simInfo) {
		String	mccMnc = getNetworkOperatorCode(simInfo);
		
		return mccMnc != null && mccMnc.length() > 3 ? Integer.valueOf(getNetworkOperatorCode(simInfo).substring(3)) : null;
	}
	
	@Override
	public String getCountryIso(SimInfo simInfo) {
		String ret;
		if (subscriptions.size() > 0) {
			Integer slotIndex = getSlotIndex(simInfo);
			
			// A null or blank country code from the slot method falls through to the base reader.
			if (	slotIndex != null
				&&	(ret = (String)callIntMethod(slotIndex, "getNetworkCountryIso" + suffix)) != null
				&&	!ret.trim().equals("")
				)
				return ret;
		}
		
		ret = super.getCountryIso(simInfo);
		
		return ret;
	}
	
	private String getNetworkOperatorCode(SimInfo simInfo) {
		// With no SIMs found, or a SIM whose slot is not stored, the base reader's MCC and MNC are
		// concatenated; null when the base reader has none.
		String ret = subscriptions.size() > 0 && getSlotIndex(simInfo) != null ? (String)callIntMethod(getSlotIndex(simInfo), "getNetworkOperator" + suffix)
											: (super.getMcc(simInfo) != null && super.getMnc(simInfo) != null ? "" + super.getMcc(simInfo) + super.getMnc(simInfo) : null);
		
		return ret;
	}
	
	@Override
	public SimInfo getSubscription(Integer slotIndex) {
		SimInfo ret = null;
		
		// Without a slot, the SIM whose serial matches the default serial number wins. Otherwise
		// slot 0 is used.
		if (slotIndex == null) {
			String sn = telephony.getSimSerialNumber();
			
			for (SimInfo simInfo : subscriptions)
				if (simInfo.getSerialNumber() != null && simInfo.getSerialNumber().equals(sn)) {
					ret = simInfo;
					break;
				}
			
			if (ret != null)
				return ret;
			
			slotIndex = 0;
		}
		
		if (slotIndex != null)
			ret = simBySlot.size() > 0 ? simBySlot.get(slotIndex) : null;
		
		return ret;
	}
	
	@Override
	public Integer getSlotIndex(SimInfo simInfo) {
		return slotBySim.get(simInfo);
	}
	
	@Override
	public String getSimOperator(SimInfo simInfo) {
		// The suffixed method runs only for a SIM with a stored slot; any other SIM gets the base
		// reader's operator.
		return subscriptions.size() > 0 && getSlotIndex(simInfo) != null ?	(String) callIntMethod(getSlotIndex(simInfo), "getSimOperator" + suffix)
										: 	super.getSimOperator(simInfo);
	}
	
	@Override
	public String getSimOperatorName(SimInfo simInfo) {
		String ret;
		
		if (subscriptions.size() > 0 && getSlotIndex(simInfo) != null) {
			ret = (String) callIntMethod(getSlotIndex(simInfo), "getSimOperatorName" + suffix);
			// A null name from the slot method is replaced by lookupName applied to this SIM's
			// operator code.
			ret = ret == null ? lookupName(getSimOperator(simInfo)) : ret;
		} else
			ret = super.getSimOperatorName(simInfo);
		
		return ret;
	}
	
	@Override
	public void refresh() {
		// A plain refresh always starts with the strict pass that requires a serial number.
		refreshSims(true);
	}
	
	/**
	 * forceSerial decides whether a stored SIM needs a non-empty serial number. Each call clears
	 * all earlier results before it scans.
	 */
	public void refreshSims(boolean forceSerial) {
		Logger.info(context, "StandardMultiSimReader refresh: 001");
		
		if (suffix != null) {
			// The list and both maps are cleared, so SIMs of earlier passes are not found again.
			subscriptions.clear();
			slotBySim.clear();
			simBySlot.clear();
			
			Logger.info(context, "StandardMultiSimReader refresh: 002");
			for (int i = 0; i < 4; i++) {
				// With the "Ext" suffix slot 0 is never read: the first pass moves straight to
				// slot 1.
				if (suffix.equals("Ext")) {
					if (i == 0)
						i++;
					else if (i > 0)
						i = 4+1;
				}
				
				try {
					Integer simState = (Integer)callIntMethod(i, "getSimState" + suffix);
					
					Logger.info(context, "StandardMultiSimReader refresh: 003 " + simState);
					
					// Only an explicit absent state skips the slot; a null state, such as from a
					// missing method, still lets the slot be read.
					if (simState != null && simState == TelephonyManager.SIM_STATE_ABSENT)
						continue;
					
					Logger.info(context, "StandardMultiSimReader refresh: 004");
					
					Map<String, String> map = new HashMap<>();
					
					// Each property comes from the suffixed per-slot method and becomes a SimInfo
					// field; any of them may be null.
					map.put("serialNumber", (String)callIntMethod(i, "getSimSerialNumber" + suffix));
					
					map.put("countryIso", (String)callIntMethod(i, "getSimCountryIso" + suffix));
					
					map.put("operator", (String)callIntMethod(i, "getSimOperator" + suffix));
					
					map.put("operatorName", (String)callIntMethod(i, "getSimOperatorName" + suffix));
					
					SimInfo simInfo = new SimInfo(map);
					
					Logger.info(context, "StandardMultiSimReader refresh: 005 " + simInfo);
					
					// A valid SIM is kept. In the strict pass it also needs a non-empty serial
					// number.
					if (		simInfo.isValid()
							&&	(	!forceSerial
								||	(	simInfo.getSerialNumber() != null
									&&	!simInfo.getSerialNumber().equals("")
									)
								)
							) {
						Logger.info(context, "StandardMultiSimReader refresh: 006 " + subscriptions);
						// A SIM equal to one already stored ends the scan of all remaining slots.
						if (subscriptions.contains(simInfo)) {
							Logger.info(context, "StandardMultiSimReader refresh: 008");
							break;
						}
						
						Logger.info(context, "StandardMultiSimReader refresh: 007");
						subscriptions.add(simInfo);
						
						// The slot is stored in both directions so lookups by SIM and by slot
						// agree.
						slotBySim.put(simInfo, i);
						simBySlot.put(i, simInfo);
					}
					Logger.info(context, "StandardMultiSimReader refresh: 009");
				} catch (Exception e) {
					Logger.error(context, e);
				}
			}
			// The relaxed pass runs with forceSerial false, so it cannot start another pass.
			// Because it clears and rescans, its result replaces that of the strict pass.
			if (subscriptions.size() < 2  && forceSerial) { // First pass requires a serial number, second pass relaxes that
				refreshSims(false);
			}
		}
	}
}
