package com.evtetix.android.app.operadora.ui.contacts;

import android.content.DialogInterface;

import java.util.List;

class NumberTypeChoiceListener implements DialogInterface.OnClickListener {
	final NumberTypeClickListener parent;
	final List<String> ids;
	
	NumberTypeChoiceListener(NumberTypeClickListener parent, List<String> ids) {
		this.parent = parent;
		this.ids = ids;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		parent.activity.setConfigValue("num_format_type", ids.get(which));
		parent.activity.refreshSummaries();
		dialog.dismiss();
	}
}
