/*
 * Shows one account as a row with title, account name, info text, application icon and checkbox,
 * and records whether that account is synced. bindAccount fills the row from AccountManagerHelper
 * and sets the checkbox from the stored synced state. A touch release then toggles the checkbox
 * and writes the new state back, to the backup set or the normal set depending on the forBackup
 * flag. bindAccount must run before any touch, since it sets the account that the touch handling
 * writes for.
 */
package com.evtetix.android.app.operadora.ui.views;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;
import com.evtetix.android.app.operadora.contact.AccountManagerHelper;

import java.util.Locale;

public class AccountSelectView extends RelativeLayout {

    private final AccountManagerHelper accountSettings;

    private Account account;

    /**
     * Chooses which synced set touches and bindAccount use: the plus-synced set when true, the
     * normal one when false.
     */
    private boolean forBackup;
    private final CheckBox checkBox;

    private TextView titleView;

    private TextView nameView;

    private TextView infoView;

    private ImageView imageView;

    private final Context context;
    private View.OnClickListener clickListener;

    public AccountSelectView(Context context) {
        super(context);

        // During construction the view has no parent, so getRootView returns this view and the
        // layout is inflated into it; the child lookups below rely on that.
        View view = inflate(context, R.layout.layout_account_select, (ViewGroup) getRootView());

        titleView = (TextView) view.findViewById(R.id.account_title);

        nameView = (TextView) view.findViewById(R.id.account_name);

        infoView = (TextView) view.findViewById(R.id.account_info);

        imageView = (ImageView) view.findViewById(R.id.account_image);

        checkBox = (CheckBox) view.findViewById(R.id.account_control);

        // The children are made non-clickable so they do not consume taps themselves.
        titleView.setClickable(false);

        imageView.setClickable(false);
        checkBox.setClickable(false);

        this.accountSettings = new AccountManagerHelper(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkBox.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Acts on every ACTION_UP while the row is enabled. It toggles and saves the checkbox only
        // when the checkbox is visible, then calls the stored click listener, and returning false
        // lets the event still reach the children.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (isEnabled()) {
                if (checkBox.getVisibility() == View.VISIBLE) {
                    checkBox.toggle();

                    if (forBackup) {
                        accountSettings.setPlusAccountSynced(account, checkBox.isChecked());
                    } else {
                        accountSettings.setAccountSynced(account, checkBox.isChecked());
                    }
                }

                if (clickListener != null) {
                    clickListener.onClick(this);
                }
            }
        }

        return false;
    }

    public void bindAccount(Account account, boolean forBackup) {
        String title;
        String info = "";

        this.account = account;

        this.forBackup = forBackup;

        ApplicationInfo appInfo = accountSettings.getApplicationInfo(account);

        if (appInfo != null) {
            title = context.getPackageManager().getApplicationLabel(appInfo).toString();
            nameView.setText(account.name);

            imageView.setImageDrawable(context.getPackageManager().getApplicationIcon(appInfo));
        } else {
            nameView.setText("");
            imageView.setImageResource(R.drawable.contact);
            title = "";
        }

        // The title rules apply in order: no application info gives "Contatos do aparelho", the
        // com.android.stk package gives "SIM Chip", and a com.google account whose package is not
        // com.google.android.apps.plus gives "Google". Otherwise the application label stays.
        // Example: a com.google account owned by some other package shows "Google".
        if (appInfo == null) {
            title = "Contatos do aparelho";
        } else if (appInfo.packageName.equals("com.android.stk")) {
            title = "SIM Chip";
        } else if (account.type.equals("com.google") && !appInfo.packageName.equals("com.google.android.apps.plus")) {
            title = "Google";
        }

        titleView.setText(title);

        // The row is re-enabled on each bind, so a row disabled by an earlier bind is reset. Only
        // a title equal to "skype", ignoring case, disables it below.
        setEnabled(true);

        info = accountSettings.getAccountLabel(context, title, forBackup);

        if (title.toLowerCase(Locale.getDefault()).equals("skype")) {
            setEnabled(false);
        }

        infoView.setText(info);

        // An empty label hides the info line so that it takes no space.
        if (info.equals("")) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.VISIBLE);
        }

        if (forBackup) {
            checkBox.setChecked(accountSettings.isPlusSyncedAccount(account));
        } else {
            checkBox.setChecked(accountSettings.isSyncedAccount(account));
        }
    }

    /**
     * Passes the enabled state on to the title, name, checkbox and info views so they draw it;
     * imageView is not included.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        titleView.setEnabled(enabled);
        nameView.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        infoView.setEnabled(enabled);
    }

    /**
     * Keeps its own reference to the listener because onInterceptTouchEvent calls it directly.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        this.clickListener = listener;
    }
}
