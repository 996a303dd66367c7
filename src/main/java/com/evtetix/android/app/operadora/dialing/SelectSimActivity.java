/*
 * Picks the SIM for an outgoing call and places it. onCreate normalizes the dialled number and
 * looks for a saved sim_key in SimUseContentProvider. If an active SIM has that key, it calls
 * placeCall and finishes; otherwise it shows a grid of active SIMs whose click and cancel
 * listeners get this activity. placeCall maps the SIM's subscription id to a phone account handle
 * from loadPhoneAccounts. It may run the number through a DialReceiverBase in skip mode to get the
 * rewritten number, then stores a pending timestamp and starts ACTION_CALL.
 */
package com.evtetix.android.app.operadora.dialing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.ContactIndexer;
import com.evtetix.android.app.operadora.contact.ContactInfo;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.database.provider.SimUseContentProvider;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;

import java.lang.reflect.Method;
import java.util.List;

public class SelectSimActivity extends Activity {

    /**
     * Set only by the saved-SIM lookup in onCreate. A non-null value means the dialog is never
     * shown.
     */
    SimInfo selectedSim = null;
    View contentView = null;
    AlertDialog simDialog;

    /**
     * All work runs inside one try block, so any failure is logged and no call is started.
     */
    final void placeCall(SimInfo sim, String phoneNumber) {
        // Faz a ligação usando o chip informado
        String number;
        Parcelable handle = null;
        Integer subIdInt;

        SimManager manager = SimManager.getInstance(this);
        // Rebuilt on every call. Keys are subscription ids parsed from the account ids.
        SparseArray<Parcelable> phoneHandles = loadPhoneAccounts();

        Logger.info(this, "Dialing for sim: " + sim);

        try {

            subIdInt = manager.getReader().getSubscriptionId(sim);
            // Null when no call-capable account has this subscription id, so the call intent then
            // carries a null handle.
            handle = phoneHandles.get(subIdInt);

            Logger.debug(this, "Sim sub id: " + subIdInt);
            Logger.debug(this, "Sim handle: " + handle);

            PhoneNumber phone = new PhoneNumber(phoneNumber);

            DialReceiverBase receiver = new DialReceiverBase();

            // The number is rewritten only for an enabled SIM and a number that is neither special
            // nor already parsed. Otherwise it is dialled unchanged.
            if (sim.getEnabled() && !phone.isSpecial() && !phone.isParsed()) {

                // === Chamada de alteração de número === //

                Intent newCallIntent = new Intent("android.intent.action.NEW_OUTGOING_CALL", Uri.parse("tel:" + phoneNumber));
                newCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newCallIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
                // Passes the chosen SIM's subscription id to the receiver.
                newCallIntent.putExtra("subscription", subIdInt);

                // In skip mode the receiver's rewritten number is read back through
                // getLastNumber. A null result falls back to the dialed number.
                receiver.setSkipNumberChange(true);
                receiver.onReceive(getApplicationContext(), newCallIntent);

                String modNumber = receiver.getLastNumber();

                if (modNumber != null) {
                    number = modNumber;
                } else {
                    number = phoneNumber;
                }

                Logger.info(this, "Making new call to: " + number);

                try {
                    // Aguarda até a nova ligação chamar
                    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                    // Polls up to 100 times at 10 ms, about one second, and stops as soon as the
                    // call state leaves idle. An interrupt just ends the wait.
                    int count = 0;
                    while (count++ < 100 && telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                }
            } else {
                number = phoneNumber;
            }

            // "#" begins a URI fragment, so it is escaped as %23 to stay in the tel: number.
            number = number.replaceAll("#", "%23");

            AppSettings settings = AppSettings.getInstance(this);
            // The ChangeNumber receivers check this value and skip their normal handling while it
            // is non-zero. UpdateHistory clears it when the phone returns to idle.
            settings.setPendingTimestamp(System.currentTimeMillis());
            settings.save();


            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uses the telecom phone-account-handle extra key to route the call through the chosen
            // SIM.
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", handle);
            Logger.debug(this, "Using handle: " + handle);

            startActivity(intent);
            Logger.debug(this, "Call Activity started");

            // Verifica a necessidade de executar tarefas em background
            if (sim.getEnabled() && !phone.isSpecial() && !phone.isParsed()) {

                // Uses the dialled number, as the receiver does; correctNumber pairs it with the
                // rewritten one.
                receiver.startNumberUpdate(getApplicationContext(), phone);
            }

            Logger.debug(this, "BG tasks in motion");

        } catch (Exception e) {

            Logger.error(this, "Can´t create new call for Lollipop! ", e);
        }
    }

    /**
     * Reaches TelecomManager through reflection. If the class or a method is missing, the outer
     * catch logs the error and an empty map is returned.
     */
    private SparseArray<Parcelable> loadPhoneAccounts() {

        SparseArray<Parcelable> accounts = new SparseArray<>();

        try {

            Class<?> telecomManagerClass = Class.forName("android.telecom.TelecomManager");

            Method getManager = telecomManagerClass.getMethod("from", Context.class);
            Object manager = getManager.invoke(null, this);

            Method getAccounts = telecomManagerClass.getMethod("getCallCapablePhoneAccounts");
            List<?> accountsArray = (List<?>) getAccounts.invoke(manager);

            Logger.debug(this, "getCallCapablePhoneAccounts result:  " + accountsArray);

            for (Object account : accountsArray) {

                Method getId = account.getClass().getMethod("getId");
                String id = (String) getId.invoke(account);
                // Account ids starting with "sip" are excluded, so SIP accounts never get a
                // subscription slot.
                if (!id.startsWith("sip")) {

                    // An id that is not a number (such as a SIM serial) is skipped, so later
                    // accounts are still read.
                    try {
                        accounts.put(Integer.valueOf(id), (Parcelable) account);
                    } catch (NumberFormatException e) {
                        Logger.debug(this, "Ex: " + e);
                    }
                }
            }

            try {

                // The default outgoing account is only logged. Its own catch keeps a failure here
                // from discarding the accounts already collected.
                Method getAccount = telecomManagerClass.getMethod("getDefaultOutgoingPhoneAccount", String.class);
                Object account = getAccount.invoke(manager, "tel");

                Logger.debug(this, "getDefaultOutgoingPhoneAccount: " + account);
            }
            catch (Exception e) {

                Logger.debug(this, "Ex: " + e);
            }
        }
        catch (Exception e) {

            Logger.error(this, "Can´t get phone account handles! ", e);
        }

        return accounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Abre interface perguntando qual Chip usar na ligação
        SimManager simManager = SimManager.getInstance(this);
        String phoneNumber = getIntent().getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // A null result from normalization falls back to the raw number for the lookup.
        String normalizedNumber = NumberFormatter.normalizeNumber(this, phoneNumber);

        if (normalizedNumber == null) {
            normalizedNumber = phoneNumber;
        }

        // Busca no banco de dados
        String[] columns = {"_id", "sim_key"};
        // SQLite binds the named parameter :number to the first selection argument. The _id column
        // is matched against the normalized number.
        String selection = "_id=:number";
        String[] params = {normalizedNumber};

        Cursor cursor = getContentResolver().query(SimUseContentProvider.SIM_USE_URI, columns, selection, params, "_id");
        if (cursor != null) {

            if (cursor.moveToFirst()) {

                // Only the first row is used. If its key matches no active SIM, selectedSim stays
                // null and the dialog is shown.
                String key = cursor.getString(cursor.getColumnIndex("sim_key"));
                List<SimInfo> sims = simManager.getActiveSims();

                for (SimInfo sim : sims) {

                    if (sim.getKey().equals(key)) {

                        selectedSim = sim;
                        break;
                    }
                }
            }

            cursor.close();
        }


        if (selectedSim != null) {

            // Chip já salvo para este número: liga direto
            placeCall(selectedSim, phoneNumber);
            // Finishes straight after placeCall, which can block this UI thread for up to about a
            // second in its wait loop.
            finish();
        } else {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = inflater.inflate(R.layout.dialog_select_sim, null);

            builder.setView(dialogView);
            builder.setTitle("Escolha um chip");

            List<SimInfo> availableSims = simManager.getActiveSims();

            ContactInfo contactInfo = ContactIndexer.getInstance(this).findContact(phoneNumber);
            String message = "Ligando para: " + phoneNumber;

            if (contactInfo != null && contactInfo.getContact() != null) {
                // Appends the contact's name only when a contact is found for the raw number.
                message += " (" + contactInfo.getContact().getName() + ")";
            }

            // Altera o texto de informação para o número digitado
            TextView simSelectNumber = (TextView) dialogView.findViewById(R.id.sim_select_number);
            simSelectNumber.setText(message);

            GridView simSelectList = (GridView) dialogView.findViewById(R.id.sim_select_list);

            SimAdapter simAdapter = new SimAdapter(
                    this,
                    this,
                    R.layout.dialog_select_sim_item,
                    availableSims);

            simSelectList.setAdapter(simAdapter);

            // One column per active SIM, so every choice sits in a single row.
            simSelectList.setNumColumns(availableSims.size());

            for (SimInfo availableSim : availableSims) {
                Logger.debug(this, "Sim chip available: " + availableSim.toString());
            }

            // The listener receives both the normalized number and the raw dialled number.
            simSelectList.setOnItemClickListener(new SimClickListener(this, simManager, dialogView, normalizedNumber, phoneNumber));
            builder.setOnCancelListener(new CancelListener(this));

            simDialog = builder.create();
            simDialog.show();
        }
    }
}
