/*
 * Opens the fragment's area-code dialog when its preference row is clicked.
 */
package com.evtetix.android.app.operadora.ui.fragments;

import android.view.View;

class AreaCodeClickListener implements View.OnClickListener {
    final SimChipFragment fragment;

    AreaCodeClickListener(SimChipFragment simChipFragment) {
        this.fragment = simChipFragment;
    }

    @Override
    public void onClick(View view) {
        // Unlike the carrier listeners, this one ignores the fragment's locked flag.
        this.fragment.showAreaCodeDialog();
    }
}
