/*
 * Screen where the user sets how operator names are labelled on contacts: label format, letter
 * case, and which phone types get extra text. All options live in one JSON string from
 * AppSettings.getFormatPreferences. getConfigValue and setConfigValue parse that string once into
 * the config field, and setConfigValue writes the whole object back on each change. onCreate
 * attaches a click listener to each option, and each listener is given this activity. refreshViews
 * redraws the summaries, the check states and a sample-label preview from the current config. Each
 * change reschedules a sync while operator names are enabled, and leaving the screen after a
 * change shows a toast and schedules a sync with a shorter delay.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.format.PhoneLabel;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.theme.ThemeApplier;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactOperatorNamesOptionsActivity extends ActionBarActivity {
    /**
     * Set to true by setConfigValue. Cleared in onResume and again once onStop has scheduled its
     * sync, so only changes made since the screen last became visible trigger the toast.
     */
    private boolean changed = false;
    private TextView previewText = null;
    /**
     * In-memory copy of the format options. It is loaded from AppSettings on first use by either
     * accessor and is the object that every later write serialises back.
     */
    private JSONObject config = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeApplier.apply(this);
        this.previewText = (TextView) findViewById(R.id.format_labelFormat);
        setContentView(R.layout.activity_contacts_operator_names_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.frag_contacts_operator_name_options);
        // The listeners are bound after setContentView because the lookups need the inflated
        // layout.
        bindFormatTypeListener();
        bindCaseFormatListener();
        bindToggleListeners();
        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the current config, then clears the change flag so that only edits made
        // from here on count in onStop.
        refreshViews();
        this.changed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only when something changed and operator names are enabled: the user is warned with a
        // toast and a sync is scheduled with delay argument 5, shorter than the 60 that
        // setConfigValue uses for each edit.
        if (this.changed && AppSettings.getInstance(this).isOperatorNamesEnabled()) {
            Toast.makeText(this, "Alterações podem demorar alguns minutos", Toast.LENGTH_LONG).show();
            SyncManager.scheduleSync(this, 5, "contactOperatorNames-setConfig");
            this.changed = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only finishes this activity, returning to the screen below it.
        finish();
        return true;
    }

    /**
     * Reads every option through getConfigValue, reflects it in its PreferenceView, and then
     * rebuilds the preview label.
     */
    void refreshViews() {
        PreferenceView prefView = (PreferenceView) findViewById(R.id.label_format_type);
        // Maps the stored id to its display text. The id's position in label_format_options_ids
        // picks the entry at the same position in label_format_options, so both arrays must be
        // kept in the same order. For example, an id at index 1 shows the second display string.
        prefView.setSummary(Arrays.asList(getResources().getStringArray(R.array.label_format_options)).get(Arrays.asList(getResources().getStringArray(R.array.label_format_options_ids)).indexOf(getConfigValue("label_format_type"))));
        prefView = (PreferenceView) findViewById(R.id.label_case_format);
        prefView.setSummary(Arrays.asList(getResources().getStringArray(R.array.label_case_format_options)).get(Arrays.asList(getResources().getStringArray(R.array.label_case_format_options_ids)).indexOf(getConfigValue("label_case_format"))));
        PreferenceView cellOnlyPref = (PreferenceView) findViewById(R.id.label_cell_phones_only);
        // Boolean.valueOf is true only for the string "true" (any case), so a missing key (null)
        // leaves the cell-only option unchecked.
        if (Boolean.valueOf(getConfigValue("label_cell_phones_only")).booleanValue()) {
            cellOnlyPref.setChecked(true);
        } else {
            cellOnlyPref.setChecked(false);
        }
        PreferenceView insertLandlinePref = (PreferenceView) findViewById(R.id.label_insert_landline_text);
        String insertLandline = getConfigValue("label_insert_landline_text");
        // Unlike the cell-only option, a missing value here counts as on. A null value checks the
        // box, and only a stored string other than "true" unchecks it.
        if (insertLandline == null || Boolean.valueOf(insertLandline).booleanValue()) {
            insertLandlinePref.setChecked(true);
        } else {
            insertLandlinePref.setChecked(false);
        }
        PreferenceView insertRadioPref = (PreferenceView) findViewById(R.id.label_insert_radio_text);
        String insertRadio = getConfigValue("label_insert_radio_text");
        // Same default-on rule as the landline text.
        if (insertRadio == null || Boolean.valueOf(insertRadio).booleanValue()) {
            insertRadioPref.setChecked(true);
        } else {
            insertRadioPref.setChecked(false);
        }
        PreferenceView insertMobilePref = (PreferenceView) findViewById(R.id.label_insert_mobile_text);
        String insertMobile = getConfigValue("label_insert_mobile_text");
        // Mobile text defaults to off and is checked only when the stored value parses as true.
        if (insertMobile == null || !Boolean.valueOf(insertMobile).booleanValue()) {
            insertMobilePref.setChecked(false);
        } else {
            insertMobilePref.setChecked(true);
        }
        // Preview of a sample label with the current options
        OperatorRecord carrier = new OperatorRecord(0L, "Operadora", null, null, null, 0L);
        this.previewText = (TextView) findViewById(R.id.format_labelFormat);
        // The sample number and the carrier record are fixed, so the preview differs between
        // refreshes only through what buildLabel returns for them.
        PhoneLabel label = NumberFormatter.buildLabel(this, "999998888", 2, null, carrier);
        // Type 0 shows the built label as it is. For any other phone type, its standard
        // Android type label is shown instead.
        if (label.getType() == 0) {
            this.previewText.setText(label.getLabel());
        } else {
            this.previewText.setText(getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(label.getType())));
        }
        this.previewText.invalidate();
    }

    /**
     * Attaches one listener to each checkbox option, and each listener receives this activity.
     */
    private void bindToggleListeners() {
        PreferenceView cellOnlyPref = (PreferenceView) findViewById(R.id.label_cell_phones_only);
        PreferenceView insertLandlinePref = (PreferenceView) findViewById(R.id.label_insert_landline_text);
        PreferenceView insertRadioPref = (PreferenceView) findViewById(R.id.label_insert_radio_text);
        ((PreferenceView) findViewById(R.id.label_insert_mobile_text)).setOnClickListener(new MobileTextClickListener(this));
        insertRadioPref.setOnClickListener(new RadioTextClickListener(this));
        insertLandlinePref.setOnClickListener(new LandlineTextClickListener(this));
        cellOnlyPref.setOnClickListener(new CellPhonesOnlyClickListener(this));
    }

    /**
     * Returns the stored string for key, or null when the key is absent. The JSON is parsed from
     * AppSettings only on the first call and then cached in config. Later calls therefore see
     * writes made through setConfigValue but not changes saved to AppSettings from elsewhere
     * afterwards. A parse failure is rethrown unchecked.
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
     * A null value removes the key instead of storing it. In either case the whole object is
     * written to AppSettings, marked as changed and saved, and only then is the activity's change
     * flag set.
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
            // Stores the full serialised object, not just this key, so every option is rewritten
            // on each change.
            settings.setFormatPreferences(this.config.toString());
            settings.setFormatPreferencesChanged(true);
            settings.save();
            this.changed = true;
            Logger.debug(this, "LabelFormatPreferences changed:" + this.config.toString());
            // While operator names are enabled, every edit cancels the pending sync and schedules
            // a new one with delay argument 60.
            if (settings.isOperatorNamesEnabled()) {
                SyncManager.cancelSync();
                SyncManager.scheduleSync(this, 60, "contactOperatorNames-setConfig");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void bindCaseFormatListener() {
        PreferenceView caseFormatPref = (PreferenceView) findViewById(R.id.label_case_format);
        caseFormatPref.setOnClickListener(new CaseFormatClickListener(this, this));
    }

    private void bindFormatTypeListener() {
        PreferenceView labelFormatPref = (PreferenceView) findViewById(R.id.label_format_type);
        labelFormatPref.setOnClickListener(new LabelFormatTypeClickListener(this, this));
    }
}
