/*
 * Manages Google Play in-app billing and the locally stored purchase state for a yearly
 * subscription. Tokens are kept as one JSON string in AppSettings with two arrays: newTokens holds
 * tokens without the "inapp:" prefix, and tokensToConsume holds those with it. The binder, its
 * connection and a connected flag are static fields shared with BillingConnection. Each method
 * that needs the service binds only when no binder is held, and unbinds afterward only if it did
 * the binding. Expiry is read from the stored subscription end date and drives a recurring warning
 * notification.
 */
package com.evtetix.android.app.operadora.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.android.vending.billing.IInAppBillingService;
import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.WsClient;
import com.evtetix.android.app.operadora.ui.activities.NumberFormatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheManager {

	/**
	 * Set by BillingConnection to true only when the service exists and reports in-app support;
	 * unbindBillingService leaves it unchanged.
	 */
	static boolean connected;
	/**
	 * Non-null while a binder is held; each billing method checks it to decide whether to bind and
	 * whether it can call the service.
	 */
	static IInAppBillingService billingService;
	/**
	 * Connection passed to bindService, kept so unbindBillingService can release it.
	 */
	private static ServiceConnection serviceConnection;
	
	/**
	 * Tries to consume every token in tokensToConsume and writes back only the ones that failed,
	 * so they are retried on a later call. A response of 0 or 8 drops the token; any other code or
	 * an exception keeps it. If no binder is available, the stored array is left untouched.
	 * Example: with three tokens where only the second returns another code, the saved array holds
	 * just the second.
	 */
	public static void consumeUsedPurchases(Context c) {
		Logger.debug(c, "enter: BillingReceiver.consumeUsedPurchases");
		boolean processingBilling = false;
		AppSettings appSettings = AppSettings.getInstance(c);
		String purchaseInfo = appSettings.getPurchaseInfo();

		try {
			if (purchaseInfo != null && !purchaseInfo.equals("")) {
				JSONObject purchaseInfoJSON = new JSONObject(purchaseInfo);
				if (purchaseInfoJSON.has("tokensToConsume")) {
					// Starting Billing
					if (billingService == null) {
						processingBilling = true;
						CacheManager.bindBillingService(c);
					}

					if (billingService != null) {

						JSONArray tokensToConsume = purchaseInfoJSON.getJSONArray("tokensToConsume");

						JSONArray cantBeConsumedTokens = new JSONArray();
						for (int i = 0; i < tokensToConsume.length(); i++) {
							try {
								int response = billingService.consumePurchase(3, c.getPackageName(), tokensToConsume.getString(i));
								if (response != 0 && response != 8) {
									cantBeConsumedTokens.put(tokensToConsume.getString(i));
								}
							} catch (Exception e) {
								cantBeConsumedTokens.put(tokensToConsume.getString(i));
								Logger.error(c, e);
							}
						}

						purchaseInfoJSON.put("tokensToConsume", cantBeConsumedTokens);
						appSettings.setPurchaseInfo(purchaseInfoJSON.toString());
						appSettings.commit();
					}

					if (processingBilling) {
						CacheManager.unbindBillingService(c);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(c, e);
		}
		Logger.debug(c, "exit: BillingReceiver.consumeUsedPurchases");
	}

	/**
	 * Releases the connection if one is held and always clears both static references. An
	 * exception from unbindService, such as for a connection that is no longer bound, is ignored.
	 */
	public static void unbindBillingService(Context c) {
		if (serviceConnection != null) {
			try {
				c.unbindService(serviceConnection);
			} catch (Exception e) {
				/* NOP */
			}
		}
		serviceConnection = null;
		billingService = null;
	}

	/**
	 * Parses the stored yyyy-MM-dd end date as local midnight and returns its epoch millis. It
	 * returns 0 when no date is stored, when the date fails to parse, or when more than a day has
	 * passed since that midnight. Example: with parsed time T and the clock at T+20h, T+24h is
	 * still ahead, so T is returned; at T+25h the result is 0.
	 */
	public static long getExpiryMillis(Context c) {
		Date expiryDate = null;

		String yearDateStr = AppSettings.getInstance(c).getSubscriptionEndDate();
		if (yearDateStr != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				expiryDate = sdf.parse(yearDateStr);

				// One day of grace after the expiry date.
				if (expiryDate.getTime() + (DateUtils.DAY_IN_MILLIS) < System.currentTimeMillis()) {
					expiryDate = null;
				}

			} catch (ParseException e) {
				Logger.error(c, e);
			}
		}
		return expiryDate != null ? expiryDate.getTime() : 0;
	}

	/**
	 * Merges the tokens Play reports as owned into the stored arrays. Tokens starting with
	 * "inapp:" are appended to tokensToConsume; the others go to newTokens unless already found in
	 * its serialized text. Both arrays are saved together, and any exception, such as a missing
	 * purchase list, aborts without saving. A DeadObjectException from a dead service is not
	 * logged.
	 */
	public static void refreshPurchaseTokens(Context c) {
		Logger.debug(c, "enter: BillingReceiver.getTokensForPurchases");

		boolean processingBilling = false;

		// Starting Billing
		if (billingService == null) {
			processingBilling = true;
			CacheManager.bindBillingService(c);
		}

		if (billingService != null) {
			try {

				AppSettings appSettings = AppSettings.getInstance(c);
				String purchaseInfo = appSettings.getPurchaseInfo();

				JSONObject purchaseInfoJSON = new JSONObject();
				if (purchaseInfo != null && !purchaseInfo.equals("")) {
					purchaseInfoJSON = new JSONObject(purchaseInfo);
				}

				JSONArray tokens = new JSONArray();
				if (purchaseInfoJSON.has("newTokens")) {
					tokens = purchaseInfoJSON.getJSONArray("newTokens");
				}
				JSONArray tokensToConsume = new JSONArray();
				if (purchaseInfoJSON.has("tokensToConsume")) {
					tokensToConsume = purchaseInfoJSON.getJSONArray("tokensToConsume");
				}

				Bundle ownedItems = billingService.getPurchases(3, c.getPackageName(), "inapp", null);

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchasesList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

					for (String purchaseStr : purchasesList) {

						JSONObject purchase = new JSONObject(purchaseStr);
						String purchaseToken = purchase.getString("purchaseToken");

						if (purchaseToken.startsWith("inapp:")) {
							tokensToConsume.put(purchaseToken);

						} else if (!tokens.toString().contains(purchaseToken)) {
							tokens.put(purchaseToken);
						}

					}
				}

				purchaseInfoJSON.put("newTokens", tokens);
				purchaseInfoJSON.put("tokensToConsume", tokensToConsume);

				appSettings.setPurchaseInfo(purchaseInfoJSON.toString());
				appSettings.commit();

				Logger.debug(c, "BillingReceiver.getTokensForPurchases: newTokens:" + tokens.length());

			} catch (Exception e) {
				if (!(e instanceof DeadObjectException)) {
					Logger.error(c, e);
				}
			}

			Logger.debug(c, "exit: BillingReceiver.getTokensForPurchases");
		}

		if (processingBilling) {
			CacheManager.unbindBillingService(c);
		}

	}

	/**
	 * Handles a purchase result. On RESULT_OK it files the returned token into newTokens or
	 * tokensToConsume by the same "inapp:" rule, saves, refreshes tokens, starts both syncs and
	 * shows a thank-you dialog. Any other result skips the save but still refreshes and syncs
	 * before showing a failure dialog. A null intent or malformed purchase JSON throws inside the
	 * try and is only logged, so the thank-you dialog is still shown.
	 */
	public static void handlePurchaseResult(Context c, int resultCode, Intent data) {

		Logger.debug(c, "enter: BillingReceiver.onReceive");

		if (resultCode == Activity.RESULT_OK) {

			try {
				Logger.debug(c, "enter: Processing");
				JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));

				AppSettings appSettings = AppSettings.getInstance(c);
				JSONObject purchaseInfoJSON = new JSONObject();
				String purchaseInfo = appSettings.getPurchaseInfo();

				if (purchaseInfo != null && !purchaseInfo.equals("")) {
					purchaseInfoJSON = new JSONObject(purchaseInfo);
				}

				if (!jo.getString("purchaseToken").startsWith("inapp:")) {
					JSONArray tokens = new JSONArray();
					if (purchaseInfoJSON.has("newTokens")) {
						tokens = purchaseInfoJSON.getJSONArray("newTokens");
					}

					tokens.put(jo.getString("purchaseToken"));
					purchaseInfoJSON.put("newTokens", tokens);
				} else {

					JSONArray tokensToConsume = new JSONArray();
					if (purchaseInfoJSON.has("tokensToConsume")) {
						tokensToConsume = purchaseInfoJSON.getJSONArray("tokensToConsume");
					}
					tokensToConsume.put(jo.getString("purchaseToken"));
					purchaseInfoJSON.put("tokensToConsume", tokensToConsume);

				}
				appSettings.setPurchaseInfo(purchaseInfoJSON.toString());
				appSettings.commit();

				CacheManager.refreshPurchaseTokens(c);
				WsClient.getInstance(c).syncAllDataAsync(true);
				WsClient.getInstance(c).syncSubscriptionDataAsync(c);

			} catch (Exception e) {
				Logger.error(c, e);
			}

			Logger.debug(c, "exit: Processing");

			AlertDialog.Builder alert = new AlertDialog.Builder(c);
			alert.setTitle("Obrigado");
			alert.setMessage("Obrigado pelo pagamento! Seu acesso será ativado em breve!");

			alert.setNeutralButton("Fechar", null);

			alert.show();
		} else {

			try {

				CacheManager.refreshPurchaseTokens(c);
				WsClient.getInstance(c).syncAllDataAsync(true);
				WsClient.getInstance(c).syncSubscriptionDataAsync(c);

			} catch (Exception e) {
				Logger.error(c, e);
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(c);
			alert.setTitle("Falha no pagamento");
			alert.setMessage("O pagamento falhou. Por favor tente novamente.");

			alert.setNeutralButton("Fechar", null);

			alert.show();
		}
		Logger.debug(c, "exit: BillingReceiver.onReceive");
	}

	/**
	 * Posts a reminder when the subscription ends within seven days, at most once every three days
	 * and only with notifications enabled. Example: with 5 days left and the last warning 4 days
	 * ago, it posts and records the time; with the last warning 2 days ago, it skips. A past or
	 * absent expiry makes the difference zero or negative, so nothing is posted.
	 */
	public static void notifyExpiringSubscription(Context c) {

		long expiryMillis = CacheManager.getExpiryMillis(c) - System.currentTimeMillis();
		if (expiryMillis > 0 && expiryMillis < (DateUtils.DAY_IN_MILLIS * 7)) {

			AppSettings appSettings = AppSettings.getInstance(c);
			long lastSubscriptionWarning = appSettings.getLastSubscriptionWarning();

			if (appSettings.isNotificationsEnabled() && System.currentTimeMillis() - lastSubscriptionWarning > (DateUtils.DAY_IN_MILLIS * 3)) {
				NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent notificationIntent = new Intent(c, NumberFormatActivity.class);
				notificationIntent.putExtra("EXTRA_ORIGIN", "NOTIFICATION");
				PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, 0);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
				builder.setSmallIcon(R.drawable.icon_notification);
				builder.setContentTitle("Sua assinatura vai expirar");
				builder.setContentText("Sua assinatura do Operadora DDD vai expirar em alguns dias. Não esqueça de renovar!");
				builder.setContentIntent(contentIntent);
				builder.setAutoCancel(true);
				// The fixed ID 3 makes a newer reminder replace an earlier one that is still
				// shown.
				notificationManager.notify(3, builder.build());

				appSettings.setLastSubscriptionWarning(System.currentTimeMillis());
				appSettings.commit();
			}

		}

	}

	/**
	 * Token upkeep and expiry notice, run after each sync: Play-owned tokens go to newTokens for the
	 * next sync, server-confirmed ones are consumed.
	 */
	public static void refresh(Context c) {
		Logger.debug(c, "enter: CacheManager.refresh");
		refreshPurchaseTokens(c);
		// Runs after the refresh so "inapp:" tokens just read from Play are consumed in the same
		// pass.
		consumeUsedPurchases(c);
		notifyExpiringSubscription(c);
		Logger.debug(c, "exit: CacheManager.refresh");
	}

	/**
	 * Starts an asynchronous bind to the billing service when no binder is held, with the intent
	 * pinned to the Play Store package. It returns bindService's result, or false when a binder
	 * already exists. The binder itself arrives later through
	 * BillingConnection.onServiceConnected.
	 */
	public static boolean bindBillingService(Context c) {
		Logger.debug(c, "enter: BillingReceiver.startBilling");

		boolean billingStarted = false;

		// Starting Billing
		if (billingService == null) {
			serviceConnection = new BillingConnection(c);
			Logger.debug(c, "exit: BillingReceiver.startBilling");

			Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			billingIntent.setPackage("com.android.vending");

			billingStarted = c.bindService(billingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			Logger.debug(c, "exit: BillingReceiver.startBilling -> " + false);
		}
		return billingStarted;
	}

	/**
	 * Refreshes tokens, starts both syncs and consumes pending tokens, then asks Play for a buy
	 * intent for premium_1year. When the response is 0 with an intent, it launches the purchase
	 * screen under request code 1001, which the activity's result handler must match, and returns
	 * true. That early return skips the unbind below, so a binding made here stays open.
	 * Otherwise, including on exceptions, it unbinds if it bound and returns false.
	 */
	public static boolean startPurchase(Activity context) {
		Logger.debug(context, "enter: BillingReceiver.startPurchase");

		refreshPurchaseTokens(context);

		WsClient.getInstance(context).syncAllDataAsync(true);
		WsClient.getInstance(context).syncSubscriptionDataAsync(context);

		boolean processingBilling = false;
		if (billingService == null) {
			processingBilling = true;
			CacheManager.bindBillingService(context);
		}

		CacheManager.consumeUsedPurchases(context);

		if (billingService != null) {
			try {
				Bundle buyItemBundle = billingService.getBuyIntent(3, context.getPackageName(), "premium_1year", "inapp", "");

				if (buyItemBundle.getInt("RESPONSE_CODE") == 0) {
					PendingIntent pendingIntent = buyItemBundle.getParcelable("BUY_INTENT");
					if (pendingIntent != null) {
						context.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
						Logger.debug(context, "exit: BillingReceiver.startPurchase -> true");
						return true;
					}
				} else {
					Logger.debug(context, "Purchase response code: " + buyItemBundle.getInt("RESPONSE_CODE"));
				}
			} catch (Exception e) {
				Logger.error(context, e);
			}
		}

		if (processingBilling) {
			CacheManager.unbindBillingService(context);
		}

		Logger.debug(context, "exit: BillingReceiver.startPurchase -> false mService:" + billingService);
		return false;
	}

}
