/*
 * Handles a tap on a SIM row. It highlights the row, stores the chosen SIM in SelectSimActivity,
 * and saves the choice for the phone number in the SIM-use provider when "always use" is checked.
 * It then dismisses the dialog, calls the number on that SIM and ends the task. It shares
 * contentView, selectedSim and simDialog with the activity.
 */
package com.evtetix.android.app.operadora.dialing;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.database.provider.SimUseContentProvider;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimManager;

class SimClickListener implements AdapterView.OnItemClickListener {
	final SelectSimActivity activity;
	final SimManager simChips;
	/**
	 * Root view of the dialog holding the checkbox, which differs from the tapped row passed to
	 * onItemClick.
	 */
	final View view;
	/**
	 * Key for the saved SIM choice, while dialledNumber is the number actually called.
	 */
	final String phoneNumber;
	final String dialledNumber;
	
	SimClickListener(SelectSimActivity activity, final SimManager simChips, View view, String phoneNumber,String dialledNumber) {
		super();
		this.activity = activity;
		this.simChips = simChips;
		this.view = view;
		this.phoneNumber= phoneNumber;
		this.dialledNumber= dialledNumber;
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {

		// highlight the selected row only
		if (activity.contentView != null) {
			activity.contentView
					.setBackgroundColor(Color.BLACK);
		}
		view.setBackgroundColor(Color.GRAY);

		// Remembered so the next tap can reset this row to black.
		activity.contentView = view;

		// The position indexes getActiveSims(), so the adapter's list must keep the same order.
		activity.selectedSim = simChips.getActiveSims().get(
				position);
		Logger.debug(activity, "Sim chip selected: " + activity.selectedSim);
		boolean alwaysUse = ((CheckBox) this.view
				.findViewById(R.id.sim_select_always_use))
				.isChecked();
		if (alwaysUse) {
			// remember the SIM chosen for this number
			Cursor simUse = null;
			boolean historyExists = false;
			String[] columns = new String[] {
					"_id",
					"sim_key" };
			
				simUse = activity.getContentResolver().query(
					SimUseContentProvider.SIM_USE_URI, columns,
					"_id=:number",
					new String[] { phoneNumber }, "_id");
			if (simUse != null) {
				// A first row existing means a choice for this number is already stored.
				historyExists = simUse.moveToFirst();
				simUse.close();
			}
			ContentValues values = new ContentValues();
			values.put("sim_key",
					activity.selectedSim.getKey());
			// Updates the stored row or inserts one with _id set to the number, keeping one row
			// per number.
			if (historyExists) {
				activity.getContentResolver().update(
						SimUseContentProvider.SIM_USE_URI, values,
						"_id=:number",
						new String[] { phoneNumber });
			} else {
				values.put("_id", phoneNumber);
				activity.getContentResolver().insert(
						SimUseContentProvider.SIM_USE_URI, values);
			}
		}
		// Dismiss first, then call the dialled number with the chosen SIM, then end the task.
		// finishAndRemoveTask needs API 21.
		activity.simDialog.dismiss();
		activity.placeCall(activity.selectedSim, dialledNumber);
		activity.finishAndRemoveTask();
	}
}
