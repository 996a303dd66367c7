/*
 * Opens a single-choice dialog that lists the area codes known to the carrier repository, with the
 * current default checked, and passes the user's pick to AreaCodeChoiceListener. When no default
 * is stored yet, the area code of the first active SIM is written to the config first. The dialog
 * then opens with that code checked.
 */
package com.evtetix.android.app.operadora.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;

import java.util.ArrayList;
import java.util.List;

class AreaCodeClickListener implements View.OnClickListener {
	final NumberFormatOptionsActivity activity;
	final Context context;

	AreaCodeClickListener(NumberFormatOptionsActivity activity, Context context) {
		super();
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.num_format_default_area_code);
		
		CarrierRepository repo = CarrierRepository.getInstance(context);
		
		List<AreaCode> codes = repo.getAreaCodes();
		// ids mirrors codes row for row; the choice listener resolves the tapped index against
		// this same list, so both must keep the same order.
		List<String> ids = new ArrayList<String>();
		
		for (AreaCode code : codes) {
			ids.add(code.getAreaCode());
		}
		
		// o valor atual está no config
		String code = activity.getConfigValue("num_format_default_area_code");
		if (code == null) {
			// acha o padrão
			SimManager manager = SimManager.getInstance(context);

			List<SimInfo> actSims = manager.getActiveSims();
			// se tem algum sim ativo, seleciona o primeiro como padrão
			if (actSims.size() > 0) {
				code = actSims.get(0).getAreaCode();
				activity.setConfigValue("num_format_default_area_code", code);
			}
		}
		// indexOf returns -1 when code is still null (nothing stored and no active SIM) or is not
		// among the repository codes; the dialog then opens with no row checked.
		int index = ids.indexOf(code);
		
		
		b.setSingleChoiceItems(ids.toArray(new String[ids.size()]), index, new AreaCodeChoiceListener(this, ids));
		b.show();
	}
}
