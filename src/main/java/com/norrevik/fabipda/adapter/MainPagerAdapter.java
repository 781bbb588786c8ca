/*
 * Supplies the main screen's three pager tabs, AREA, O2O and PROFILE, in that order. The titles
 * list drives the page count, the tab labels and which fragment getItem builds. The area and
 * profile tabs each choose between two fragments from app state at the moment the page is created.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.ManagementFragment;
import com.norrevik.fabipda.fragment.ManagementFragment2;
import com.norrevik.fabipda.fragment.o2o.OrderListFragment;
import com.norrevik.fabipda.fragment.posclient.AreaClientFragment;
import com.norrevik.fabipda.fragment.posclient.net.AreaTableFragment;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {

    protected ArrayList titles = new ArrayList();
    protected Context context;

    public MainPagerAdapter(FragmentManager fragmentManager, Context context) {
        // Only the visible page's fragment is moved to RESUMED; the other pages stop at STARTED.
        super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        this.context = context;

        titles.add("AREA");
        titles.add("O2O");
        titles.add("PROFILE");
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public int getItemPosition(Object object){
        // Reports every page as gone, so notifyDataSetChanged makes the pager tear down and re-add
        // all of its pages.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence)titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Dispatch is by title string, so a title added to the list without a matching case here
        // reaches the exception.
        switch ((String)titles.get(position)){
            case "AREA":
                Fragment fragment = createAreaFragment();
                return fragment;

            case "O2O":
                return OrderListFragment.newInstance();

            case "PROFILE":
                return createProfileFragment();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Linear search using equals; for example "O2O" gives 1, and an absent title gives -1.
     */
    public int indexOfTitle(String title) {
        for (int i = 0; i < titles.size(); ++i) {

            if (title.equals(titles.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private Fragment createAreaFragment() {
        // A configured device gets the table-based area view; otherwise the client area view is
        // used.
        if(Utilities.isConfigured()) {
            return AreaTableFragment.newInstance();
        }else {
            return AreaClientFragment.newInstance();
        }
    }

    private Fragment createProfileFragment() {
        // Manager mode picks the first management fragment; any other mode gets the second one.
        if(App.getInstance().getDevice().getOrderBussiness().isManagerMode()){
            return ManagementFragment.newInstance();
        }else{
            return ManagementFragment2.newInstance();
        }
    }
}
