/*
 * Lists the device's phone contacts for picking one, loaded by a CursorLoader from the contacts
 * phone table and sorted by name. The activity is its own loader callback: onCreate starts loader
 * 0, and onCreateLoader builds the query from the text in the filter field. Each delivered cursor
 * is swapped into the adapter after its cache is cleared. With a filter, the query matches the
 * accent-folded name, or the number, against the stripped filter text.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;

import com.andraskindler.quickscroll.QuickScroll;
import com.andraskindler.quickscroll.Scrollable;
import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.util.Accents;
import com.evtetix.android.app.operadora.theme.ThemeApplier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactSelectActivity extends ActionBarActivity
    implements LoaderManager.LoaderCallbacks
{

	/**
	 * Casts the raw result to Cursor, since the callbacks are implemented without a type argument.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object obj)
	{
		onContactsLoaded(loader, (Cursor)obj);
	}

	// Gera as variantes acentuadas de um texto
	private List generateAccentVariants(String text)
	{
		// Starts from the stripped text and, at each position, adds a copy of every variant found
		// so far with that letter swapped for each of its accented forms, so the list grows
		// multiplicatively; if the stripped text is "ca" it yields ca, ça, then cá, câ, cã, çá,
		// çâ, çã, eight in all.
		List variants = new ArrayList();
		String normalized = Accents.strip(text);
		variants.add(normalized);
		int i = 0;
		do
		{
			if(i >= normalized.length())
				break;
			// New forms collect in a separate list and are merged after the loop, since adding to
			// variants while its iterator runs would throw ConcurrentModificationException.
			ArrayList added = new ArrayList();
			for(Iterator<String> iterator = variants.iterator(); iterator.hasNext();)
			{
				String variant = iterator.next();
				// Each swap replaces one char with one char, so every variant keeps the stripped
				// length and index i stays in range; only lowercase letters are matched.
				String letter = variant.substring(i, i + 1);
				if(letter.equals("c"))
				{
					added.add(variant.substring(0, i) + "ç" + variant.substring(1 + i));
				} else
				{
					if(letter.equals("a"))
					{
						added.add(variant.substring(0, i) + "á" + variant.substring(1 + i));
						added.add(variant.substring(0, i) + "â" + variant.substring(1 + i));
						added.add(variant.substring(0, i) + "ã" + variant.substring(1 + i));
						continue;
					}
					if(letter.equals("e"))
					{
						added.add(variant.substring(0, i) + "é" + variant.substring(1 + i));
						added.add(variant.substring(0, i) + "ê" + variant.substring(1 + i));
						added.add(variant.substring(0, i) + "è" + variant.substring(1 + i));
						continue;
					}
					if(letter.equals("i"))
					{
						added.add(variant.substring(0, i) + "í" + variant.substring(1 + i));
						continue;
					}
					if(letter.equals("o"))
					{
						added.add(variant.substring(0, i) + "ó" + variant.substring(1 + i));
						added.add(variant.substring(0, i) + "ô" + variant.substring(1 + i));
						added.add(variant.substring(0, i) + "õ" + variant.substring(1 + i));
						continue;
					}
					if(letter.equals("u"))
						added.add(variant.substring(0, i) + "ú" + variant.substring(1 + i));
				}
			}

			variants.addAll(added);
			i++;
		} while(true);
		return variants;
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.activity_contacts_select);
		getSupportActionBar().setTitle(R.string.frag_contacts_select);
		ThemeApplier.apply(this);
		// The adapter starts without a cursor; the loader supplies one later.
		adapter = new ContactSelectAdapter(this, this, null);
		contactList = (ListView)findViewById(R.id.contacts_select_list);
		contactList.setAdapter(adapter);
		quickScroll = (QuickScroll)findViewById(R.id.contacts_select_list_scroll);
		// The adapter is cast to Scrollable, so ContactSelectAdapter has to implement that
		// interface or this line throws ClassCastException.
		quickScroll.init(3, contactList, (Scrollable)contactList.getAdapter(), 1);
		quickScroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48F);
		quickScroll.setFixedSize(1);
		getSupportLoaderManager().initLoader(0, null, this);
		adapter.updateEmptyState();
		contactList.setOnItemClickListener(new ContactSelectItemClickListener(this));
		((EditText)findViewById(R.id.contacts_input_filter)).addTextChangedListener(new FilterWatcher(this));
	}

	@Override
	public Loader onCreateLoader(int id, Bundle bundle)
	{
		// The filter is read when the loader is created, so the text present at that moment
		// decides which query is built.
		String filter = ((EditText)findViewById(R.id.contacts_input_filter)).getText().toString();
		CursorLoader loader;
		if(filter.equals(""))
		{
			ContactManager.getInstance(this).queryContactPhones();
			String projection[] = ContactManager.getInstance(this).getContactProjection();
			loader = new CursorLoader(this, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, "display_name COLLATE LOCALIZED");
		} else
		{
			// The name's accented letters are folded back to the plain letters the filter is
			// normalized to, so one LIKE term matches every accented form of the text. For example,
			// "jose" matches "José". The number in data1 is matched as typed.
			String selection = "display_name";
			ArrayList selectionArgs = new ArrayList();
			String letters[] = {"a", "c", "e", "i", "o", "u"};
			for(int j = 0; j < letters.length; j++)
			{
				List variants = generateAccentVariants(letters[j]);
				// Index 0 is the plain letter itself, which needs no replace.
				for(int k = 1; k < variants.size(); k++)
				{
					// Each pass wraps the expression again, so two passes give
					// replace(replace(display_name, ?, ?), ?, ?); the innermost placeholders come
					// first in the text and the first pair added binds to them, so the arguments
					// must follow the wrapping order. The six letters give twelve replaces and 24
					// arguments before the two patterns.
					selection = "replace(" + selection + ", ?, ?)";
					selectionArgs.add(variants.get(k));
					selectionArgs.add(letters[j]);
				}
			}
			// The stripped filter is wrapped in % on both sides, so "jo" becomes "%jo%" and
			// matches anywhere in the folded name or the number.
			String pattern = "%" + Accents.strip(filter) + "%";
			selection = selection + " like ? or data1 like ?";
			selectionArgs.add(pattern);
			selectionArgs.add(pattern);
			ContactManager.getInstance(this).queryContactPhones();
			String projection[] = ContactManager.getInstance(this).getContactProjection();
			loader = new CursorLoader(this, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, (String[])selectionArgs.toArray(new String[0]), "display_name COLLATE LOCALIZED");
		}
		return loader;
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Dropping the cursor releases the adapter's hold on it before the loader closes it.
		adapter.swapCursor(null);
		adapter.updateEmptyState();
	}

	public void onContactsLoaded(Loader loader, Cursor cursor)
	{
		// The adapter's cache is keyed by position, so it goes with the old cursor, also when the
		// loader delivers again after the contacts changed.
		adapter.clearCache();
		adapter.swapCursor(cursor);
		adapter.updateEmptyState();
	}

	ContactSelectAdapter adapter;
	QuickScroll quickScroll;
	ListView contactList;
}
