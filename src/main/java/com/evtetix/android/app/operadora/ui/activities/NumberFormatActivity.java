package com.evtetix.android.app.operadora.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.theme.ThemeApplier;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

/**
 * Number format screen: the on/off row and the rows opening the format options and the account
 * types. Also opened by the ninth-digit and expiry notifications (extra EXTRA_ORIGIN).
 */
public class NumberFormatActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeApplier.apply(this);
        setContentView(R.layout.activity_contacts_number_format);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacts_number_format_title);
        PreferenceView enabledPref = (PreferenceView) findViewById(R.id.number_format_enabled);
        enabledPref.setChecked(AppSettings.getInstance(this).isNumberFormatEnabled());
        enabledPref.setOnClickListener(new NumberFormatPreferenceClickListener(this));
        findViewById(R.id.number_format_options).setOnClickListener(new NumberFormatOptionsClickListener(this));
        findViewById(R.id.number_format_types).setOnClickListener(new NumberFormatTypesClickListener(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
