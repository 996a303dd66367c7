/*
 * Renders one contact row: name, display number, phone-type label, photo and the icon of the
 * contact's account. Each refresh fills the views from caches shared by every ContactView, holding
 * account icons and photo uris by id, and starts ContactIconTask or ContactPhotoTask for anything
 * missing. Those tasks fill the caches and post back to the UI thread. A refresh runs when a
 * contact is set and again when the view is attached, and the filter highlight only shows after
 * one of these.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.AccountManagerHelper;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.ContactData;
import com.evtetix.android.app.operadora.util.Accents;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContactView extends RelativeLayout {

    private final TextView nameView;
    private final TextView numberView;
    private final TextView labelView;
    final ImageView pictureView;
    final ImageView accountIconView;
    ContactData contact;
    /**
     * Static, so every view and task reads one helper; refresh replaces it with a new one each
     * time.
     */
    static AccountManagerHelper accountSettings;
    // account icons shared by all contact views and the icon tasks' threads
    static Map iconsByAccount=Collections.synchronizedMap(new HashMap());
    // photo uris found so far, keyed by contact id
    static SparseArray photoUriByContactId=new SparseArray();
    private static ContactManager helper;
    private String filterText = null;

    private static ThreadPoolExecutor executor;

    public ContactView(Context context) {
        super(context);

        View view = inflate(context, R.layout.layout_contact_select,
                (ViewGroup)getRootView());
        if(executor==null) {
            executor=new ThreadPoolExecutor(30,1000,60,TimeUnit.SECONDS,new LinkedBlockingQueue());
        }
        nameView = (TextView)view.findViewById(R.id.select_contactName);
        numberView = (TextView)view.findViewById(R.id.select_originalNumber);
        labelView = (TextView)view.findViewById(R.id.select_originalLabel);

        pictureView = (ImageView)view.findViewById(R.id.select_contactPicture);
        accountIconView = (ImageView)view.findViewById(R.id.select_contactAccountIcon);

        if(helper==null) {
            helper = ContactManager.getInstance(context);
        }
        if(accountSettings==null) {
            accountSettings=new AccountManagerHelper(context);
        }

        // Taps on the photo open the quick-contact card for the current contact.
        pictureView.setOnClickListener(new ContactClickListener(this,view));
    }

    public ContactData getContact() {
        return contact;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    private synchronized void refresh() {
        // With no contact set, attaching the view does nothing.
        if(contact!=null) {
            accountSettings=new AccountManagerHelper(getContext());

            Drawable icon=null;
            if((contact.getAccountName()!=null)&&(contact.getAccountType()!=null)) {
                Account account=new Account(contact.getAccountName(),contact.getAccountType());
                icon= (Drawable) iconsByAccount.get(account);
            }

            accountIconView.setImageDrawable(icon);


            if(icon==null) {
                // The task is started even when the contact has no account; it then returns
                // without posting.
                new ContactIconTask(this).execute(new ContactData[]{contact,null});
            }

            // A photo uri already on the contact wins; otherwise the cache may supply one found
            // for an earlier view of the same id.
            if(contact.getPhotoUri()==null) {
                // The photo tasks write the cache from their threads.
                synchronized(photoUriByContactId) {
                    Uri uri= (Uri) photoUriByContactId.get(Integer.valueOf(contact.getId()));
                    contact.setPhotoUri(uri);
                }
            }
            if(contact.getPhotoUri()!=null) {
            pictureView.setImageURI(contact.getPhotoUri());
            }else {
                // The placeholder is shown while the photo task queries the provider.
                pictureView.setImageResource(R.drawable.picture_unknown);
                new ContactPhotoTask(this).execute(new ContactData[]{contact});
            }
            String name=contact.getName();
            // bold the part of the name that matches the filter
            if ((filterText != null) && (!filterText.equals(""))) {
                // The match is searched in the name with accents stripped and lowercased, then
                // applied to the original name at the same offset. For example, name "Ana Maria"
                // with filter "mar" gives index 4 and becomes "Ana <b>Mar</b>ia".
                int matchStart = Accents.stripEachChar(name).toLowerCase(Locale.getDefault())
                        .indexOf(filterText.toLowerCase(Locale.getDefault()));
                if (matchStart != -1) {
                    name = name.substring(0, matchStart) + "<b>"
                            + name.substring(matchStart, matchStart + filterText.length())
                            + "</b>" + name.substring(matchStart + filterText.length());
                }
            }
            nameView.setText(Html.fromHtml(name));
            String info = contact.getDisplayNumber();
            if ((filterText != null) && (!filterText.equals(""))) {
                // Every literal, case-sensitive occurrence is wrapped; number "912 345" with
                // filter "345" becomes "912 <b>345</b>".
                info = info.replace(filterText, "<b>" + filterText + "</b>");
            }
            numberView.setText(Html.fromHtml(info));

            // Type 0 is the provider's custom type, whose text is the contact's own label; any
            // other type uses the framework's string resource for that type.
            if(contact.getType()==0) {
                labelView.setText(contact.getLabel());
            }else {
                labelView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(contact.getType()));
            }
            invalidate();
        }
    }

    public void setContact(ContactData contact) {
        // A null contact is ignored and the current one stays shown.
        if(contact!=null) {
            this.contact=contact;
            refresh();
        }
    }

    public void setFilterHighlight(String filter) {
        // Only stored; call it before setContact, or it shows at the next refresh.
        filterText=filter;
    }
}
