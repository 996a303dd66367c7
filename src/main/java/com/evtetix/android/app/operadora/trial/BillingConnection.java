/*
 * Receives the connect and disconnect callbacks for the Play billing service bind and writes the
 * result into CacheManager's shared static fields. On connect it wraps the binder and checks
 * in-app support for billing API version 3. On disconnect it clears both fields. The stored
 * context supplies the package name for the check and is passed to the logger.
 */
package com.evtetix.android.app.operadora.trial;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.evtetix.android.app.operadora.log.Logger;

final class BillingConnection implements ServiceConnection {
	final Context appContext;

	BillingConnection(Context appContext) {
		this.appContext = appContext;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		CacheManager.billingService = IInAppBillingService.Stub.asInterface(service);
		try {
			CacheManager.connected = ((CacheManager.billingService != null) && (CacheManager.billingService.isBillingSupported(3, this.appContext.getPackageName(), "inapp") == 0));
		} catch (Exception e) {
			Logger.error(this.appContext, "Exception while starting billing. onServiceConnected: " + e, e);
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		CacheManager.billingService = null;
		CacheManager.connected = false;
	}
}
