/*
 * Shows the statistics screen: a pager of two fragment pages under two action-bar tabs, plus a
 * search field. Two listeners keep the tabs and the pager in step. A tab tap moves the pager
 * through onTabSelected, and a swipe moves the tab selection through the page-change listener.
 * Typing in the search field always filters the municipality page, even while the canton page is
 * shown.
 */
package com.fenvovio.crosscheck.stats;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenvovio.crosscheck.R;

/**
 * Statistics screen: a search field and a pager with the municipality tab (0) and the canton tab
 * (1), kept in step with the action bar's tabs.
 */
public class StatsTabActivity extends SherlockFragmentActivity implements ActionBar.TabListener {
    
    //****************************************************************************************//
    // Felder
    //****************************************************************************************//
    
    ViewPager pager;
    
    //****************************************************************************************//
    // Methoden
    //****************************************************************************************//
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statstab);

        final ActionBar actionBar = getSupportActionBar();
        // Tab navigation mode is set before any tab is added, so the action bar shows the tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new StatsViewPagerAdapter(getSupportFragmentManager()));
        // Swiping only moves the pager, so this listener passes the new page index to the action
        // bar. Selecting that tab calls onTabSelected, which asks the pager for the page it
        // already shows.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Tabs are added in the adapter's page order, so a tab's position doubles as its page
        // index: Gemeinden is 0 and Kantone is 1.
        actionBar.addTab(actionBar.newTab().setText(R.string.tabGemeinden).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.tabKantone).setTabListener(this));

        ((EditText) findViewById(R.id.editTextSuche)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The fragment that the pager holds at position 0, under FragmentPagerAdapter's tag.
                StatsGemeindeFragment fragment = (StatsGemeindeFragment) getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
                // The whole current text is passed on each edit, so the fragment gets the full
                // query, never a delta.
                fragment.setFilter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab positions match page indexes, so the position is used as it is.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
