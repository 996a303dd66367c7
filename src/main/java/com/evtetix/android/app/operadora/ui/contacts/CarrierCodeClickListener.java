/*
 * Builds the carrier-code dialog. The repository's carriers get a leading "not included" entry and
 * a trailing "other" entry. Each row is labelled "code - name", or just the name for the special
 * entries, and the stored code picks the checked row. CarrierCodeChoiceListener receives the same
 * list, so row indexes line up when the pick is saved.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.data.OperatorCode;

import java.util.ArrayList;
import java.util.List;

class CarrierCodeClickListener implements View.OnClickListener {
	final NumberFormatOptionsActivity activity;
	final Context context;

	CarrierCodeClickListener(NumberFormatOptionsActivity activity, Context context) {
		super();
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.num_format_include_carrier_code);
		
		CarrierRepository repo = CarrierRepository.getInstance(context);
		List<Integer> ids = new ArrayList<Integer>();
		List<OperatorCode> carriers = repo.getCarriers();
		// cria as opções especiais "não incluída" (no início) e "outros" (no fim)
		carriers.add(0, new OperatorCode(null, activity.getString(R.string.num_format_include_carrier_code_not_included)));
		carriers.add(new OperatorCode(null, activity.getString(R.string.num_format_include_carrier_code_other)));
		

		List<String> labels = new ArrayList<String>();

		

		for (OperatorCode code : carriers) {
			if (code.getCode() == null) {
				labels.add(code.getName());
			} else {
				labels.add(code.getCode() + " - " + code.getName());
			}
			// ids keeps each code as an Integer in row order, with null for both special entries;
			// for example, code "21" becomes 21.
			ids.add(code.getCode() != null ? Integer.valueOf(code.getCode()) : null);
		}
		
		
		// o valor atual está no config
		String value = activity.getConfigValue("num_format_include_carrier_code");
		// Comparing as Integer lets a stored "015" match a carrier whose code is "15". A null
		// stored value matches the first null in ids, so the "not included" row is checked.
		Integer code = value != null ? Integer.valueOf(value) : null;
		int index = ids.indexOf(code);
		
		
		b.setSingleChoiceItems(labels.toArray(new String[labels.size()]), index, new CarrierCodeChoiceListener(this, carriers));
		b.show();
	}
}
