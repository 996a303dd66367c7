/*
 * Reads SIMs slot by slot through TelephonyManager methods reached by reflection, on devices where
 * isSupported holds. refresh asks getSimCount for the number of slots and resolves each slot to a
 * subscription id. It keeps the present SIMs in a list and in two inverse maps, one keyed by
 * SimInfo and one by subscription id. The per-SIM getters then call the per-subscription overloads
 * with that stored id. When such a call throws, they fall back to the base SingleSimReader.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class StandardLollipopMultiSimReader extends SingleSimReader {
	/**
	 * Maps each SIM to the subscription id that refresh resolved from its slot; SimInfo equality
	 * decides the keys.
	 */
	protected final Map<SimInfo, Integer> subIdByKey;
	/**
	 * Inverse of subIdByKey, keyed by subscription id in ascending order, so valueAt(0) is the
	 * smallest id.
	 */
	protected final SparseArray<SimInfo> keyBySubId;
	
	/**
	 * Allowed 2 getMethods: one getField(int) for android version < 5.1 and getField(long) for version >= 5.1
	 */
	private static Method findMethod(Object object, String methodName) {
		Method ret = null;
		try {
			// The int overload wins when both exist; the long overload is tried only without it,
			// and null means neither exists.
			ret = object.getClass().getMethod(methodName, new Class[] { int.class });
		} catch (NoSuchMethodException e1) {
			try {
				ret = object.getClass().getMethod(methodName, new Class[] { long.class });
			} catch (NoSuchMethodException e) {
			}
		}
		return ret;
	}
	
	public static boolean isSupported(Context context) {
		boolean ret = false;
		// Support needs API level 21 exactly and a getSimSerialNumber overload that takes a single
		// int or long.
		if (Build.VERSION.SDK_INT == 21) {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String methodName = "getSimSerialNumber";
			Method m = findMethod(telephony, methodName);
			ret = m != null;
		}
		
		return ret;
	}
	
	public StandardLollipopMultiSimReader(Context context) {
		super(context);
		
		subIdByKey = new HashMap<>();
		keyBySubId = new SparseArray<>();
		// refresh is called only after both maps exist, because it skips all work while subIdByKey
		// is null.
		refresh();
		
		Logger.info(context, "Constructor cleared! StandardLollipopMultiSimReader sims: " + subscriptions + " - " + keyBySubId);
	}
	
	/**
	 * Used for slot-indexed calls such as getSimState. A missing method or a failing call gives
	 * null.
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
	/**
	 * Used with subscription ids. As with callIntMethod, every failure, including a missing
	 * method, turns into a null result.
	 */
	protected Object callLongMethod(long subId, String property) {
		Object ret = null;
		Method method = findMethod(telephony, property);
		
		try {
			ret = method.invoke(telephony, subId);
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	@Override
	public Integer getMcc(SimInfo simInfo) {
		String mccMnc = getNetworkOperatorCode(simInfo);
		if (mccMnc != null)
			mccMnc = mccMnc.replaceAll("[^0-9]*", "");
		
		// The MCC is the first three characters of the code, so "310260" gives 310. Three digits
		// or fewer give null.
		return mccMnc != null && mccMnc.length() > 3 ? Integer.valueOf(getNetworkOperatorCode(simInfo).substring(0, 3)) : null;
	}
	
	@Override
	public Integer getMnc(SimInfo simInfo) {
		String mccMnc = getNetworkOperatorCode(simInfo);
		if (mccMnc != null)
			mccMnc = mccMnc.replaceAll("[^0-9]*", "");
		
		// The MNC is the rest after three characters, so "310260" gives 260.
		return mccMnc != null && mccMnc.length() > 3 ? Integer.valueOf(getNetworkOperatorCode(simInfo).substring(3)) : null;
	}
	
	@Override
	public String getCountryIso(SimInfo simInfo) {
		String ret;
		try {
			// A SIM without a stored id has a null Integer that fails on unboxing, which routes
			// the call to the base reader.
			ret = (String)callLongMethod(getSlotIndex(simInfo), "getNetworkCountryIso");
		} catch (Exception e) {
			ret = super.getCountryIso(simInfo);
		}
		
		return ret;
	}
	
	private String getNetworkOperatorCode(SimInfo simInfo) {
		String ret;
		try {
			ret = (String)callLongMethod(getSlotIndex(simInfo), "getNetworkOperator");
		} catch (Exception e) {
			// The base reader's values are joined as text, so 310 and 260 give "310260".
			ret = "" + super.getMcc(simInfo) + super.getMnc(simInfo);
		}
		
		return ret;
	}
	
	@Override
	public SimInfo getSubscription(Integer subId) {
		Logger.info(context, "Getting sim for subId: " + subId);
		SimInfo ret = null;
		
		// Without an id, the SIM whose serial matches the default serial wins; otherwise the
		// entry with the smallest key is used. A given subId is looked up as a subscription
		// id, because refresh stores subscription ids as keys.
		if (subId == null) {
			String sn = telephony.getSimSerialNumber();
			
			for (SimInfo simInfo : subscriptions)
				if (simInfo.getSerialNumber() != null && simInfo.getSerialNumber().equals(sn)) {
					ret = simInfo;
					break;
				}
			
			if (ret == null)
				ret = keyBySubId.valueAt(0);
		} else {
			ret = keyBySubId.size() > 0 ? keyBySubId.get(subId) : null;
		}
		
		return ret;
	}
	
	@Override
	public Integer getSlotIndex(SimInfo simInfo) {
		// The stored subscription id, already resolved from the slot by refresh; the
		// per-subscription overloads take it as it is.
		return subIdByKey.get(simInfo);
	}
	
	@Override
	public String getSimOperator(SimInfo simInfo) {
		String ret;
		try {
			ret = (String)callLongMethod(getSlotIndex(simInfo), "getSimOperator");
		} catch (Exception e) {
			ret = super.getSimOperator(simInfo);
		}
		
		return ret;
	}
	
	@Override
	public String getSimOperatorName(SimInfo simInfo) {
		String ret;
		try {
			ret = (String)callLongMethod(getSlotIndex(simInfo), "getSimOperatorName");
		} catch (Exception e) {
			ret = super.getSimOperatorName(simInfo);
		}
		
		return ret;
	}
	
	@Override
	public Integer getSubscriptionId(SimInfo simInfo) {
		// The same stored subscription id that getSlotIndex returns, or null for a SIM the last
		// refresh did not store.
		return subIdByKey.get(simInfo);
	}
	
	/**
	 * Use reflection to resolve SubId. Low-level interface details, might change.
	 */
	private Integer resolveSubId(Integer slotIndex) {
		Integer ret = null;
		if (slotIndex != null) {
			try {
				Class<?> c = Class.forName("android.telephony.SubscriptionManager");
				Method getSubIdMethod = c.getMethod("getSubId", int.class);
				// getSubId is static and takes the slot index; only the first id it returns is
				// kept, narrowed to int.
				long[] subIds = (long[])getSubIdMethod.invoke(null, slotIndex);
				if (subIds != null && subIds.length > 0) {
					ret = (int)subIds[0];
				}
			} catch (Exception ignored) {
			}
		}
		return ret;
	}
	
	@Override
	public void refresh() {
		// Until the constructor assigns the maps, subIdByKey is null and a call returns without
		// doing anything.
		if (subIdByKey != null) {
			Logger.info(context, "StandardLollipopMultiSimReader refresh: 001");
			// The list and both maps are emptied, so SIMs of earlier scans are not found again.
			subscriptions.clear();
			subIdByKey.clear();
			keyBySubId.clear();
			
			int simCount = 0;
			try {
				// getSimCount is looked up by reflection. If it is missing or fails, the count
				// stays 0 and no slot is read.
				simCount = (Integer)telephony.getClass().getMethod("getSimCount").invoke(telephony);
			} catch (Exception ignore) {
			}
			
			for (int i = 0; i < simCount; i++) {
				try {
					// The slot is turned into a subscription id for the per-subscription calls,
					// while the SIM state is still read by slot index.
					Integer subId = resolveSubId(i);
					
					Integer simState = (Integer)callIntMethod(i, "getSimState");
					
					Logger.info(context, "StandardLollipopMultiSimReader refresh: 003 " + simState);
					
					// A slot with no subscription id is skipped before any property is read.
					if (subId == null)
						continue;
					
					// An unknown (null) SIM state is not treated as absent, so the slot is still
					// read.
					if (simState != null && simState == TelephonyManager.SIM_STATE_ABSENT)
						continue;
					
					Logger.info(context, "StandardLollipopMultiSimReader refresh: 004");
					
					Map<String, String> map = new HashMap<>();
					
					// The four properties come from the per-subscription overloads and form the
					// SimInfo fields; any of them may be null.
					map.put("serialNumber", (String)callLongMethod(subId, "getSimSerialNumber"));
					
					map.put("countryIso", (String)callLongMethod(subId, "getSimCountryIso"));
					
					map.put("operator", (String)callLongMethod(subId, "getSimOperator"));
					
					map.put("operatorName", (String)callLongMethod(subId, "getSimOperatorName"));
					
					SimInfo simInfo = new SimInfo(map);
					
					Logger.info(context, "StandardLollipopMultiSimReader refresh: 005 " + simInfo + " sub: " + subId);
					
					// Only valid SIMs with a non-empty serial number are kept.
					if (simInfo.isValid()
							&& simInfo.getSerialNumber() != null
							&& !simInfo.getSerialNumber().equals("")
							) {
						Logger.info(context, "StandardLollipopMultiSimReader refresh: 006 " + subscriptions);
						// Meeting a SIM equal to one already stored stops the scan of the
						// remaining slots.
						if (subscriptions.contains(simInfo)) {
							Logger.info(context, "StandardLollipopMultiSimReader refresh: 008");
							break;
						}
						
						Logger.info(context, "StandardLollipopMultiSimReader refresh: 007");
						subscriptions.add(simInfo);
						
						// Both maps get the same pair, keeping them inverse to each other.
						subIdByKey.put(simInfo, subId);
						keyBySubId.put(subId, simInfo);
					}
					Logger.info(context, "StandardLollipopMultiSimReader refresh: 009");
				} catch (Exception e) {
					// Any exception in one slot is logged, and the loop moves on to the next slot.
					Logger.error(context, e);
				}
			}
			Logger.debug(context, "StandardLollipopMultiSimReader simKeysToIDs: " + subIdByKey);
			Logger.debug(context, "StandardLollipopMultiSimReader simIDsToKeys: " + keyBySubId);
		}
	}
}
