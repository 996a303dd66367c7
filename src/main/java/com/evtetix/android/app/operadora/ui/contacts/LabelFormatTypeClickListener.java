/*
 * Shows a single-choice dialog for the label format type. Its rows come from one string array and
 * are keyed by a parallel array of ids, and the row for the stored id is checked.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.evtetix.android.app.operadora.R;

import java.util.Arrays;
import java.util.List;

class LabelFormatTypeClickListener implements View.OnClickListener {
	final ContactOperatorNamesOptionsActivity activity;
	final Context context;

	LabelFormatTypeClickListener(ContactOperatorNamesOptionsActivity activity, Context context) {
		super();
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.label_format_type);
		List<String> ids = Arrays.asList(context.getResources().getStringArray(R.array.label_format_options_ids));
		// The label and id arrays must share order and length; a stored id that is absent or
		// unknown gives -1 and no checked row.
		int index = ids.indexOf(activity.getConfigValue("label_format_type"));
		b.setSingleChoiceItems(R.array.label_format_options, index, new LabelFormatTypeChoiceListener(this, ids));
		b.show();
	}
}
