/*
 * Saves the area code picked in the default-area-code dialog, then refreshes the number-format
 * option summaries and closes the dialog.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.content.DialogInterface;

import java.util.List;

class AreaCodeChoiceListener implements DialogInterface.OnClickListener {
	final AreaCodeClickListener parent;
	final List<String> ids;
	
	AreaCodeChoiceListener(AreaCodeClickListener parent, List<String> ids) {
		this.parent = parent;
		this.ids = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The tapped position maps to a code through ids, which holds the codes in the same order
		// as the dialog rows.
		parent.activity.setConfigValue("num_format_default_area_code", ids.get(which));
		parent.activity.refreshSummaries();
		dialog.dismiss();
	}
}
