/*
 * Saves the number format type picked in its dialog, then refreshes the number-format summaries
 * and closes the dialog.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.content.DialogInterface;

import java.util.List;

class NumberFormatTypeChoiceListener implements DialogInterface.OnClickListener {
	final NumberFormatTypeClickListener parent;
	final List<String> ids;
	
	NumberFormatTypeChoiceListener(NumberFormatTypeClickListener parent, List<String> ids) {
		this.parent = parent;
		this.ids = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ids comes from the id resource array, so position which maps to the id of the tapped
		// option label.
		parent.activity.setConfigValue("num_format_type", ids.get(which));
		parent.activity.refreshSummaries();
		dialog.dismiss();
	}
}
