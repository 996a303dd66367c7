package com.evtetix.android.app.operadora.ui.contacts;

import android.content.DialogInterface;

import java.util.List;

class FormatTypeChoiceListener implements DialogInterface.OnClickListener {
	final FormatTypeClickListener parent;
	final List<String> ids;
	
	
	FormatTypeChoiceListener(FormatTypeClickListener parent, List<String> ids) {
		this.parent = parent;
		this.ids = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.setConfigValue("label_format_type", ids.get(which));
		parent.activity.refreshViews();
		dialog.dismiss();
	}
}
