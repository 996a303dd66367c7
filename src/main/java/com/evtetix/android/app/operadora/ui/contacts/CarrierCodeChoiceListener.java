/*
 * Stores the carrier code of the row picked in the carrier-code dialog, then refreshes the
 * number-format summaries and closes the dialog.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.content.DialogInterface;

import com.evtetix.android.app.operadora.data.OperatorCode;

import java.util.List;

class CarrierCodeChoiceListener implements DialogInterface.OnClickListener {
	final CarrierCodeClickListener parent;
	final List<OperatorCode> carriers;
	
	CarrierCodeChoiceListener(CarrierCodeClickListener parent, List<OperatorCode> carriers) {
		this.parent = parent;
		this.carriers = carriers;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The two special rows that CarrierCodeClickListener adds carry a null code, so picking
		// either of them passes null here.
		parent.activity.setConfigValue("num_format_include_carrier_code", carriers.get(which).getCode());
		parent.activity.refreshSummaries();
		dialog.dismiss();
	}
}
