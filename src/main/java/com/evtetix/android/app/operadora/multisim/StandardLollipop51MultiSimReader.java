/*
 * Reads the active SIM subscriptions from SubscriptionManager and answers per-SIM telephony
 * questions for each of them on top of SingleSimReader. refresh rebuilds the subscriptions list
 * and two inverse maps between each SimInfo and its subscription id. The constructor runs refresh
 * once, after both maps exist, and later calls rescan from scratch. The operator and country
 * getters pass the stored id through getSlotIndex and call the same-named TelephonyManager method
 * by reflection. When that path throws, they use the base reader's answer instead.
 */
package com.evtetix.android.app.operadora.multisim;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.SparseArray;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(value = Build.VERSION_CODES.LOLLIPOP_MR1)
public class StandardLollipop51MultiSimReader extends SingleSimReader {
	/**
	 * Maps each SIM to its subscription id and is filled only by refresh. SimInfo is the hash key,
	 * so its equals and hashCode decide which SIMs count as the same.
	 */
	protected final Map<SimInfo, Integer> subIdByKey;
	/**
	 * Inverse of subIdByKey, keyed by subscription id. SparseArray keeps its keys in ascending
	 * order, so valueAt(0) is the SIM with the smallest id.
	 */
	protected final SparseArray<SimInfo> keyBySubId;
	
	/**
	 * Allowed 2 getMethods: one getField(int) for android version < 5.1 and getField(long) for version >= 5.1
	 */
	private static Method findMethod(Object object, String methodName) {
		Method ret = null;
		try {
			// The int overload is tried first and the long one only when no int overload exists;
			// null comes back when neither exists.
			ret = object.getClass().getMethod(methodName, new Class[] { int.class });
		} catch (NoSuchMethodException e1) {
			try {
				ret = object.getClass().getMethod(methodName, new Class[] { long.class });
			} catch (NoSuchMethodException e) {
			}
		}
		return ret;
	}
	
	public StandardLollipop51MultiSimReader(Context context) {
		super(context);
		
		subIdByKey = new HashMap<>();
		keyBySubId = new SparseArray<>();
		// refresh runs only after both maps are assigned, because it does nothing while subIdByKey
		// is still null.
		refresh();
		
		Logger.info(context, "Constructor for StandardLollipop51MultiSimReader sims: " + subscriptions + " - " + keyBySubId);
	}
	
	protected Object callLongMethod(long subId, String property) {
		Object ret = null;
		Method method = findMethod(telephony, property);
		
		// A missing method makes invoke fail on null, and every failure of the call is swallowed,
		// so callers get null instead of an exception.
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
		
		// The MCC is the first three characters of the operator code, so "310260" gives 310. A
		// code of three digits or fewer, or no code at all, gives null.
		return mccMnc != null && mccMnc.length() > 3 ? Integer.valueOf(getNetworkOperatorCode(simInfo).substring(0, 3)) : null;
	}
	
	@Override
	public Integer getMnc(SimInfo simInfo) {
		String mccMnc = getNetworkOperatorCode(simInfo);
		if (mccMnc != null)
			mccMnc = mccMnc.replaceAll("[^0-9]*", "");
		
		// The MNC is everything after the third character: "310260" gives 260 and "31026" gives
		// 26.
		return mccMnc != null && mccMnc.length() > 3 ? Integer.valueOf(getNetworkOperatorCode(simInfo).substring(3)) : null;
	}
	
	@Override
	public String getCountryIso(SimInfo simInfo) {
		String ret;
		try {
			// getSlotIndex returns an Integer. A null one fails when it is unboxed to long, and
			// that exception sends the call to the base reader.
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
			// The fallback joins the base reader's values as text, so 310 and 260 become "310260".
			ret = "" + super.getMcc(simInfo) + super.getMnc(simInfo);
		}
		
		return ret;
	}
	
	@Override
	public SimInfo getSubscription(Integer subId) {
		SimInfo ret = null;
		
		// Without an id, the SIM whose serial matches the default TelephonyManager serial wins;
		// otherwise the entry with the smallest subscription id is used, or null when there is
		// none. A given subId is looked up directly.
		if (subId == null) {
			String sn = telephony.getSimSerialNumber();
			
			for (SimInfo simInfo : subscriptions)
				if (simInfo.getSerialNumber() != null && simInfo.getSerialNumber().equals(sn)) {
					ret = simInfo;
					break;
				}
			
			if (ret == null && keyBySubId.size() > 0)
				ret = keyBySubId.valueAt(0);
		} else
			ret = keyBySubId.size() > 0 ? keyBySubId.get(subId) : null;
		
		return ret;
	}
	
	@Override
	public Integer getSlotIndex(SimInfo simInfo) {
		// The stored subscription id goes through resolveSubId, so the result is null when the SIM
		// is not stored or the reflective lookup fails.
		Integer subId = subIdByKey.get(simInfo);
		return resolveSubId(subId);
	}
	
	@Override
	public String getLabel(SimInfo simInfo) {
		String ret;
		Integer subId = getSubscriptionId(simInfo);
		// getActiveSubscriptionInfo gives null for an id that is no longer active, and that null
		// leads to the fallback below.
		SubscriptionInfo subscriptionInfo = subId == null ? null : SubscriptionManager.from(context).getActiveSubscriptionInfo(subId);
		ret = subscriptionInfo == null || subscriptionInfo.getDisplayName() == null ? null : subscriptionInfo.getDisplayName().toString();
		// A SIM with no active subscription, or a blank display name, falls back to the base
		// reader's label.
		if (ret == null || ret.trim().equals(""))
			ret = super.getLabel(simInfo);
		
		return ret;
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
		// Null for any SIM that the last refresh did not store.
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
				// getSubId is static, so it is invoked with a null receiver. Only the first id of
				// the returned array is used, narrowed to int.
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
		// The maps are null until the constructor assigns them, so a call made before that point
		// leaves everything untouched.
		if (subIdByKey != null) {
			Logger.info(context, "StandardLollipop51MultiSimReader refresh: 001");
			// The list and both maps are emptied, so SIMs of earlier scans are not found again.
			subscriptions.clear();
			subIdByKey.clear();
			keyBySubId.clear();
			// getActiveSubscriptionInfoList can return null when no subscription is active, which
			// leaves all three collections empty.
			List<SubscriptionInfo> infos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
			if (infos != null) {
				for (SubscriptionInfo subscriptionInfo : infos) {
					// An exception while building one entry, such as a null carrier name, is
					// logged and only that entry is lost; the loop goes on.
					try {
						Map<String, String> map = new HashMap<>();
						map.put("serialNumber", subscriptionInfo.getIccId());
						map.put("countryIso", subscriptionInfo.getCountryIso());
						// The operator code joins MCC and MNC as text, so MCC 310 and MNC 260 give
						// "310260".
						map.put("operator", "" + subscriptionInfo.getMcc() + subscriptionInfo.getMnc());
						map.put("operatorName", subscriptionInfo.getCarrierName().toString());
						
						SimInfo simInfo = new SimInfo(map);
						
						Logger.info(context, "StandardLollipop51MultiSimReader refresh: 005 " + simInfo + " sub: " + subscriptionInfo.getSubscriptionId());
						
						// Only valid SIMs with a non-empty ICCID as serial number are stored.
						if (simInfo.isValid()
								&& simInfo.getSerialNumber() != null
								&& !simInfo.getSerialNumber().equals("")
								) {
							Logger.info(context, "StandardLollipop51MultiSimReader refresh: 006 " + subscriptions);
							// A SIM equal to one already stored ends the whole scan, not just this
							// entry.
							if (subscriptions.contains(simInfo)) {
								Logger.info(context, "StandardLollipop51MultiSimReader refresh: 008");
								break;
							}
							
							Logger.info(context, "StandardLollipop51MultiSimReader refresh: 007");
							subscriptions.add(simInfo);
							
							// Both maps are written together so each stays the exact inverse of
							// the other.
							subIdByKey.put(simInfo, subscriptionInfo.getSubscriptionId());
							keyBySubId.put(subscriptionInfo.getSubscriptionId(), simInfo);
						}
						Logger.info(context, "StandardLollipop51MultiSimReader refresh: 009");
					} catch (Exception e) {
						Logger.error(context, e);
					}
				}
				Logger.debug(context, "StandardLollipop51MultiSimReader simKeysToIDs: " + subIdByKey);
				Logger.debug(context, "StandardLollipop51MultiSimReader simIDsToKeys: " + keyBySubId);
			}
		}
	}
}
