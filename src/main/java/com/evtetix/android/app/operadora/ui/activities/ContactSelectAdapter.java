/*
 * Binds the rows of a contact cursor to ContactView items. Each row is read once through
 * ContactManager into a cache keyed by cursor position, and the same cached contacts supply the
 * quick-scroll letter index and the item ids. Every new or rebound view gets the current text of
 * the activity's filter box as its highlight, accent-stripped and lower-cased. Because the cache
 * keys are positions, clearCache has to be called whenever the cursor's rows change, or rows will
 * show contacts from the old query.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.andraskindler.quickscroll.Scrollable;
import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.util.Accents;
import com.evtetix.android.app.operadora.ui.views.ContactView;

import java.util.Locale;

public class ContactSelectAdapter extends CursorAdapter implements Scrollable {

    /**
     * Maps list position to contact and is filled lazily by getContact.
     */
    private final SparseArray<ContactData> cache;
    private final ContactManager contactsManager;
    final ContactSelectActivity activity;

    /**
     * Creates an adapter that handles rendering and indexing of the
     * contact list.
     */
    public ContactSelectAdapter(ContactSelectActivity activity, Context context, Cursor c) {
        super(context, c, 0);
        this.activity = activity;
        contactsManager = ContactManager.getInstance(context);
        cache = new SparseArray<ContactData>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String filter = ((EditText) activity.findViewById(R.id.contacts_input_filter)).getText().toString();

        ((ContactView) view).setFilterHighlight(Accents.strip(filter).
                toLowerCase(Locale.getDefault()));

        ((ContactView) view).setContact(getContact(cursor));

    }

    protected void clearCache() {

        cache.clear();

    }

    /**
     * Returns the contact at the cursor's current position and reads the row only on a cache miss.
     * A null cursor yields null.
     */
    private ContactData getContact(Cursor cursor) {
        ContactData contact = null;

        if (cursor != null) {

            int cursorPosition = cursor.getPosition();

            if (cache.get(cursorPosition) == null) {
                ContactData loaded = contactsManager.readContact(cursor);
                cache.put(cursor.getPosition(), loaded);
            }
            contact = cache.get(cursorPosition);
        }

        return contact;

    }

    public ContactData getContactAt(int position, Cursor cursor) {

        if (cursor == null) {
            cursor = getCursor();
        }

        // Saves and restores the adapter cursor's position, so reading one row here does not move
        // the cursor under a bind that is in progress.
        int savedPosition = getCursor().getPosition();

        getCursor().moveToPosition(position);

        ContactData contact = getContact(getCursor());

        getCursor().moveToPosition(savedPosition);

        return contact;

    }

    /**
     * Returns the first letter of the contact name at the given position.
     */
    @Override
    public String getIndicatorForPosition(int position, int groupPosition) {

        // Loads the row into the cache first so its name can be read. The label is the name's
        // first character, passed through Accents.strip and upper-cased in the default locale.
        if (cache.get(position) == null) {
            getContactAt(position, null);
        }

        String firstLetter = cache.get(position).getName()
            .substring(0, 1);

        firstLetter = Accents.strip(firstLetter).
                toUpperCase(Locale.getDefault());

        return firstLetter;

    }

    @Override
    public long getItemId(int position) {

        // Returns 0 when no contact is found at the position, otherwise the contact's id converted
        // to a long.
        ContactData contact = getContactAt(position, null);

        if (contact == null) {
            return 0;
        } else {
            return Long.valueOf(contact.getId());
        }

    }

    @Override
    public int getScrollPosition(int section, int groupPosition) {

        // Each quick-scroll section maps to exactly one list position, so the section number is
        // used directly as the scroll target.
        return section;

    }

    @Override
    public int getViewTypeCount() {

        return 1;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

        String filter = ((EditText) activity.findViewById(R.id.contacts_input_filter)).getText().toString();

        ContactView view = new ContactView(context);
        view.setFilterHighlight(Accents.strip(filter).
                toLowerCase(Locale.getDefault()));
        view.setContact(getContact(cursor));

        return view;
    }

    /**
     * When the cursor has no rows, hides both the quick scroller and the list. INVISIBLE keeps
     * their layout space, unlike GONE.
     */
    final void updateEmptyState() {

        boolean emptyList = getCount() == 0;

        if (emptyList) {
            activity.quickScroll.setVisibility(View.INVISIBLE);
            activity.contactList.setVisibility(View.INVISIBLE);
        } else {
            activity.quickScroll.setVisibility(View.VISIBLE);
            activity.contactList.setVisibility(View.VISIBLE);
        }

    }

}
