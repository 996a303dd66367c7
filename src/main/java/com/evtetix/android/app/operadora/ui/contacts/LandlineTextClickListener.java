/*
 * Writes the checked state of the clicked preference as "true" or "false" to the landline-text
 * label setting and refreshes the option views.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.view.View;

import com.evtetix.android.app.operadora.ui.views.PreferenceView;

class LandlineTextClickListener implements View.OnClickListener {
	final ContactOperatorNamesOptionsActivity activity;


	LandlineTextClickListener(ContactOperatorNamesOptionsActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The listener may only be attached to a PreferenceView, otherwise this cast throws.
		PreferenceView pref = (PreferenceView) v;
		activity.setConfigValue("label_insert_landline_text", Boolean.toString(pref.isChecked()));
		activity.refreshViews();
	}
}
