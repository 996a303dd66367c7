/*
 * Reformats SearchFragment's number field as the user types and starts a search on Enter. On each
 * key release that qualifies, the whole text is reduced to digits, formatted and written back, and
 * lastSearchNumber follows it.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;

import com.evtetix.android.app.operadora.format.NumberFormatter;

class SearchKeyListener implements OnKeyListener
{
	final SearchFragment fragment;

	SearchKeyListener(SearchFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		// When a key other than delete is released with the cursor at the end, reformat the number
		if (
				(fragment.numberInput.getSelectionEnd() == fragment.numberInput.getText().length())
				&& (event.getAction() == KeyEvent.ACTION_UP)
				&& (event.getKeyCode() != KeyEvent.KEYCODE_DEL)
				)
		{
			String numberInputStr = fragment.numberInput.getText().toString();
			String digits = NumberFormatter.digitsOnly(numberInputStr, false);
			String formattedNumber = NumberFormatter.format(fragment.getActivity(), digits);
			// Rewriting through the Editable also fires NumberTextWatcher.
			fragment.numberInput.getText().clear();
			fragment.numberInput.getText().append(formattedNumber);
			fragment.lastSearchNumber = formattedNumber;
			// The result area is cleared only when the field was not empty.
			if(!numberInputStr.equals(""))
				fragment.showResult("");
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) 
			{
				// Perform action on key press
				fragment.search(null);
			}
		}
		// Returning false never consumes the key, so the field's own handling still runs.
		return false;
	}

}
