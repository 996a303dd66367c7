/*
 * Keeps the label and icon views of one SIM row, so SimAdapter can refill a recycled row without
 * looking them up again.
 */
package com.evtetix.android.app.operadora.dialing;

import android.widget.ImageView;
import android.widget.TextView;

class SimChipViewHolder {
	final SimAdapter adapter;
	TextView label;
	ImageView icon;
	
	SimChipViewHolder(SimAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
}
