package com.evtetix.android.app.operadora.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.settings.AppSettings;
import com.evtetix.android.app.operadora.sync.SyncManager;
import com.evtetix.android.app.operadora.theme.ThemeApplier;
import com.evtetix.android.app.operadora.trial.CacheManager;
import com.evtetix.android.app.operadora.ui.contacts.ContactOperatorNamesOptionsActivity;
import com.evtetix.android.app.operadora.ui.contacts.ContactOperatorNamesTypesActivity;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

/**
 * Operator names on contacts (paid feature): the on/off row, the rows opening the label options
 * and the account types, the "why is it paid" info and the payment button.
 */
public class OperatorNameOnContactsActivity extends ActionBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeApplier.apply(this);
        setContentView(R.layout.activity_contacts_operator_names);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacts_operator_names_title);
        PreferenceView enabledPref = (PreferenceView) findViewById(R.id.operator_names_enabled);
        enabledPref.setChecked(AppSettings.getInstance(this).isOperatorNamesEnabled());
        // A paid feature: the switch can be changed only while the subscription lasts.
        enabledPref.setEnabled(CacheManager.getExpiryMillis(this) > System.currentTimeMillis());
        enabledPref.setOnClickListener(this);
        findViewById(R.id.operator_names_options).setOnClickListener(this);
        findViewById(R.id.operator_names_types).setOnClickListener(this);
        findViewById(R.id.operator_names_info).setOnClickListener(new OperatorNameClickListener(this));
        findViewById(R.id.operator_names_payment).setOnClickListener(new PaymentClickListener(this));
        // The store answers the bind later, on the main thread: bound now, it is ready for "Pagar".
        CacheManager.bindBillingService(this);
    }

    @Override
    protected void onDestroy() {
        CacheManager.unbindBillingService(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.operator_names_options:
            startActivity(new Intent(this, ContactOperatorNamesOptionsActivity.class));
            break;
        case R.id.operator_names_types:
            startActivity(new Intent(this, ContactOperatorNamesTypesActivity.class));
            break;
        default:
            // The on/off row: stored, then the sync is rescheduled as in NumberFormatPreferenceClickListener.
            boolean enabled = ((PreferenceView) view).isChecked();
            AppSettings settings = AppSettings.getInstance(this);
            settings.setOperatorNamesEnabled(enabled);
            settings.setChanged(true);
            settings.save();
            SyncManager.cancelSync();
            SyncManager.scheduleSync(this, 20, enabled ? "OperatorNameOnContactsActivity-activate" : "OperatorNameOnContactsActivity-deactivate");
            if (enabled) {
                Toast.makeText(this, "Alterações podem demorar alguns minutos", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The purchase flow started by PaymentClickListener answers with request code 1001.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            CacheManager.handlePurchaseResult(this, resultCode, data);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
