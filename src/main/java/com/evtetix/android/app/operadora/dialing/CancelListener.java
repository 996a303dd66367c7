/*
 * Ends the SIM selection activity and removes its task when its dialog is cancelled.
 */
package com.evtetix.android.app.operadora.dialing;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	final SelectSimActivity activity;

	CancelListener(SelectSimActivity activity) {
		super();
		this.activity = activity;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCancel(DialogInterface dialog) {
		// finishAndRemoveTask needs API 21, and the lint annotation above hides that check.
		activity.finishAndRemoveTask();
	}
}
