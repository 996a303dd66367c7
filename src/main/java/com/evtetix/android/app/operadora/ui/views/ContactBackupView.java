/*
 * Shows one contact backup entry as a row: name, photo, account icon, original number and label,
 * the replacement or an error message, and a checkbox saying whether the change applies. refresh
 * redraws everything from the bound BackupEntry. When the icon or photo is not cached, it starts
 * AccountIconLoader or BackupPhotoLoader, which fill static caches shared by all rows and post UI
 * updates back. A tap on the photo opens the quick contact card, and a tap on the checkbox saves a
 * new status through BackupCheckListener. setBackup must bind an entry before the view is
 * attached, since refresh reads it.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.AccountManagerHelper;
import com.evtetix.android.app.operadora.contact.ContactManager;
import com.evtetix.android.app.operadora.data.BackupEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ContactBackupView extends RelativeLayout {

    /**
     * Package-visible so that the loaders, updaters and listeners can check and use the entry the
     * row shows now.
     */
    BackupEntry backup;

    private final TextView nameView;

    private final TextView originalNumberView;
    private final TextView newNumberView;
    private final TextView originalLabelView;
    private final TextView newLabelView;
    final CheckBox checkBox;
    final ImageView photoView;
    final ImageView accountIconView;

    private final View changedLayout;
    private final TextView changedToView;
    private final View separatorView;

    /**
     * The static members are shared by every row. backupManager and accountSettings are created by
     * the first constructor that finds them null.
     */
    static ContactManager backupManager;
    /**
     * Keyed by Account(getAccountName(), getAccountType()) and filled by AccountIconLoader on
     * background threads.
     */
    static Map iconCache = new HashMap();
    /**
     * This stays null until resetPhotoCache runs. refresh reads it for any entry without a URI, so
     * resetPhotoCache must run before such an entry is shown.
     */
    static SparseArray photoUriCache = null;
    static AccountManagerHelper accountSettings;

    /**
     * Created once by the first constructor, with 30 core threads, at most 1000 threads, and a
     * 60-second keep-alive for idle threads above the core count.
     */
    private static ThreadPoolExecutor executor;

    /**
     * Replaces the cache with an empty one, dropping every cached photo URI.
     */
    public static void resetPhotoCache() {
        photoUriCache = new SparseArray();
    }

    public ContactBackupView(Context context) {
        super(context);

        // The unparented view is its own root, so the layout inflates into this view.
        View view = inflate(context, R.layout.layout_contact_backup, (ViewGroup) getRootView());

        if (executor == null) {
            executor = new ThreadPoolExecutor(30, 1000, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
        }

        nameView = (TextView) view.findViewById(R.id.backup_contactName);

        originalNumberView = (TextView) view.findViewById(R.id.backup_originalNumber);
        newNumberView = (TextView) view.findViewById(R.id.backup_newNumber);

        originalLabelView = (TextView) view.findViewById(R.id.backup_originalLabel);
        newLabelView = (TextView) view.findViewById(R.id.backup_newLabel);
        checkBox = (CheckBox) view.findViewById(R.id.backup_checked);
        photoView = (ImageView) view.findViewById(R.id.backup_contactPicture);

        accountIconView = (ImageView) view.findViewById(R.id.backup_contactAccountIcon);

        changedLayout = view.findViewById(R.id.backup_changedLayout);

        // Looked up on this view rather than on view; both are the same object here.
        changedToView = (TextView) findViewById(R.id.backup_changedTo);
        separatorView = view.findViewById(R.id.backup_separator2);

        if (backupManager == null) {
            backupManager = ContactManager.getInstance(context);
        }

        if (accountSettings == null) {
            accountSettings = new AccountManagerHelper(context);
        }


        // The inflated root, which is this view, serves as the anchor for the quick contact card.
        photoView.setOnClickListener(new QuickContactClickListener(this, view));

        checkBox.setOnClickListener(new BackupCheckListener(this));
    }

    public BackupEntry getBackup() {
        return backup;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        refresh();
    }

    /**
     * Synchronized on this view, and requires a non-null backup.
     */
    private synchronized void refresh() {
        Drawable accountIcon = null;

        // Replaces the shared helper on each refresh, so every row then uses the one built from
        // this view's context.
        accountSettings = new AccountManagerHelper(getContext());

        // If this backup's icon is cached...
        if (backup.getAccountName() != null && backup.getAccountType() != null) {

            final Account account = new Account(backup.getAccountName(), backup.getAccountType());
            accountIcon = (Drawable) iconCache.get(account);
        }

        // A null icon clears the old one, so a rebound row does not keep the previous entry's icon
        // while the new one loads.
        accountIconView.setImageDrawable(accountIcon);

        if (accountIcon == null) {
            // The loader reads only the first element of this array.
            new AccountIconLoader(this).execute(new BackupEntry[]{backup, null});
        }

        // Example: an entry with id 7 and no URI takes the URI cached under 7 by an earlier photo
        // lookup, which avoids a new query.
        if (backup.getUri() == null) {
            backup.setUri((Uri) photoUriCache.get(backup.getId()));
        }

        if (backup.getUri() != null) {
            photoView.setImageURI(backup.getUri());
        } else {
            // The placeholder stays until the loader finds a photo.
            photoView.setImageResource(R.drawable.picture_unknown);

            new BackupPhotoLoader(this).execute(new BackupEntry[]{backup});
        }

        nameView.setText(backup.getDisplayName());

        // The change block is shown only for statuses starting with "CHANGED" or "ERROR".
        if (!backup.getStatus().startsWith("CHANGED") && !backup.getStatus().startsWith("ERROR")) {
            changedLayout.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        } else {
            changedLayout.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        }

        separatorView.setVisibility(View.GONE);

        originalNumberView.setText(backup.getOriginal());

        // Type 0 is Phone.TYPE_CUSTOM, whose text is the stored custom label; any other type maps
        // to a built-in string resource.
        if (backup.getOriginalType() == 0) {
            originalLabelView.setText(backup.getOriginalLabel());
        } else {
            originalLabelView.setText(Phone.getTypeLabelResource(backup.getOriginalType()));
        }

        // The new number and new label views start hidden and changedTo starts visible, then the
        // status checks below reveal only what applies. Example: CHANGED_LABEL shows only the new
        // label, while ERROR_BOTH shows both error messages and hides changedTo.
        newNumberView.setVisibility(View.GONE);
        newLabelView.setVisibility(View.GONE);
        changedToView.setVisibility(View.VISIBLE);

        if (!backup.getStatus().equals("KEEP_ORIGINAL") && backup.getStatus().equals("WILL_KEEP_ORIGINAL")) {
        }

        if (backup.getStatus().equals("CHANGED_NUMBER") || backup.getStatus().equals("CHANGED_BOTH")) {
            newNumberView.setVisibility(View.VISIBLE);

            newNumberView.setText(backup.getReplacedNumber());
        }

        if (backup.getStatus().equals("CHANGED_LABEL") || backup.getStatus().equals("CHANGED_BOTH")) {

            newLabelView.setVisibility(View.VISIBLE);
            newLabelView.setText(backup.getReplacedNumber());

            // The label comes from getReplacedLabel when getReplacedType is 0, otherwise from the Phone
            // type label.
            if (backup.getReplacedType() == 0) {
                newLabelView.setText(backup.getReplacedLabel());
            } else {
                newLabelView.setText(Phone.getTypeLabelResource(backup.getReplacedType()));
            }
        }

        // Error statuses show a fixed message and hide the "changed to" text.
        if (backup.getStatus().equals("ERROR_NUMBER") || backup.getStatus().equals("ERROR_BOTH")) {
            newNumberView.setVisibility(View.VISIBLE);
            newNumberView.setText("Erro ao formatar número");
            changedToView.setVisibility(View.GONE);
        }

        if (backup.getStatus().equals("ERROR_LABEL") || backup.getStatus().equals("ERROR_BOTH")) {
            newLabelView.setVisibility(View.VISIBLE);
            newLabelView.setText("Erro ao consultar operadora");
            changedToView.setVisibility(View.GONE);
        }

        // Checked for every status except KEEP_ORIGINAL and WILL_KEEP_ORIGINAL. This matches what
        // BackupUpdateThread writes: CHANGING when checked and WILL_KEEP_ORIGINAL when not.
        checkBox.setChecked(!backup.getStatus().equals("KEEP_ORIGINAL") && !backup.getStatus().equals("WILL_KEEP_ORIGINAL"));

        invalidate();
    }

    /**
     * A null entry is ignored and the row keeps its previous one.
     */
    public void setBackup(BackupEntry backup) {
        if (backup != null) {
            this.backup = backup;
            refresh();
        }
    }
}
