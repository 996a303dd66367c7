package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;

/**
 * Tap on the sponsor image of the search page. Nothing ever sets a sponsor, so there is nothing
 * to open.
 */
class SponsorClickListener implements View.OnClickListener {

    SponsorClickListener(SearchFragment fragment) {
    }

    @Override
    public void onClick(View view) {
    }
}
