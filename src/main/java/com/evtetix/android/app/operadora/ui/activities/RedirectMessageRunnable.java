/*
 * Writes a message into the redirect dialog. It touches a view, so it has to run on the UI thread.
 */
package com.evtetix.android.app.operadora.ui.activities;

class RedirectMessageRunnable implements Runnable {
    final MainActivityRedirect redirect;
    final String message;
    RedirectMessageRunnable(MainActivityRedirect redirect, String message) {
        this.redirect = redirect;
        this.message = message;
    }

    @Override
    public void run() {
        redirect.dialog.setMessage(this.message);
    }
}
