/*
 * Intercepts an outgoing-call broadcast and rewrites the dialled number for the carrier. onReceive
 * picks the SIM from intent extras or the default voice subscription, changes the number through
 * changeNumber and sets it as the broadcast result. It then shows a toast, stores the old and new
 * pair in settings and starts a ninth-digit check thread. The NumberUpdateThread started by
 * startNumberUpdate fills operatorNames for showToast and, when wait-before-call is on, runs
 * correctNumber. correctNumber sets callHandled, which onReceive spins on. lastNumber,
 * pendingThread, operatorNames and callHandled are shared between the broadcast thread and these
 * workers.
 */
package com.evtetix.android.app.operadora.dialing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.evtetix.android.app.operadora.config.DialedNumberMessage;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactInfo;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.OperatorCode;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.trial.CacheManager;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.settings.DatabaseUpgrader;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.multisim.SimReader;
import com.evtetix.android.app.operadora.sync.WsClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DialReceiverBase extends BroadcastReceiver {

	/**
	 * Changed number from the latest onReceive, or null when no change applies. correctNumber
	 * polls it from the update thread.
	 */
	private String lastNumber;

	/**
	 * Set by startNumberUpdate and cleared by loadOperatorName when no name lookup will run.
	 * showToast waits for a name only while this is non-null.
	 */
	private volatile Thread pendingThread = null;

	/**
	 * Synchronized because the update thread adds to it while showToast reads it. Only element 0
	 * is ever shown.
	 */
	private final List operatorNames = Collections.synchronizedList(new ArrayList());

	/**
	 * Reset before each number change. onReceive loops until correctNumber sets it.
	 */
	private volatile boolean callHandled = false;

	/**
	 * When true, onReceive starts no update thread, sets no result data and skips the wait.
	 */
	private boolean skipNumberChange = false;

	/**
	 * Tried in this order, and the first key present in the bundle supplies the SIM id. A "#n"
	 * suffix is cut off the key, and n becomes the lowest value that key uses.
	 */
	private static final String[] extraSimIdKeyArray = new String[]{
       	"simId", 
    	"subscription", 
		"com.android.phone.extra.slot",
		"simSlot",
		"phone_id",
		"Subscription",
		"SUBSCRIPTION",
		"com.android.phone.extra.original",
		"simnum#1",
		"phone_type"
      };

	/**
	 * Returns the carrier-formatted number, or null when nothing changes. A null or blank SIM
	 * country counts as Brazil, and so does one upper-casing to "BR". The original must exceed 5
	 * characters after trim, and the parsed number must be neither special nor already parsed.
	 */
	public static String changeNumber(final Context context, SimInfo simChip, String originalNumber, final PhoneNumber number) {
		String newNumber = null;
		SimReader reader= SimManager.getInstance(context).getReader();
		final String currentCountry = reader.getCountryIso(simChip);
		boolean isBrazil = currentCountry == null || currentCountry.trim().equals("") || currentCountry.toUpperCase(Locale.getDefault()).equals("BR"); 
		if (originalNumber != null && originalNumber.trim().length() > 5 && isBrazil) {
			Logger.info(context, "Alterando número: " + originalNumber);
			Logger.info(context, "SIM chip: " + simChip);
			if (!number.isSpecial() && !number.isParsed()) {
				newNumber = NumberFormatter.formatForCarrier(context, number, simChip);
				Logger.info(context, "Número alterado para: " + newNumber);
				return newNumber;
			}
		} else {
			Logger.debug(context,"exit: DialReceiverBase.changeNumber(): originalNumber: " + originalNumber + " country: " + currentCountry);
		}
		// Also reached without a log line when the number is special or already parsed.
		return null;
	}

    /**
     * Runs on the update thread. Waits up to 10 s (1000 × 10 ms) for lastNumber. Stores the
     * original and changed pair only when a changed number came and their digits differ.
     * callHandled is set last, after the store.
     */
    void correctNumber(Context context, final PhoneNumber originalNumber) {
    	// also correct the number in our contact database
		ContactManager manager = ContactManager.getInstance(context);
		// After 1000 polls the loop gives up and goes on with whatever lastNumber holds, possibly
		// null.
		int count = 0;
		while (lastNumber == null && count < 1000) {
			// wait up to 10s for the changed number
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			count++;
		}
		final String number = NumberFormatter.digitsOnly(originalNumber.getOriginal(), true);
		final String newNumber = NumberFormatter.digitsOnly(lastNumber, true);
		// Digits are compared, so a change that only differs in formatting adds no contact entry.
		if (newNumber != null && !number.equals(newNumber)) {
    		manager.insertPhone(originalNumber, new PhoneNumber(lastNumber));
		}
		// unblocks the wait loop at the end of onReceive
		callHandled = true;
	}

	/**
	 * Logs each extra at debug level; a null bundle logs nothing.
	 */
	private void logExtras(Context context, Bundle extras) {
		if (extras != null) {
			for(String key: extras.keySet()) {
				Logger.debug(context, "extra: " + key +" = " + extras.get(key));
			}
		}
	}

	private String resolveNumber(Bundle extras) {
		// A null bundle yields null even if an earlier receiver set result data.
		if (extras == null) { 
			return null; 
		} else {
			// prefer a number already changed by another receiver
			String number = getResultData();
			// Falls back to the number in the broadcast's own extra.
			if (number == null) {
				number = extras.getString("android.intent.extra.PHONE_NUMBER");
			}
			return number;
		}
	}

	public String getLastNumber() {
		return lastNumber;
	}

	/**
	 * Extras are tried first, then on API 21+ the default voice subscription. The id, possibly
	 * still null, goes to the reader's getSubscription.
	 */
	protected SimInfo getSimChip(Context context, Bundle extras) {
		Integer simId = null;
		SimInfo simChip = null;
		simId = getSimIdFromExtras(context, extras);
		if (simId == null && Build.VERSION.SDK_INT >= 21) {
			simId = getLollipopSubId(context);
		}
		SimReader reader = SimManager.getInstance(context).getReader();
		simChip = reader.getSubscription(simId);
		return simChip;
	}

	/**
	 * Turns the first SIM extra found into a slot index. "ID_ZERO" and "ID_ONE" give 0 and 1,
	 * other "ID_" strings give null, and numeric strings are parsed. The Pekall flag may then
	 * override the result, and the method returns null when extras is null or no key matched.
	 */
	private Integer getSimIdFromExtras(Context context, Bundle extras) {
		Integer subId = null;
		if (extras != null) {
			String extraSimIdKey = null;
			Object simIdObj = null;
			// Holds the offset of the matching key, since the loop breaks right after reading it.
			int lowestValue = 0;
			for(String key: extraSimIdKeyArray) {
				// "key#n" means the key's values start at n
				if (key.contains("#")) {
					String subkey = key.substring(key.indexOf("#") + 1);
					try {
						// An unparseable suffix leaves lowestValue as it was.
						lowestValue = Integer.valueOf(subkey);
					} catch (Exception e) {
					}
					key = key.substring(0, key.indexOf("#"));
				} else {
					// Reset so an offset from an earlier key doesn't carry over.
					lowestValue = 0;
				}
				extraSimIdKey = key;
				simIdObj = extras.get(extraSimIdKey);
				Logger.debug(context,"extraSimIdKey: " + extraSimIdKey + " simIdObj: " + simIdObj);
				if (simIdObj != null) {
					break;
				}
			}
			Logger.debug(context, "simId*1: " + subId);
			if (simIdObj != null) {
				if (simIdObj.toString().startsWith("ID_")) {
					if (simIdObj.toString().equals("ID_ZERO")) {
						subId =  0;
					} else if (simIdObj.toString().equals("ID_ONE")) {
						subId =  1;
					} else {
						subId = null;
					}
				} else {
					try {
						subId = Integer.valueOf(simIdObj.toString());
					} catch (NumberFormatException e) {
						Logger.error(context, e.toString());
						subId = null;
					}
				}
			} else {
				subId = null;	
			}
			Logger.debug(context, "simId*2: " + subId);
			if (subId != null) {
				// Positive ids change only when the key had an offset or the id is above 5: 6
				// becomes 0, 8 becomes 1, and the rest subtract lowestValue. For example "simnum"
				// = 2 with offset 1 gives 1, "simId" = 7 stays 7, and "simId" = 3 stays 3.
				if (subId > 0 && (lowestValue > 0 || subId > 5)) {
					if (subId == 6) {
						subId = 0;
					} else if (subId == 8) {
						subId = 1;
					} else {
						subId = subId - lowestValue;
					}
				}
				
			}
			// Negative ids, such as -1, clamp to 0.
			if (subId != null && subId < 0) {
				subId = 0;
			}
			// Whenever this key is present it overrides the id found above, and a false value
			// yields 0.
			if (extras.containsKey("com.pekall.phone.extra.DSDS_CALL_FROM_SLOT_2")) {
				// slot flag of Pekall dual-SIM devices
				if (extras.getBoolean("com.pekall.phone.extra.DSDS_CALL_FROM_SLOT_2") 
						&& !AppSettings.getInstance(context).isDsdsSlotTwoEnabled()
						) {
					subId = 1;
				} else {
					subId = 0;
				}									
			}
			Logger.info(context, "simId: " + subId);			
		}
		return subId;
	}

	/**
	 * Reads the default voice subscription id of
	 * android.telephony.SubscriptionManager by reflection;
	 * on API 21 the method returns a long.
	 */
	@SuppressWarnings({ "rawtypes" })
	protected Integer getLollipopSubId(Context context) {
		Integer subId;
		try {
			Class subClass = Class
					.forName("android.telephony.SubscriptionManager");
			Method getDefaultVoiceSubId = subClass.getMethod("getDefaultVoiceSubId");
			// Invoked here only for the log; the value is fetched again below.
			Logger.debug(context, "call to getDefaultVoiceSubId: " + getDefaultVoiceSubId.invoke(null));
			if (Build.VERSION.SDK_INT == 21) {
				subId = ((Long) getDefaultVoiceSubId.invoke(null)).intValue();
			} else {
				subId = (Integer) getDefaultVoiceSubId.invoke(null);
			}
			Logger.debug(context, "Sub ID for Lollipop: " + subId);
		} catch (Exception e) {
			// Any failure, such as a missing class or method or a failed cast, returns null so the
			// callers fall back.
			subId = null;
			Logger.error(context,"Exception when getting subId for Lollipop:" + e, e);
		}
		return subId;
	}

	/**
	 * Builds the toast text from lines. It adds the "Ligação a cobrar" line when the number has a
	 * carrier prefix. For a non-national number with a known carrier it adds the carrier's name
	 * and code; otherwise it adds the local-call line. It always ends with "Discando" and the
	 * number.
	 */
	private String buildMessage(Context context, String number) {
		String output = "";
		PhoneNumber message = new PhoneNumber(number); 
		if (message.hasCarrierPrefix()) {
			output += "Ligação a cobrar\n";
		}
		if (!message.isNational()) {
			OperatorCode op = CarrierRepository.getInstance(context).getCarrier(message.getOperator());
			if (op != null) {
				output += "Utilizando operadora " + op.getName() + " (" + op.getCode() + ")\n";
			}
		} else {
			output += "Ligação local sem DDD\n";
		}
		output += "Discando " + number;
		return output;
	}

	/**
	 * Compares the dialed-number-message setting with DialedNumberMessage ordinals to pick the
	 * gravity; any other value shows no toast. A non-null number2 gives one section per chip.
	 */
	public void showToast(Context context, String number, String number2) {
		AppSettings settings = AppSettings.getInstance(context);
		int dialedNumberMessage = settings.getDialedNumberMessage();
		Integer position = null;
		if (dialedNumberMessage == DialedNumberMessage.DIALED_NUMBER_MESSAGE_SHOW_TOP.ordinal()) {
			position = Gravity.TOP;
		} else if (dialedNumberMessage == DialedNumberMessage.DIALED_NUMBER_MESSAGE_SHOW_MIDDLE.ordinal()) {
			position = Gravity.CENTER;
		} else if (dialedNumberMessage == DialedNumberMessage.DIALED_NUMBER_MESSAGE_SHOW_BOTTOM.ordinal()) {
			position = Gravity.BOTTOM;
		} 
		if (position != null) {
			String output = "";
			if (number2 == null) {
				output += buildMessage(context, number);
			} else {
				// multi-SIM
				output += "CHIP 1\n";
				output += buildMessage(context, number);
				output += "\n\nCHIP 2\n";
				output += buildMessage(context, number2);
			}
			// loadOperatorName clears pendingThread when no lookup will run, so the toast isn't
			// held back for nothing.
			if (operatorNames.size() == 0 && pendingThread != null) {
				// wait up to 2s for the operator name lookup
				int limit = 40;
				while (operatorNames.size() == 0 && limit > 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {}
					limit = limit - 1;
				}
			}
			String message;
			if (operatorNames.size() > 0) {
				message = output + "\n" + "Operadora " + operatorNames.get(0);
			} else {
				message = output;
			}
			Toast shown = Toast.makeText(context, message, Toast.LENGTH_LONG);
			shown.setGravity(position, 0, 0);
			shown.show();
		}
	}

	public void startNumberUpdate(final Context context, final PhoneNumber number) {
		// Assigned before start, so showToast sees the thread even if it finishes quickly.
		pendingThread = new NumberUpdateThread(this, context, number);
		pendingThread.start();
	}

    public void checkNinthDigit(final Context context, final PhoneNumber originalNumber, final PhoneNumber newNumber) {
        // Runs off the broadcast thread, so building the notification doesn't delay the call.
        NinthDigitNotifier thread = new NinthDigitNotifier(this, newNumber, originalNumber, context);
        thread.start();
    }
    
	public void setSkipNumberChange(final boolean skipNumberChange) {
		this.skipNumberChange = skipNumberChange;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(context,"enter: DialReceiverBase.onReceive()");

		AppSettings settings = AppSettings.getInstance(context); 
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Network country, which may be empty; it is only tested below with contains("br").
		String currentCountry = telephonyManager.getNetworkCountryIso();
		PhoneNumber parsedNumber;

		try {
			SimManager simManager = SimManager.getInstance(context);
			// The database upgrade runs before any lookup.
			DatabaseUpgrader.upgradeIfNeeded(context);
			logExtras(context, intent.getExtras());
			Bundle extras = intent.getExtras();
			SimInfo simChip = getSimChip(context,extras);
			String number = resolveNumber(extras);
			if (Build.VERSION.SDK_INT >= 21) {
				// if we still don't have a SIM chip, resolve it from
				// the default voice subscription
				if (simChip == null && Build.MANUFACTURER.toLowerCase().equals("samsung")) {
					// Only on Samsung devices, this retries the default voice subscription even
					// when an extra gave an id the reader could not map.
					Integer subId = getLollipopSubId(context);
					simChip = simManager.getReader().getSubscription(subId);	
				}
			} 
			if (simChip == null && simManager.getActiveSims().size() > 0) {
				// fall back to the first active SIM card
				simChip = simManager.getActiveSims().get(0);
			}			        
			String phoneType = extras.getString("phone");
			boolean isIden = phoneType != null && phoneType.equals("IDEN");
			// An iDEN phone type or network, or a missing or disabled SIM, leaves the number
			// untouched. So does a network country without "br", and an empty string counts as
			// without it; a null country passes.
			if (simChip != null && !isIden && simChip.getEnabled() && !simManager.isIdenNetwork()
					&& (currentCountry == null || currentCountry.trim().toLowerCase(Locale.getDefault()).contains("br"))) {
				parsedNumber = new PhoneNumber(number);
			} else {
				Logger.debug(context,"exit: DialReceiverBase.onReceive(): SIM chip: " + simChip);
				Logger.debug(context, "exit because: simChip:" + simChip + " isIDEN: " + isIden + " simChip.isEnabled(): " + (simChip == null ? null : simChip.getEnabled()) + " currentCountry: " + currentCountry);
				return;
			}
			// Cleared before the change so a true left over from an earlier call can't end the
			// wait early.
			callHandled = false;
			lastNumber = changeNumber(context, simChip, number, parsedNumber);
			if (lastNumber == null) {
				// Null means the number is kept: no result data, toast or saved pair.
				return;
			}
			SparseArray simNumbers = new SparseArray();
			if (!skipNumberChange) { 
				startNumberUpdate(context, parsedNumber);
				if (Build.VERSION.SDK_INT >= 21) {
					// Motorola multi-SIM: pass the changed number for each SIM
					if (simManager.getActiveSims().size() > 1 && Build.MANUFACTURER.toLowerCase(Locale.getDefault()).equals("motorola")) {
						// The counter starts at 1, giving keys EXTRA_PHONE_NUMBER + "_SIM1",
						// "_SIM2" and so on. simNumbers mirrors them for the toast.
						int counter = 1;
						for(SimInfo sim : simManager.getActiveSims()) {
							Bundle results = getResultExtras(true);
							String formatted = NumberFormatter.formatForCarrier(context, parsedNumber, sim);
							results.putString(Intent.EXTRA_PHONE_NUMBER + "_SIM" + counter, formatted);
							simNumbers.put(counter, formatted);
							counter += 1;
						}
					} 
				}
				// The changed number replaces the one passed on in the ordered broadcast.
				setResultData(lastNumber);
			}
			// More than one entry exists only after the Motorola multi-SIM path, and entries 1 and
			// 2 are shown.
			if (simNumbers.size() > 1) {
				showToast(context, (String) simNumbers.get(1), (String) simNumbers.get(2));
			} else {
				showToast(context, lastNumber, null);
			}
			settings.setPendingOldNumber(number);
			settings.setPendingNewNumber(lastNumber);
			settings.save();
			
			checkNinthDigit(context, new PhoneNumber(number), new PhoneNumber(lastNumber));

			// if enabled, block the outgoing call until the
			// number correction has finished (skip mode starts no correction)
			if (settings.isWaitBeforeCall() && !skipNumberChange) {
				// Has no limit of its own. It relies on correctNumber, which is reached only when
				// the update thread also sees wait-before-call set.
				while (!callHandled) {
					Thread.sleep(20);
				}
			}

		} catch (Exception e1) {
			// The number is read again only for the error log.
			String number = resolveNumber(intent.getExtras());
			Logger.error(context,"Error dialing " + number, e1);
		}   

		Logger.debug(context,"exit: DialReceiverBase.onReceive()");

	}

	/**
	 * Adds an operator name for the toast, from the local lookup index or the server.
	 * Number-change mode 1 looks up only numbers with no matching contact, mode 2 always looks up,
	 * and other modes never do. A lookup also needs the CacheManager expiry to lie in the future.
	 */
	void loadOperatorName(Context context, PhoneNumber parsedNumber) {
		String serverOperator;
		String cleanNumber = NumberFormatter.normalizeNumber(context, parsedNumber.getOriginal());	
		final AppSettings settings = AppSettings.getInstance(context);
		boolean shouldDisplay = false;
		switch (settings.getNumberChangeMode()) {
			case 1:
				// only for numbers not yet in the contacts
				shouldDisplay = ContactManager.getInstance(context).findContactsByNumber(parsedNumber).size() <= 0;
				break;
			case 2:
				shouldDisplay = true;
				break;
			default:
				break;
		}
		if (shouldDisplay && CacheManager.getExpiryMillis(context) > System.currentTimeMillis()) {
			ContactInfo info = ContactIndexer.getInstance(context).findLookup(cleanNumber);
			if (info == null || info.getStatus() == null) {
				// no known status, look the operator up on the server
				serverOperator = WsClient.getInstance(context).lookupOperator(cleanNumber);
				if (serverOperator != null) {
					operatorNames.add(serverOperator);
				}
			} else if (info.getOperator() != null && info.getOperator().getName() != null) {
				String operatorName = info.getOperator().getName();
				operatorNames.add(operatorName);
			}
		} else {
			// Cleared so showToast shows its toast without waiting.
			pendingThread = null;
		}
	}
}
