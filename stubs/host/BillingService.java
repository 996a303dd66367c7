/*
 * Stand-in for the Google Play store's billing service (bound by the action
 * "com.android.vending.billing.InAppBillingService.BIND", package com.android.vending).
 * It answers unpaid: billing supported, no owned purchases, no buy intent. Only a test's own call to
 * addPurchase sets an owned purchase; consumePurchase removes it again.
 */
package host;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {

	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Tokens of the owned purchases of premium_1year. */
	private static final ArrayList<String> purchases = new ArrayList<String>();

	/** Owns the item premium_1year under the given token, as if bought in the store. For tests only. */
	public static void addPurchase(String purchaseToken) {
		synchronized (purchases) {
			purchases.add(purchaseToken);
		}
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Only "inapp" counts as supported. Play's v3 service also answers OK for "subs" where
			// subscriptions are available.
			return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
			ArrayList<String> dataList = new ArrayList<String>();
			try {
				synchronized (purchases) {
					for (String purchaseToken : purchases) {
						JSONObject purchase = new JSONObject();
						purchase.put("packageName", packageName);
						purchase.put("productId", "premium_1year");
						purchase.put("purchaseState", 0);
						purchase.put("purchaseToken", purchaseToken);
						dataList.add(purchase.toString());
					}
				}
			} catch (JSONException e) {
				throw new RemoteException(e.toString());
			}
			// Only RESPONSE_CODE and the data list are set, and type and continuationToken are
			// ignored. Play also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST,
			// so reading those keys gives null here.
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (purchases) {
				return purchases.remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (purchases) {
			purchases.clear();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
