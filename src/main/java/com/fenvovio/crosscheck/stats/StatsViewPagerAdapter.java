/*
 * Supplies the two pages of the statistics pager. Position 0 is a StatsGemeindeFragment and
 * position 1 is a StatsKantonFragment. FragmentPagerAdapter calls getItem only when it has no
 * fragment for a page yet, so each page's fragment is normally created once and reused.
 */
package com.fenvovio.crosscheck.stats;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.actionbarsherlock.app.SherlockFragment;

public class StatsViewPagerAdapter extends FragmentPagerAdapter {
    
    //****************************************************************************************//
    // Felder
    //****************************************************************************************//
    
    final int PAGE_COUNT = 2;

    //****************************************************************************************//
    // Konstruktoren
    //****************************************************************************************//
    
    public StatsViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    //****************************************************************************************//
    // Methoden
    //****************************************************************************************//
    
    @Override
    public int getCount() { 
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for any position other than 0 or 1; with PAGE_COUNT at 2, the pager asks only
        // for those two.
        SherlockFragment fragment = null;
        
        switch (position) {
        case 0:
            fragment = new StatsGemeindeFragment();
            break;
        case 1:
            fragment = new StatsKantonFragment();
            break;
        }
        
        return fragment;
    }
}
