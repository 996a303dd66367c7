/*
 * Writes the checked state of the clicked preference as "true" or "false" to the
 * zero-before-area-code number setting and refreshes the number-format summaries.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.view.View;

import com.evtetix.android.app.operadora.ui.views.PreferenceView;

class ZeroBeforeAreaCodeClickListener implements View.OnClickListener {
	final NumberFormatOptionsActivity activity;

	ZeroBeforeAreaCodeClickListener(NumberFormatOptionsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// The listener may only be attached to a PreferenceView, otherwise this cast throws.
		PreferenceView pref = (PreferenceView) v;
		activity.setConfigValue("num_format_zero_before_area_code", Boolean.toString(pref.isChecked()));
		activity.refreshSummaries();
	}
}
