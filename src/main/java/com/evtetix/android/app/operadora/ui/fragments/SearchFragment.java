/*
 * Runs the carrier lookup screen, where the user types or picks a number and a background search
 * reports which carrier it belongs to. search() normalizes the number and starts a SearchThread.
 * The thread posts a ShowResultRunnable to the UI thread, which sends a local broadcast. The
 * SearchResultReceiver registered here turns that broadcast into a label or logo and swaps the
 * search button for the call button. The package-private views and state fields are shared with
 * these helpers and the listeners, which read and write them directly.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtetix.android.app.operadora.OperatorLogos;
import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.data.PhoneNumber;
import com.evtetix.android.app.operadora.format.NumberFormatter;
import com.evtetix.android.app.operadora.util.Accents;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.sync.Locator;

import java.util.List;
import java.util.Locale;

public class SearchFragment extends Fragment
{
	ProgressBar progressBar = null;
	EditText numberInput = null;
	private TextView resultText = null;
	private ImageView resultImage = null;
	Button searchButton = null;
	Button callButton = null;
	private ImageView sponsorImage = null;

	/**
	 * Formatted number of the latest search. onCreateView restores it into the field together with
	 * lastResult, and SearchKeyListener updates it on each reformat.
	 */
	String lastSearchNumber = null;
	/**
	 * Text of the latest answer. It is null while a search is pending or after a contact pick, and
	 * SearchThread writes it from its background thread.
	 */
	String lastResult = null;
	/**
	 * Number from the last result broadcast, set by ShowResultRunnable and compared by
	 * NumberTextWatcher. It starts empty rather than null because the watcher calls equals on it.
	 */
	String lastReceivedNumber = "";

	/**
	 * Created and registered in onCreateView and unregistered in onDestroyView.
	 */
	private BroadcastReceiver resultReceiver;

	private View rootView;

	public SearchFragment()
	{
	}
	
	/**
	 * numberInput is looked up again from rootView when it is unset. The method does nothing
	 * before any view exists.
	 */
	public void hideKeyboard()
	{
		if(numberInput == null && rootView != null)
			numberInput = (EditText)rootView.findViewById(R.id.opSearchInput);
		if(numberInput != null)
		{
			numberInput.clearFocus();
			InputMethodManager imm = (InputMethodManager)numberInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(numberInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Builds a prefill for the number field from an area code. It uses the one Locator finds
	 * first; otherwise it uses the area code stored on the first active SIM, looked up in
	 * CarrierRepository. With neither found it returns an empty string.
	 */
	private String getDefaultNumber()
	{
		AreaCode areaCode = Locator.findAreaCodeForOperators(getActivity());
		
		if(areaCode == null)
		{
			List<SimInfo> simChips = SimManager.getInstance(getActivity()).getActiveSims();
			if(simChips.size() > 0)
			{
				// pega o código de área do primeiro chip
				areaCode = CarrierRepository.getInstance(getActivity()).findAreaCode(simChips.get(0).getAreaCode());
			}
		}
		
		String defaultNumber = "";
		
		if(areaCode != null)
		{
			// A 9 is appended before formatting and the last character of the formatted text is
			// then removed. For area code 11, the string 119 is formatted and its final character
			// dropped.
			defaultNumber = areaCode.getCode() + "9";
			defaultNumber = NumberFormatter.format(getActivity(), defaultNumber);
			// The length check keeps substring from failing on an empty formatted result.
			if(defaultNumber.length() > 0)
			{
				defaultNumber = defaultNumber.substring(0, defaultNumber.length() - 1);
			}
		}
		
		return defaultNumber;
	}
	
	/**
	 * Receives the contact picked through OpenContactPickerListener. The old result is cleared
	 * first, even when the pick was cancelled or the request code is different.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		showResult("");
		lastResult = null;

		if (requestCode == 1) 
		{
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) 
			{
				// Get the URI that points to the selected contact
				Uri contactUri = data.getData();
				// We only need the NUMBER column, because there will be only one row in the result
				String[] projection = { CommonDataKinds.Phone.NUMBER };
				// Perform the query on the contact to get the NUMBER column
				// We don't need a selection or sort order (there's only one result for the given URI)
				// CAUTION: The query() method should be called from a separate thread to avoid blocking
				// your app's UI thread. (For simplicity of the sample, this code doesn't do that.)
				// Consider using CursorLoader to perform the query.
				Cursor cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
				if(cursor.moveToFirst())
				{
					// Retrieve the phone number from the NUMBER column
					int column = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
					String number = cursor.getString(column);
					cursor.close();
					// Special and foreign numbers are not searched. The raw number is shown with
					// the invalid message and kept as lastSearchNumber, so onCreateView can
					// restore this pair.
					PhoneNumber pNumber = new PhoneNumber(number);
					if(!(pNumber.isSpecial() || pNumber.isForeign()))
					{
						// The number is normalized and formatted for the search. If formatting
						// yields blank text, the normalized form is used instead.
						String searchNumber = NumberFormatter.normalizeNumber(getActivity(), number);
						String formattedNumber = NumberFormatter.format(getActivity(), searchNumber);
						if(formattedNumber == null || formattedNumber.trim().equals(""))
						{
							formattedNumber = NumberFormatter.normalizeNumber(getActivity(), searchNumber);
						}
						// The field shows the contact's number as stored, while search receives
						// the formatted form.
						numberInput.getText().clear();
						numberInput.getText().append(number);
						search(formattedNumber);
					}
					else
					{
						lastResult = "Número inválido";
						showResult(lastResult);
						numberInput.getText().clear();
						numberInput.getText().append(number);
						lastSearchNumber = number;
					}
				}
				else
				{
					cursor.close();
				}
			}
		}
	}

	/**
	 * Each call finds the views again, so the fields point at the newly inflated hierarchy.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_operator_search, container, false);
		numberInput = (EditText)rootView.findViewById(R.id.opSearchInput);
		resultText = (TextView)rootView.findViewById(R.id.opSearchResult);
		resultImage = (ImageView)rootView.findViewById(R.id.opSearchResultImage);
		progressBar = (ProgressBar)rootView.findViewById(R.id.opSearchProgressBar);
		searchButton = (Button)rootView.findViewById(R.id.opSearchButton);
		callButton = (Button)rootView.findViewById(R.id.opCallButton);
		sponsorImage = (ImageView)rootView.findViewById(R.id.opSearchSponsorImage);

		// An empty field is prefilled with the area-code prefix from getDefaultNumber.
		if(numberInput.getText().toString().trim().equals(""))
		{
			numberInput.append(getDefaultNumber());
		}

		// A previous search outlives view recreation because these fields belong to the fragment.
		// Both number and result must be set, and they replace the prefill.
		if(lastSearchNumber != null && lastResult != null)
		{
			numberInput.getText().clear();
			numberInput.append(lastSearchNumber);
			showResult(lastResult);
		}

		Button selectContact = (Button)rootView.findViewById(R.id.opSelectContactToSearch);
		sponsorImage.setOnClickListener(new SponsorClickListener(this));
		searchButton.setOnClickListener(new SearchButtonListener(this));
		selectContact.setOnClickListener(new OpenContactPickerListener(this));
		callButton.setOnClickListener(new CallButtonListener(this));
		// The text watcher brings the search button back on edits, and the key listener reformats
		// the number as the user types.
		numberInput.addTextChangedListener(new NumberTextWatcher(this));
		numberInput.setOnKeyListener(new SearchKeyListener(this));

		// Registra o receiver para exibir o resultado quando voltar do servidor
		IntentFilter intentFilter = new IntentFilter("com.operadoraddd.app.SEARCH_RESULT");
		
		// Cria o objeto do receiver que receberá o evento
		resultReceiver = new SearchResultReceiver(this);
		
		// Associa o receiver ao filtro
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, intentFilter);

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Pairs with the registration in onCreateView, so a late result no longer reaches views of
		// this hierarchy.
		super.onDestroyView();
		// Desregistra o receiver que atualiza a interface
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
	}

	/**
	 * Re-reads numberInput from the existing view on every resume.
	 */
	public void onResume()
	{
		super.onResume();
		if(rootView != null)
			numberInput = (EditText)rootView.findViewById(R.id.opSearchInput);
	}
	
	/**
	 * Hides the keyboard each time the fragment starts.
	 */
	public void onStart()
	{
		super.onStart();
		hideKeyboard();
	}

	/**
	 * Pass null to search the field's current text. The number is parsed, rebuilt as area code
	 * (empty when missing) plus local number, and formatted. Then the result is cleared, the
	 * progress bar shown and a SearchThread started with both the parsed and the formatted forms.
	 */
	public void search(String searchNumber)
	{
		if(searchNumber == null)
			searchNumber = numberInput.getText().toString();
		PhoneNumber pNumber = new PhoneNumber(searchNumber);
		// When the number has no area code, only the local part is formatted, and SearchThread
		// later reports the missing area code.
		searchNumber = NumberFormatter.format(getActivity(), (pNumber.getAreaCode() == null ? "" : pNumber.getAreaCode()) + pNumber.getLocalNumber());

		showResult("");
		lastResult = null;
		progressBar.setVisibility(View.VISIBLE);

		// Stored before the thread starts. ShowResultRunnable sets it again to the same formatted
		// value when the answer arrives.
		lastSearchNumber = searchNumber;

		// Search async
		new SearchThread(this, pNumber, searchNumber).start();
	}

	/**
	 * Shows a carrier answer either as a logo or as text. Null or empty clears both the label and
	 * the image. A non-empty result sets only one of them and leaves the other as it was.
	 */
	final void showResult(String result)
	{
		if(result != null && !result.equals(""))
		{
			int imageId = 0;
			try
			{
				// The result is mapped by reflection to a static field of OperatorLogos. It is
				// lower-cased, slashes and spaces become underscores, it passes through
				// Accents.toIdentifier and it gets the prefix logo_. For example, Abc Def/Gh
				// becomes abc_def_gh before toIdentifier. Any failure, such as no matching field,
				// leaves imageId at 0.
				imageId = OperatorLogos.class.getField("logo_" + Accents.toIdentifier(result.toLowerCase(Locale.getDefault()).replaceAll("\\/", "_").replaceAll(" ", "_"))).getInt(null);
			}
			catch(Exception ex) {}

			// With no logo found, the text itself is shown.
			if(imageId == 0)
			{
				resultText.setText(result);
			}
			else
			{
				resultImage.setImageResource(imageId);
				resultImage.setContentDescription(result);
			}
		}
		else
		{
			resultText.setText("");
			resultImage.setImageDrawable(null);
		}
	}
	
}
