/*
 * Renders one carrier-change history row: the contact's name and number, the date of the change,
 * the old and new operator names, the photo and the account icon. Each refresh reads account icons
 * and photo uris from static caches shared by every HistoryView, and starts HistoryIconTask or
 * HistoryPhotoTask for what is missing. The tasks fill the caches and post updaters to the UI
 * thread. resetPhotoUris must run before any refresh, and a record must be set before the view is
 * attached.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.AccountManagerHelper;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.ContactRecord;
import com.evtetix.android.app.operadora.data.OperatorRecord;
import com.evtetix.android.app.operadora.calllog.CarrierRepository;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HistoryView extends RelativeLayout {

    private final TextView nameView;
    private final TextView numberView;
    private final TextView dateView;
    private final TextView newOperatorView;
    private final TextView oldOperatorView;
    final ImageView pictureView;
    final ImageView accountIconView;
    ContactRecord history;
    /**
     * Static and read by the icon tasks through their owner; each refresh swaps in a new helper.
     */
    static AccountManagerHelper accountSettings;
    // shared with the icon tasks' threads, so every access is synchronized
    static Map iconsByAccount=Collections.synchronizedMap(new HashMap());
    // must be created with resetPhotoUris() before a view is shown
    static SparseArray photoUriByHistoryId=null;
    private static ContactManager helper;

    /**
     * Must run before the first refresh, which reads photoUriByHistoryId without a null check.
     * Calling it again drops every cached photo uri.
     */
    public static void resetPhotoUris() {

        photoUriByHistoryId=new SparseArray();

    }

    private static ThreadPoolExecutor executor;

    public HistoryView(Context context) {
        super(context);

        View view = inflate(context, R.layout.layout_contact_history,
                (ViewGroup)getRootView());
        if(executor==null) {
            executor=new ThreadPoolExecutor(30,1000,60,TimeUnit.SECONDS,new LinkedBlockingQueue());
        }
        nameView = (TextView)view.findViewById(R.id.history_contactName);
        numberView = (TextView)view.findViewById(R.id.history_number);
        dateView=(TextView) view.findViewById(R.id.history_date);
        oldOperatorView=(TextView) view.findViewById(R.id.history_oldoperator);
        newOperatorView=(TextView) view.findViewById(R.id.history_newoperator);


        pictureView = (ImageView)view.findViewById(R.id.history_contactPicture);
        accountIconView = (ImageView)view.findViewById(R.id.history_contactAccountIcon);

        if(helper==null) {
            helper = ContactManager.getInstance(context);
        }
        if(accountSettings==null) {
            accountSettings=new AccountManagerHelper(context);
        }

        // Taps on the photo open the quick-contact card for the record's contact.
        pictureView.setOnClickListener(new HistoryClickListener(this,view));
    }

    public ContactRecord getHistory() {
        return history;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    private synchronized void refresh() {
        accountSettings=new AccountManagerHelper(getContext());
        // Account rejects an empty name or type, so a contact without an account gets no icon.
        boolean hasAccount=(history.getAccountName()!=null)&&(history.getAccountType()!=null);
        Drawable icon=hasAccount ? (Drawable) iconsByAccount.get(new Account(history.getAccountName(),history.getAccountType())) : null;
        accountIconView.setImageDrawable(icon);


        if(icon==null&&hasAccount) {
            // Only index 0 is read by the task; the trailing null is ignored.
            new HistoryIconTask(this).execute(new ContactRecord[]{history,null});
        }


        if(history.getUri()==null) {
            // The cache key is the record id cast to int, so large ids wrap. For example,
            // 4294967297 maps to key 1. The photo tasks write it from their threads.
            synchronized(photoUriByHistoryId) {
                history.setUri((Uri) photoUriByHistoryId.get((int) history.getId()));
            }
        }
        // A uri already on the record or found in the cache is shown directly, with no new query.
        if(history.getUri()!=null) {
            pictureView.setImageURI(history.getUri());
        }else {
            pictureView.setImageResource(R.drawable.picture_unknown);
            // The placeholder shows until the photo task's updater sets the picture, if a photo
            // row is found.
            new HistoryPhotoTask(this).execute(new ContactRecord[]{history});
        }

        if(history.getContact()==null) {
            // The contact is resolved once by the record's phone id and kept on the record, so
            // later refreshes skip the lookup; a failed lookup is retried on each refresh.
            history.setContact(helper.findContactById(history.getPhoneId()));
        }

        // Without a contact the name is blank and the record's raw number is shown instead.
        if(history.getContact()==null) {
            nameView.setText("");
            numberView.setText(history.getNumber());
        }else {

            nameView.setText(history.getContact().getName());
            numberView.setText(history.getContact().getNumber());
        }
        // The change date is taken as epoch milliseconds and formatted in the default locale's
        // date style.
        dateView.setText(DateFormat.getDateInstance().format(new Date(history.getChangeDate())));

        CarrierRepository repo=CarrierRepository.getInstance(getContext());

        // Both operators are looked up by their id's decimal string, and neither lookup may return
        // null.
        OperatorRecord newOperator=repo.getOperator(Long.toString(history.getNewOperatorId()));
        OperatorRecord oldOperator=repo.getOperator(Long.toString(history.getOldOperatorId()));

        // The old operator and its linking text go in one view and the new operator name in the
        // next, so the two read as one sentence.
        oldOperatorView.setText("Mudou de: "+oldOperator.getName()+"  para: ");
        newOperatorView.setText(newOperator.getName());

        invalidate();
    }

    public void setHistory(ContactRecord history) {
        if(history!=null) {
            // A null record is ignored and the current one stays shown.
            this.history=history;
            refresh();
        }
    }
}
