/*
 * Saves the label case format picked in its dialog, then refreshes the contact-label option views
 * and closes the dialog.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.content.DialogInterface;

import java.util.List;

class CaseFormatChoiceListener implements DialogInterface.OnClickListener {
	
	final CaseFormatClickListener parent;
	final List<String> ids;
	
	CaseFormatChoiceListener(CaseFormatClickListener parent, List<String> ids) {
		this.parent = parent;
		this.ids = ids;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// ids comes from the id resource array, whose order matches the displayed option labels
		// row for row.
		parent.activity.setConfigValue("label_case_format", ids.get(which));
		parent.activity.refreshViews();
		dialog.dismiss();
	}
}
