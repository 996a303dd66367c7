/*
 * Shows a single-choice dialog for the label case format. Its rows come from one string array and
 * are keyed by a parallel array of ids, and the row for the stored id is checked.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.evtetix.android.app.operadora.R;

import java.util.Arrays;
import java.util.List;

class CaseFormatClickListener implements View.OnClickListener {
	final ContactOperatorNamesOptionsActivity activity;
	final Context context;
	

	CaseFormatClickListener(ContactOperatorNamesOptionsActivity activity, Context context) {
		super();
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.label_case_format);
		List<String> ids = Arrays.asList(context.getResources().getStringArray(R.array.label_case_format_options_ids));
		// The two arrays must share order and length; a stored id that is absent or unknown gives
		// -1 and leaves no row checked.
		int index = ids.indexOf(activity.getConfigValue("label_case_format"));
		b.setSingleChoiceItems(R.array.label_case_format_options, index, new CaseFormatChoiceListener(this, ids));
		b.show();
	}
}
