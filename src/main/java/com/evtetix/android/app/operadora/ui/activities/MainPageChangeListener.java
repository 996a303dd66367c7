/*
 * Whenever the selected page is not a SearchFragment, hides the soft keyboard of every
 * SearchFragment in the main pager. Scroll events are ignored.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.support.v4.view.ViewPager;

import com.evtetix.android.app.operadora.ui.fragments.SearchFragment;

class MainPageChangeListener implements ViewPager.OnPageChangeListener {
    final MainActivity activity;
    MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Selecting a search page leaves its keyboard alone. The scan covers every pager item, not
        // just the page being left.
        if (!(activity.fragments.get(position) instanceof SearchFragment)) {
            for (int i = 0; i < activity.pagerAdapter.getCount(); i++) {
                if (activity.pagerAdapter.getItem(i) instanceof SearchFragment) {
                    ((SearchFragment) activity.pagerAdapter.getItem(i)).hideKeyboard();
                }
            }
        }
    }
}
