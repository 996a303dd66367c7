/*
 * Reads a phone with one SIM through the system TelephonyManager. The constructor calls refresh,
 * which rebuilds the subscription list with at most one SimInfo, and only when the SIM is ready.
 * The lookups ignore their SimInfo argument and read network fields (MCC, MNC, country, cell info)
 * straight from the telephony service. The operator name falls back to the network name or to a
 * repository lookup.
 */
package com.evtetix.android.app.operadora.multisim;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.cellinfo.CellInfoReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleSimReader extends SimReader {
		
		protected Context context;
		protected List<SimInfo> subscriptions;
		
		protected TelephonyManager telephony;
		
		private SimInfo subscription;
		
		/**
		 * Leaves every field null, so a caller in the same package or a subclass must set context,
		 * subscriptions and telephony before calling refresh or any getter.
		 */
		protected SingleSimReader() {}
		
		public SingleSimReader(Context context) { 
				this.context = context;
				this.subscriptions = new ArrayList();
				this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// refresh must run last, because it needs both the list and telephony set above.
				this.refresh();
		}
		
        @Override
		public List getCarriers(SimInfo subscription) {
				// Returns the cells visible through this TelephonyManager, whichever subscription
				// is passed.
				return CellInfoReader.create(context).getCellInfos(telephony);
		}
		
        @Override
		public Integer getMcc(SimInfo subscription) {
				String networkOperator = telephony.getNetworkOperator();
				// Non-digits are stripped only for the length check.
				if (networkOperator != null) networkOperator = networkOperator.replaceAll("[^0-9]*", "");								
				// The first three characters form the MCC. For example, "72405" gives 724.
				return ( networkOperator != null && networkOperator.length() >= 3 ? Integer.valueOf(telephony.getNetworkOperator().substring(0, 3)) : null );
		}
		
        @Override
		public Integer getMnc(SimInfo subscription) {
				String networkOperator = telephony.getNetworkOperator();
				if (networkOperator != null) networkOperator = networkOperator.replaceAll("[^0-9]*", "");
				// Everything after the first three characters forms the MNC. For example, "72405"
				// gives Integer 5, so any leading zero is lost.
				return ( networkOperator != null && networkOperator.length() >= 3 ? Integer.valueOf(telephony.getNetworkOperator().substring(3)) : null );
		}
		
        @Override
		public String getCountryIso(SimInfo subscription) {
				// This is the network's country, which can differ from the SIM's country while
				// roaming.
				return telephony.getNetworkCountryIso();
		}		
		
        @Override
		public SimInfo getSubscription(Integer subId) {
				// Ignores subId and returns the SimInfo stored by the last refresh that saw a
				// ready SIM. It is null if no refresh has seen one.
				return subscription;
		}
		
        @Override
		public Integer getSlotIndex(SimInfo subscription) {
				// The single SIM is always slot 1, so getSubscriptionId returns 1 and getColor
				// picks its second colour.
				return 1;
		}
		
		public String getSimOperator(SimInfo subscription) { return telephony.getSimOperator(); }
		
		public String getSimOperatorName(SimInfo subscription) { 
				// The fallback applies only when the SIM name is null and the SIM code is known.
				// It uses the network name when the SIM and network codes are equal, and otherwise
				// looks the SIM code up. Any other case returns the SIM name unchanged.
				return (telephony.getSimOperatorName() == null && telephony.getSimOperator() != null ? 
						( telephony.getSimOperator().equals(telephony.getNetworkOperator()) && telephony.getNetworkOperatorName() != null ? 
								telephony.getNetworkOperatorName() : lookupName(telephony.getSimOperator()) ) : telephony.getSimOperatorName());
		}
		
		protected String lookupName(String operator) { 
				// Returns null when the repository has no record for this operator code.
				OperatorRecord rec = CarrierRepository.getInstance(context).getOperatorByNumber(operator, null);
				return (rec != null ? rec.getName() : null);
		}

        @Override
		public List getSubscriptions() { return this.subscriptions; }
		
        @Override
		public void refresh() {
				// Clearing first keeps the list at zero or one entry, and it stays empty unless
				// the SIM is ready.
				subscriptions.clear();			
				if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
						Map map = new HashMap();				
						map.put("serialNumber", telephony.getSimSerialNumber());
						map.put("countryIso", telephony.getSimCountryIso());
						map.put("operator", telephony.getSimOperator());
						// The argument is passed as null because getSimOperatorName does not use
						// it.
						map.put("operatorName", getSimOperatorName(null));
						this.subscription = new SimInfo(map);
						subscriptions.add( this.subscription );				
				}				
		}
}
