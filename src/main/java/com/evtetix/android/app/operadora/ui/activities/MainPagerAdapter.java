/*
 * Serves the main activity's fragment list to a ViewPager and gives each page a title. The slot
 * two before the end is titled as the search page and the next slot as the contacts page. Every
 * earlier slot is a SIM page, titled after that SIM's cached operator name. saveState keeps no
 * fragment state.
 */
package com.evtetix.android.app.operadora.ui.activities;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evtetix.android.app.operadora.log.Logger;
import com.evtetix.android.app.operadora.sim.SimInfo;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    final MainActivity activity;

    public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return activity.fragments.get(position);
    }

    /**
     * Returns the title of the fragment at the given position.
     *
     * @param position the fragment's position
     * @return the fragment's title
     */
    @Override
    public CharSequence getPageTitle(int position) {

        String fragmentTitle = null;

        // Titles depend only on position relative to the list size. With 4 fragments, position 2
        // is search, position 3 is contacts, and positions 0 and 1 are SIM pages titled "Chip …".
        boolean isSearchPage = position == this.activity.fragments.size() - 2;
        boolean isContactsPage = position == (this.activity.fragments.size() - 2) + 1;
        boolean isPurchasesPage = position == (this.activity.fragments.size() - 2) + 2;

        if (isSearchPage) {
            fragmentTitle = "Consultar operadora";
        } else if (isContactsPage) {
            fragmentTitle = "Organizar contatos";
        } else if (isPurchasesPage) {
            fragmentTitle = "Suas compras";
        } else if (position < ((this.activity.fragments.size() - 2))) {
            // Falls back to the 1-based page number when no operator name is cached, e.g. "Chip 2"
            // for position 1.
            String operatorName = Integer.toString(position + 1);

            SimInfo simInfo = null;

            // A SIM page beyond the active SIM count borrows the name of the last active SIM. With
            // no active SIMs, the page number is kept.
            if (position < (activity.simManager.getActiveSims().size())) {
                simInfo = activity.simManager.getActiveSims().get(position);
            } else if (activity.simManager.getActiveSims().size() > 0) {
                simInfo = activity.simManager.getActiveSims().get(activity.simManager.getActiveSims().size() - 1);
            }

            if (simInfo != null && simInfo.getCachedOperatorName() != null) {
                operatorName = simInfo.getCachedOperatorName();
            }

            Logger.debug(this.activity, "Sim fragment title: " + operatorName);

            fragmentTitle = "Chip " + operatorName;

        }

        return fragmentTitle;

    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
