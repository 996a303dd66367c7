/*
 * An AlertDialog that writes its message into a TextView of the supplied layout view instead of
 * the standard message area. Once attached to a window, it sets the redirect screen's ready flag,
 * which RedirectTask polls before starting work.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evtetix.android.app.operadora.R;

class RedirectDialog extends AlertDialog {
    final MainActivityRedirect redirect;
    final View view;
    RedirectDialog(MainActivityRedirect redirect, Context context, View view) {
        super(context);
        this.redirect = redirect;
        this.view = view;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        redirect.ready = true;
    }

    @Override
    public void setMessage(CharSequence message) {
        ((TextView) view.findViewById(R.id.init_message)).setText(message);
    }
}
