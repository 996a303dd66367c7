/*
 * Supplies the rows of the SIM selection list. Each row shows "Chip " plus the reader's label and
 * a SIM card icon tinted with the chip's color. Rows are recycled through a SimChipViewHolder kept
 * in the view's tag, so findViewById runs only for newly inflated rows.
 */
package com.evtetix.android.app.operadora.dialing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.multisim.SimReader;

import java.util.List;

class SimAdapter extends ArrayAdapter {
	final SelectSimActivity activity;
	private final int layoutRes;
	private final SimReader simReader;

	/**
	 * Raw ArrayAdapter; getView casts each item to SimInfo.
	 */
	@SuppressWarnings("unchecked")
	public SimAdapter(SelectSimActivity activity, Context context, int resource,
			List simChips) {
		super(context, resource, simChips);
		this.activity = activity;
		this.layoutRes = resource;
		// The reader is fetched once and reused for every row.
		this.simReader = SimManager.getInstance(context).getReader();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		SimInfo simChip = (SimInfo) this.getItem(position);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		SimChipViewHolder holder;

		if (row == null) {
			row = inflater.inflate(layoutRes, null);
			holder = new SimChipViewHolder(this);
			holder.label = (TextView) row
					.findViewById(R.id.dialog_select_sim_label);
			holder.icon = (ImageView) row
					.findViewById(R.id.dialog_select_sim_icon);
			row.setTag(holder);
		} else {
			holder = (SimChipViewHolder) row.getTag();
		}

		String label = "Chip " + simReader.getLabel(simChip);
		Logger.debug(activity, "Sim chip option: " + position + " - " + simChip);

		// tint the SIM card icon with the chip's color
		Drawable drawable = activity.getDrawable(R.drawable.sim_card).mutate();
		drawable.setTint(simReader.getColor(simChip));
		// MULTIPLY keeps the icon's shading while applying the chip color.
		drawable.setTintMode(PorterDuff.Mode.MULTIPLY);
		holder.icon.setImageDrawable(drawable);
		
		holder.label.setText(label);
		return row;
	}
}
