/*
 * Saves the label format type picked in its dialog, then refreshes the contact-label option views
 * and closes the dialog.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.content.DialogInterface;

import java.util.List;

class LabelFormatTypeChoiceListener implements DialogInterface.OnClickListener {
	final LabelFormatTypeClickListener parent;
	final List<String> ids;
	
	
	LabelFormatTypeChoiceListener(LabelFormatTypeClickListener parent, List<String> ids) {
		this.parent = parent;
		this.ids = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ids comes from the id resource array, so position which maps to the id of the tapped
		// label.
		parent.activity.setConfigValue("label_format_type", ids.get(which));
		parent.activity.refreshViews();
		dialog.dismiss();
	}
}
