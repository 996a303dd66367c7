/*
 * Shows and edits the settings of one SIM chip, held as a SimInfo. The chip arrives in the
 * arguments under simChip and is saved to and restored from instance state under the same key.
 * refreshSummaries writes its area code, three carrier fields and two flags into the preference
 * rows. Each row gets a listener that holds this fragment. The dialog methods build the choice
 * lists that AreaCodeSelectListener and OperatorSelectListener receive. A local broadcast receiver
 * is registered only between onResume and onPause.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;
import com.evtetix.android.app.operadora.data.AreaCode;
import com.evtetix.android.app.operadora.data.OperatorCode;
import com.evtetix.android.app.operadora.sim.SimInfo;
import com.evtetix.android.app.operadora.sim.SimManager;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

import java.util.ArrayList;
import java.util.List;

public class SimChipFragment extends Fragment
{
	/**
	 * The chip being edited. It is null until arguments or saved state supply it, and
	 * refreshSummaries does nothing while it is null.
	 */
	SimInfo simChip;

	private View rootView;

	/**
	 * Taken from the view container in onCreateView and used for the repository and the dialog
	 * builders.
	 */
	Context context;

	/**
	 * Set from SimManager.isIdenNetwork(). When true, all three carrier rows show one fixed label
	 * instead of the stored carriers.
	 */
	boolean isNextel = false;

	/** The carrier rows ignore clicks while this is set. */
	boolean locked = false;

	/** Registered from onResume to onPause. */
	private ActivityRefreshReceiver activityRefreshReceiver;

	public SimChipFragment()
	{
	}
	
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		// On recreation, the saved chip replaces the one from the arguments. The refresh does
		// nothing yet because no view exists.
		if(savedInstance != null && savedInstance.containsKey("simChip"))
		{
			simChip = (SimInfo)savedInstance.getSerializable("simChip");
			refreshSummaries();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		SimManager simManager = SimManager.getInstance(context);
		rootView = inflater.inflate(R.layout.fragment_sim_chip, container, false);
		context = container.getContext();
		isNextel = simManager.isIdenNetwork();

		// Fills the summaries now that rootView exists. Earlier calls from setArguments and
		// onCreate return without effect when there is no view.
		refreshSummaries();

		PreferenceView enabledPV = (PreferenceView)rootView.findViewById(R.id.enabledPV);
		enabledPV.setOnClickListener(new ToggleEnabledListener(this, enabledPV, simManager));

		PreferenceView alwaysCollectPV = (PreferenceView)rootView.findViewById(R.id.alwaysCollectPV);
		alwaysCollectPV.setOnClickListener(new AlwaysCollectToggleListener(this, alwaysCollectPV, simManager));

		PreferenceView areaCodePV = (PreferenceView)rootView.findViewById(R.id.areaCodePV);
		areaCodePV.setOnClickListener(new AreaCodeClickListener(this));

		PreferenceView carrierPV = (PreferenceView)rootView.findViewById(R.id.carrierPV);
		carrierPV.setOnClickListener(new CarrierClickListener(this));

		PreferenceView carrierCellPV = (PreferenceView)rootView.findViewById(R.id.carrierCellPV);
		carrierCellPV.setOnClickListener(new CarrierCellClickListener(this));

		PreferenceView carrierIntlPV = (PreferenceView)rootView.findViewById(R.id.carrierIntlPV);
		carrierIntlPV.setOnClickListener(new CarrierIntlClickListener(this));

		PreferenceView removeSimPV = (PreferenceView)rootView.findViewById(R.id.removeSimPV);
		removeSimPV.setOnClickListener(new RemoveChipClickListener(this, simManager));

		return rootView;
	}
	
	public void onResume()
	{
		super.onResume();
		// The rows are refreshed on every resume so they show the chip's current values.
		refreshSummaries();

		// Registra o receiver para refresh da activity
		activityRefreshReceiver = new ActivityRefreshReceiver(this);
		// A new receiver is created each time, and onPause unregisters it, so at most one is
		// registered.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(activityRefreshReceiver, new IntentFilter("com.operadoraddd.ACTION_SIM_AREA_CODES_DETECTED"));
	}

	/**
	 * Pairs with the receiver registration in onResume.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(activityRefreshReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the chip for onCreate to read back after recreation.
		outState.putSerializable("simChip", simChip);
	}

	public void setArguments(Bundle args)
	{
		super.setArguments(args);
		// Reads simChip straight from the bundle, so the arguments must carry a SimInfo under that
		// key. The refresh here takes effect only if a view already exists.
		simChip = (SimInfo)getArguments().getSerializable("simChip");
		refreshSummaries();
	}

	final void refreshSummaries()
	{
		// All three are required: the view to find the rows, the chip for the values and an
		// attached activity for getString.
		if(rootView != null && simChip != null && getActivity() != null)
		{
			PreferenceView areaCodePV = (PreferenceView)rootView.findViewById(R.id.areaCodePV);
			if(simChip.getAreaCode() != null)
			{
				areaCodePV.setSummary(simChip.getAreaCode().toString());
			}
			else
			{
				areaCodePV.setSummary(getString(R.string.pref_sim_select_area_code));
			}

			CarrierRepository carrierRepository = CarrierRepository.getInstance(context);
			
			OperatorCode carrier = carrierRepository.findCarrier(simChip.getCarrier());
			PreferenceView carrierPV = (PreferenceView)rootView.findViewById(R.id.carrierPV);
			// isNextel overrides every carrier row. Codes starting with - are shown by name alone,
			// such as the -1 entry from showCarrierDialog. Other codes appear as code - name.
			if(isNextel)
			{
				carrierPV.setSummary("Nextel");
			}
			else if(carrier != null)
			{
				if(carrier.getCode().startsWith("-"))
					carrierPV.setSummary(carrier.getName());
				else
					carrierPV.setSummary(carrier.getCode() + " - " + carrier.getName());
			}
			else
			{
				carrierPV.setSummary(getString(R.string.pref_sim_select_carrier));
			}

			PreferenceView carrierCellPV = (PreferenceView)rootView.findViewById(R.id.carrierCellPV);
			// The cell and international rows fall back to the main carrier when unset. With main
			// carrier 21 named X, the summary is the same-carrier string followed by (21 - X).
			// With neither set, the row asks the user to select a carrier.
			OperatorCode carrierCell = carrierRepository.findCarrier(simChip.getCarrierCell());
			if(isNextel)
			{
				carrierCellPV.setSummary("Nextel");
			}
			else if(carrierCell != null)
			{
				if(carrierCell.getCode().startsWith("-"))
					carrierCellPV.setSummary(carrierCell.getName());
				else
					carrierCellPV.setSummary(carrierCell.getCode() + " - " + carrierCell.getName());
			}
			else if(carrier == null)
			{
				carrierCellPV.setSummary(getString(R.string.pref_sim_select_carrier));
			}
			else if(carrier.getCode().startsWith("-"))
			{
				carrierCellPV.setSummary(getString(R.string.pref_sim_same_carrier) + " (" + carrier.getName() + ")");
			}
			else
			{
				carrierCellPV.setSummary(getString(R.string.pref_sim_same_carrier) + " (" + carrier.getCode() + " - " + carrier.getName() + ")");
			}

			PreferenceView carrierIntlPV = (PreferenceView)rootView.findViewById(R.id.carrierIntlPV);
			OperatorCode carrierIntl = carrierRepository.findCarrier(simChip.getCarrierIntl());
			if(isNextel)
			{
				carrierIntlPV.setSummary("Nextel");
			}
			else if(carrierIntl != null)
			{
				if(carrierIntl.getCode().startsWith("-"))
					carrierIntlPV.setSummary(carrierIntl.getName());
				else
					carrierIntlPV.setSummary(carrierIntl.getCode() + " - " + carrierIntl.getName());
			}
			else if(carrier == null)
			{
				carrierIntlPV.setSummary(getString(R.string.pref_sim_select_carrier));
			}
			else if(carrier.getCode().startsWith("-"))
			{
				carrierIntlPV.setSummary(getString(R.string.pref_sim_same_carrier) + " (" + carrier.getName() + ")");
			}
			else
			{
				carrierIntlPV.setSummary(getString(R.string.pref_sim_same_carrier) + " (" + carrier.getCode() + " - " + carrier.getName() + ")");
			}

			PreferenceView enabledPV = (PreferenceView)rootView.findViewById(R.id.enabledPV);
			enabledPV.setChecked(simChip.getEnabled());

			PreferenceView alwaysCollectPV = (PreferenceView)rootView.findViewById(R.id.alwaysCollectPV);
			alwaysCollectPV.setChecked(simChip.getAlwaysCollect());

			// Redraws the view after the summaries change.
			rootView.invalidate();
		}
	}

	final void showAreaCodeDialog()
	{
		CarrierRepository carrierRepository = CarrierRepository.getInstance(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		List<AreaCode> areaCodes = carrierRepository.getAreaCodes();
		AreaCode selectedAreaCode = carrierRepository.findAreaCode(simChip.getAreaCode());
		// indexOf gives -1 when the chip's area code is not in the list, and the dialog then opens
		// with nothing checked.
		int selectedItemIndex = areaCodes.indexOf(selectedAreaCode);
		String[] list = new String[areaCodes.size()];
		for(int i = 0; i < areaCodes.size(); i++)
		{
			list[i] = areaCodes.get(i).getCode();
		}
		builder.setTitle(getString(R.string.pref_select_area_code) + " " + simChip.getOperatorName());
		// The listener gets the same list so that a chosen index maps back to its AreaCode.
		builder.setSingleChoiceItems(list, selectedItemIndex, new AreaCodeSelectListener(this, areaCodes));
		builder.show();
	}

	/**
	 * Carrier picker for one of the chip's fields. settingKey names the field and
	 * currentCode is its current code.
	 */
	final void showCarrierDialog(String currentCode, String settingKey, boolean isInternational)
	{
		// Skipped while detached, since getString needs an attached fragment.
		if(getActivity() != null)
		{
			CarrierRepository carrierRepository = CarrierRepository.getInstance(context);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			List<OperatorCode> carriers = new ArrayList<OperatorCode>();
			OperatorCode selectedCarrier = carrierRepository.findCarrier(currentCode);
			// Local fields start from the popular carriers; international fields start from the
			// international carriers.
			if(!isInternational)
			{
				// set local carriers
				carriers.addAll(carrierRepository.getPopularCarriers());
			}

			// If international carriers should also be added or the selected carrier is not a local carrier (but another carrier found occasionally) add international carriers 
			if(isInternational || (selectedCarrier != null && !carriers.contains(selectedCarrier)))
			{
				// A local field whose current carrier is not among the popular ones also gets the
				// international list, so that carrier has a row to preselect.
				carriers.addAll(carrierRepository.getInternationalCarriers());
			}

			// At this point the -1 entry goes first.
			carriers.add(0, new OperatorCode("-1", "Nenhuma (VoIP)"));

			// Fields other than carrier get a same-carrier entry with a null code inserted ahead
			// of it, labelled with the main carrier when one is set. For a non-international
			// field, the list becomes same carrier, -1, the carriers, and finally the
			// other-carrier entry.
			if(!settingKey.equals("carrier"))
			{
				OperatorCode carrier = carrierRepository.findCarrier(simChip.getCarrier());
				// With the main carrier unset, the entry names no carrier.
				if(carrier == null)
					carriers.add(0, new OperatorCode(null, getString(R.string.pref_sim_same_carrier)));
				else if(carrier.getCode().startsWith("-"))
					carriers.add(0, new OperatorCode(null, getString(R.string.pref_sim_same_carrier) + " (" + carrier.getName() + ")"));
				else
					carriers.add(0, new OperatorCode(null, getString(R.string.pref_sim_same_carrier) + " (" + carrier.getCode() + " - " + carrier.getName() + ")"));
			}
			
			// Only non-international lists end with an other-carrier entry, which also has a null
			// code.
			if(!isInternational)
			{
				carriers.add(new OperatorCode(null, getString(R.string.pref_sim_other_carrier)));
			}

			String[] list = new String[carriers.size()];
			for(int i = 0; i < carriers.size(); i++)
			{
				OperatorCode oper = carriers.get(i);
				// Entries with a null or - code are labelled by name only, matching
				// refreshSummaries.
				if(oper.getCode() == null || oper.getCode().startsWith("-"))
					list[i] = carriers.get(i).getName();
				else
					list[i] = carriers.get(i).getCode() + " - " + carriers.get(i).getName();
			}
			builder.setTitle(getString(R.string.pref_select_carrier));
			// The checked row is the current carrier's index. A field other than carrier with no
			// current carrier checks row 0, which is the same-carrier entry. The listener gets the
			// list, the old code and settingKey to apply the choice.
			builder.setSingleChoiceItems(list, selectedCarrier != null || settingKey.equals("carrier") ? carriers.indexOf(selectedCarrier) : 0, new OperatorSelectListener(this, carriers, currentCode, settingKey));
			builder.show();
		}
	}
}
