/*
 * Writes the checked state of the clicked preference as "true" or "false" to the no-spaces number
 * setting and refreshes the number-format summaries.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.view.View;

import com.evtetix.android.app.operadora.ui.views.PreferenceView;

class NoSpacesClickListener implements View.OnClickListener {
	final NumberFormatOptionsActivity activity;

	NoSpacesClickListener(NumberFormatOptionsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The listener may only be attached to a PreferenceView, otherwise this cast throws.
		PreferenceView pref = (PreferenceView) v;
		
		activity.setConfigValue("num_format_no_spaces", Boolean.toString(pref.isChecked()));
		activity.refreshSummaries();
	}
}
