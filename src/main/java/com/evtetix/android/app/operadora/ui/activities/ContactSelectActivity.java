package com.evtetix.android.app.operadora.ui.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.andraskindler.quickscroll.QuickScroll;
import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.util.Accents;
import com.evtetix.android.app.operadora.theme.ThemeApplier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contact picker over the phone numbers provider. It reloads whenever the filter text changes.
 */
public class ContactSelectActivity extends ActionBarActivity
    implements LoaderManager.LoaderCallbacks
{

	@Override
	public void onLoadFinished(Loader loader, Object obj)
	{
		// The callbacks are raw types, so the loaded object is cast back to the Cursor that
		// onCreateLoader's CursorLoader returns.
		onContactsLoaded(loader, (Cursor)obj);
	}

	// Gera as variantes acentuadas de um texto
	private List generateAccentVariants(String s)
	{
		List list = new ArrayList();
		// The list starts with the normalized text. Each position then multiplies it: c gives 2
		// forms, i and u give 2, a, e and o give 4.
		String s1 = Accents.strip(s);
		list.add(s1);
		int i = 0;
		do
		{
			// An empty filter yields a list holding only the normalized string.
			if(i >= s1.length())
				break;
			// New forms are collected apart and added after the pass, since adding to the list
			// while iterating over it would throw ConcurrentModificationException.
			ArrayList arraylist = new ArrayList();
			for(Iterator<String> iterator = list.iterator(); iterator.hasNext();)
			{
				String s2 = iterator.next();
				// Each replacement is one char for one char, so index i stays valid in every
				// variant. Example: "ca" gives [ca, ça] after i=0 and 8 forms after i=1.
				String s4 = s2.substring(i, i + 1);
				if(s4.equals("c"))
				{
					arraylist.add(s2.substring(0, i) + "ç" + s2.substring(1 + i));
				} else
				{
					if(s4.equals("a"))
					{
						arraylist.add(s2.substring(0, i) + "á" + s2.substring(1 + i));
						arraylist.add(s2.substring(0, i) + "â" + s2.substring(1 + i));
						arraylist.add(s2.substring(0, i) + "ã" + s2.substring(1 + i));
						continue;
					}
					if(s4.equals("e"))
					{
						arraylist.add(s2.substring(0, i) + "é" + s2.substring(1 + i));
						arraylist.add(s2.substring(0, i) + "ê" + s2.substring(1 + i));
						arraylist.add(s2.substring(0, i) + "è" + s2.substring(1 + i));
						continue;
					}
					if(s4.equals("i"))
					{
						arraylist.add(s2.substring(0, i) + "í" + s2.substring(1 + i));
						continue;
					}
					if(s4.equals("o"))
					{
						arraylist.add(s2.substring(0, i) + "ó" + s2.substring(1 + i));
						arraylist.add(s2.substring(0, i) + "ô" + s2.substring(1 + i));
						arraylist.add(s2.substring(0, i) + "õ" + s2.substring(1 + i));
						continue;
					}
					if(s4.equals("u"))
						arraylist.add(s2.substring(0, i) + "ú" + s2.substring(1 + i));
				}
			}

			list.addAll(arraylist);
			i++;
		} while(true);
		return list;
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.activity_contacts_select);
		getSupportActionBar().setTitle(R.string.frag_contacts_select);
		ThemeApplier.apply(this);
		adapter = new ContactSelectAdapter(this, this, null);
		ListView listview = (ListView)findViewById(R.id.contacts_select_list);
		listview.setAdapter(adapter);
		contactList = listview;
		quickScroll = (QuickScroll)findViewById(R.id.contacts_select_list_scroll);
		quickScroll.a(3, contactList, (com.andraskindler.quickscroll.e)contactList.getAdapter(), 1);
		quickScroll.a(1, 48F);
		quickScroll.setFixedSize(1);
		getSupportLoaderManager().initLoader(0, null, this);
		((ContactSelectAdapter)contactList.getAdapter()).updateEmptyState();
		contactList.setOnItemClickListener(new ContactSelectItemClickListener(this));
		((EditText)findViewById(R.id.contacts_input_filter)).addTextChangedListener(new FilterWatcher(this));
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle)
	{
		String s = ((EditText)findViewById(R.id.contacts_input_filter)).getText().toString();
		CursorLoader cursorloader;
		// With no filter every phone row is loaded, sorted by the localized display name.
		if(s.equals(""))
		{
			ContactManager.getInstance(this).queryContactPhones();
			String as1[] = ContactManager.getInstance(this).getContactProjection();
			cursorloader = new CursorLoader(this, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, as1, null, null, "display_name COLLATE LOCALIZED");
		} else
		{
			// The name's accented letters are folded back to the plain letters the filter is
			// normalized to, so one LIKE term matches every accented form of the text. For example,
			// "jose" matches "José". The number in data1 is matched as typed.
			String s1 = "display_name";
			ArrayList arraylist = new ArrayList();
			String as1[] = {"a", "c", "e", "i", "o", "u"};
			for(int j = 0; j < as1.length; j++)
			{
				List list = generateAccentVariants(as1[j]);
				for(int k = 1; k < list.size(); k++)
				{
					s1 = "replace(" + s1 + ", ?, ?)";
					arraylist.add(list.get(k));
					arraylist.add(as1[j]);
				}
			}
			String s2 = "%" + Accents.strip(s) + "%";
			s1 = s1 + " like ? or data1 like ?";
			arraylist.add(s2);
			arraylist.add(s2);
			ContactManager.getInstance(this).queryContactPhones();
			String as[] = ContactManager.getInstance(this).getContactProjection();
			cursorloader = new CursorLoader(this, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, as, s1, (String[])arraylist.toArray(new String[0]), "display_name COLLATE LOCALIZED");
		}
		return cursorloader;
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the adapter's reference to the cursor the loader is releasing.
		adapter.swapCursor(null);
		((ContactSelectAdapter)contactList.getAdapter()).updateEmptyState();
	}

	public void onContactsLoaded(Loader loader, Cursor cursor)
	{
		// The adapter's cache is keyed by position, so it goes with the old cursor, also when the
		// loader delivers again after the contacts changed.
		adapter.clearCache();
		adapter.swapCursor(cursor);
		((ContactSelectAdapter)contactList.getAdapter()).updateEmptyState();
	}

	ContactSelectAdapter adapter;
	QuickScroll quickScroll;
	ListView contactList;
}
