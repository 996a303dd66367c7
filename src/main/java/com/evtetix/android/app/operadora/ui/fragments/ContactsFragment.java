/*
 * Builds the contacts-settings screen by inflating its layout and wiring three preference rows to
 * listeners. Each listener opens its own activity: number format, operator name or restore. The
 * listeners hold this fragment only to reach its activity and to call startActivity.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.ui.views.PreferenceView;

public class ContactsFragment extends Fragment
{
	public ContactsFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_organize_contacts, container, false);
		PreferenceView pvNumberFormat = (PreferenceView)rootView.findViewById(R.id.contacts_number_format);
		pvNumberFormat.setOnClickListener(new NumberFormatClickListener(this));
		PreferenceView pvOperatorName = (PreferenceView)rootView.findViewById(R.id.contacts_operator_name);
		pvOperatorName.setOnClickListener(new OperatorNameClickListener(this));
		PreferenceView pvRestoreButton = (PreferenceView)rootView.findViewById(R.id.contacts_restore);
		pvRestoreButton.setOnClickListener(new ContactsRestoreClickListener(this));
		
		return rootView;
	}

}
