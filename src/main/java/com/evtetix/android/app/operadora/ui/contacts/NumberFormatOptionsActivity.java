/*
 * Screen for how phone numbers are formatted: format type, default area code, ninth-digit style,
 * separator, carrier code, and three on/off options. Options are read from the JSON string in
 * AppSettings.getFormatPreferences, which the operator-name options screen also uses with its own
 * keys. getConfigValue caches that JSON in config, and setConfigValue writes it back whole and
 * reschedules a sync when number formatting is enabled. onCreate attaches a listener to each
 * option, each given this activity. refreshSummaries redraws the summaries, the check states and a
 * preview of a fixed sample number. Leaving the screen after a change shows a toast and schedules
 * a sync with a shorter delay.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.data.OperatorCode;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.theme.ThemeApplier;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberFormatOptionsActivity extends ActionBarActivity {
    /**
     * Fixed sample used only for the preview. Because it is static, it is built once and shared by
     * every instance of the screen.
     */
    private static PhoneNumber sampleNumber = new PhoneNumber("011999998888");
    private TextView previewText = null;
    /**
     * Cached parse of the format options. It is filled on first use by either accessor and is the
     * object that every write serialises back.
     */
    private JSONObject config = null;
    /**
     * Set to true by setConfigValue. Cleared in onResume and after onStop has scheduled its sync.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeApplier.apply(this);
        this.previewText = (TextView) findViewById(R.id.format_numberFormat);
        setContentView(R.layout.activity_contacts_number_format_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.frag_contacts_number_format_options);
        bindFormatTypeListener();
        bindNinthDigitListener();
        bindSeparatorListener();
        bindCarrierCodeListener();
        // bindAreaCodeListener may store a default area code before refreshSummaries runs, so the
        // summary shows that default on first open. That write also sets changed, but onResume
        // runs after onCreate and clears the flag again.
        bindAreaCodeListener();
        bindToggleListeners();
        refreshSummaries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSummaries();
        // Redraws, then clears the change flag so that only edits made from here on count in
        // onStop.
        this.changed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After a change, and only while number formatting is enabled, the user is warned and a
        // sync is scheduled with delay argument 5, shorter than the 60 used for each edit.
        if (this.changed && AppSettings.getInstance(this).isNumberFormatEnabled()) {
            Toast.makeText(this, "Alterações podem demorar alguns minutos", Toast.LENGTH_LONG).show();
            SyncManager.scheduleSync(this, 5, "NumberFormatOptionsActivity-setConfig");
            this.changed = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Reads each option through getConfigValue and writes its summary, check state or enabled
     * state. It then sets the preview text.
     */
    void refreshSummaries() {
        // Read once and reused below to disable the carrier-code and zero-before-area-code options
        // while the international format type is selected.
        String formatType = getConfigValue("num_format_type");
        ((PreferenceView) findViewById(R.id.num_format_type)).setSummary(Arrays.asList(getResources().getStringArray(R.array.num_format_type_options)).get(Arrays.asList(getResources().getStringArray(R.array.num_format_type_options_ids)).indexOf(formatType)));
        ((PreferenceView) findViewById(R.id.num_format_default_area_code)).setSummary(getConfigValue("num_format_default_area_code") + " - " + getResources().getString(R.string.num_format_default_area_code_info));
        ((PreferenceView) findViewById(R.id.num_format_ninth_digit_format)).setSummary(Arrays.asList(getResources().getStringArray(R.array.num_format_ninth_digit_format_options)).get(Arrays.asList(getResources().getStringArray(R.array.num_format_ninth_digit_format_options_ids)).indexOf(getConfigValue("num_format_ninth_digit_format"))));
        ((PreferenceView) findViewById(R.id.num_format_number_separator)).setSummary(Arrays.asList(getResources().getStringArray(R.array.num_format_number_separator_options)).get(Arrays.asList(getResources().getStringArray(R.array.num_format_number_separator_options_ids)).indexOf(getConfigValue("num_format_number_separator"))));
        PreferenceView carrierCodePref = (PreferenceView) findViewById(R.id.num_format_include_carrier_code);
        String carrierCode = getConfigValue("num_format_include_carrier_code");
        // With no stored carrier code, the summary shows the not-included text. A stored code is
        // looked up in CarrierRepository and shown as code and name. If the lookup returns null,
        // the summary is left unchanged.
        if (carrierCode == null) {
            carrierCodePref.setSummary(getString(R.string.num_format_include_carrier_code_not_included));
        } else {
            OperatorCode operatorCode = CarrierRepository.getInstance(this).getCarrier(carrierCode);
            if (operatorCode != null) {
                carrierCodePref.setSummary(operatorCode.getCode() + " - " + operatorCode.getName());
            }
        }
        // The carrier-code option is disabled whenever the stored format type is
        // format_type_international.
        carrierCodePref.setEnabled(!formatType.equals("format_type_international"));
        PreferenceView zeroBeforeAreaCodePref = (PreferenceView) findViewById(R.id.num_format_zero_before_area_code);
        // A missing value is false, so zero-before-area-code starts off. The summary text and the
        // check state are always set together.
        if (Boolean.valueOf(getConfigValue("num_format_zero_before_area_code")).booleanValue()) {
            zeroBeforeAreaCodePref.setSummary(getString(R.string.num_format_zero_before_area_code_on));
            zeroBeforeAreaCodePref.setChecked(true);
        } else {
            zeroBeforeAreaCodePref.setSummary(getString(R.string.num_format_zero_before_area_code_off));
            zeroBeforeAreaCodePref.setChecked(false);
        }
        zeroBeforeAreaCodePref.setEnabled(!formatType.equals("format_type_international"));
        PreferenceView noParenthesisPref = (PreferenceView) findViewById(R.id.num_format_no_parenthesis);
        // Same rule: only a stored "true" turns the option on.
        if (Boolean.valueOf(getConfigValue("num_format_no_parenthesis")).booleanValue()) {
            noParenthesisPref.setSummary(getString(R.string.num_format_no_parenthesis_on));
            noParenthesisPref.setChecked(true);
        } else {
            noParenthesisPref.setSummary(getString(R.string.num_format_no_parenthesis_off));
            noParenthesisPref.setChecked(false);
        }
        PreferenceView noSpacesPref = (PreferenceView) findViewById(R.id.num_format_no_spaces);
        // Same rule as the options above: a missing value leaves no-spaces off.
        if (Boolean.valueOf(getConfigValue("num_format_no_spaces")).booleanValue()) {
            noSpacesPref.setSummary(getString(R.string.num_format_no_spaces_on));
            noSpacesPref.setChecked(true);
        } else {
            noSpacesPref.setSummary(getString(R.string.num_format_no_spaces_off));
            noSpacesPref.setChecked(false);
        }
        // Preview of the sample number with the current options
        this.previewText = (TextView) findViewById(R.id.format_numberFormat);
        this.previewText.setText(NumberFormatter.formatNumberWithOptions(this, sampleNumber, null, null, true, false));
        this.previewText.invalidate();
    }

    /**
     * Fills in a default area code before attaching the click listener, but only when no area code
     * is stored yet.
     */
    @SuppressWarnings("unchecked")
    private void bindAreaCodeListener() {
        String areaCode = getConfigValue("num_format_default_area_code");
        if (areaCode == null) {
            // Default to the area code of the first active SIM
            List<SimInfo> sims = SimManager.getInstance(this).getActiveSims();
            // An empty SIM list leaves the area-code key unset.
            if (sims.size() > 0) {
                // The default goes through setConfigValue, so it is saved, marked as changed and
                // can reschedule a sync just like a user edit.
                setConfigValue("num_format_default_area_code", sims.get(0).getAreaCode());
            }
        }
        ((PreferenceView) findViewById(R.id.num_format_default_area_code)).setOnClickListener(new AreaCodeClickListener(this, this));
    }

    /**
     * Attaches one listener to each of the three checkbox options, and each listener receives this
     * activity.
     */
    private void bindToggleListeners() {
        PreferenceView noSpacesPref = (PreferenceView) findViewById(R.id.num_format_no_spaces);
        PreferenceView noParenthesisPref = (PreferenceView) findViewById(R.id.num_format_no_parenthesis);
        ((PreferenceView) findViewById(R.id.num_format_zero_before_area_code)).setOnClickListener(new ZeroBeforeAreaCodeClickListener(this));
        noParenthesisPref.setOnClickListener(new NoParenthesisClickListener(this));
        noSpacesPref.setOnClickListener(new NoSpacesClickListener(this));
    }

    private void bindCarrierCodeListener() {
        ((PreferenceView) findViewById(R.id.num_format_include_carrier_code)).setOnClickListener(new CarrierCodeClickListener(this, this));
    }

    /**
     * Returns the stored string for key, or null if it is absent. The JSON is parsed from
     * AppSettings once and cached in config, separate from the operator-name screen's own cached
     * copy. A parse failure is rethrown unchecked.
     */
    final String getConfigValue(String key) {
        try {
            if (this.config == null) {
                this.config = new JSONObject(AppSettings.getInstance(this).getFormatPreferences());
            }
            String value = null;
            if (this.config.has(key)) {
                value = this.config.getString(key);
            }
            return value;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null value removes the key, and any other value overwrites it. The whole object is then
     * stored in AppSettings, marked as changed and saved before the change flag is set.
     */
    final void setConfigValue(String key, String value) {
        AppSettings settings = AppSettings.getInstance(this);
        try {
            if (this.config == null) {
                this.config = new JSONObject(settings.getFormatPreferences());
            }
            if (value != null) {
                this.config.put(key, value);
            } else if (this.config.has(key)) {
                this.config.remove(key);
            }
            settings.setFormatPreferences(this.config.toString());
            settings.setFormatPreferencesChanged(true);
            settings.save();
            Logger.debug(this, "NumberFormatPreferences changed:" + this.config.toString());
            this.changed = true;
            // While number formatting is enabled, each edit cancels the pending sync and schedules
            // a new one with delay argument 60.
            if (settings.isNumberFormatEnabled()) {
                SyncManager.cancelSync();
                SyncManager.scheduleSync(this, 60, "NumberFormatOptionsActivity-setConfig");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void bindNinthDigitListener() {
        ((PreferenceView) findViewById(R.id.num_format_ninth_digit_format)).setOnClickListener(new NinthDigitClickListener(this, this));
    }

    private void bindFormatTypeListener() {
        ((PreferenceView) findViewById(R.id.num_format_type)).setOnClickListener(new NumberFormatTypeClickListener(this, this));
    }

    private void bindSeparatorListener() {
        ((PreferenceView) findViewById(R.id.num_format_number_separator)).setOnClickListener(new NumberSeparatorClickListener(this, this));
    }
}
