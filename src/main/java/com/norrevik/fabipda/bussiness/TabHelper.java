/*
 * Drives a bottom tab bar for a ViewPager whose adapter is a MainPagerAdapter. Tabs are located by
 * title through the adapter, clicks move the pager, and a page-change listener recolors the tab
 * icons and labels for whichever page becomes current. The constructor shows or hides the KDS and
 * O2O tabs from the device configuration, and the KDS tab opens a separate screen instead of
 * switching pages.
 */
package com.norrevik.fabipda.bussiness;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.adapter.MainPagerAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

import broadcast.BroadcastActions;
import app.device.DeviceConfig;

public class TabHelper {
    private TextView tabArea, tabOffline, o2oTab;
    private ImageView storeIcon;
    private View tabO2o, tab4, tab6, tab5;
    private ViewPager viewPager;
    private View rootView;
    private com.norrevik.fabipda.adapter.MainPagerAdapter adapter;

    private Activity activity;


    /**
     * Resets the area, profile and O2O tabs to their inactive icons and grey text, then marks only
     * the one whose index equals pos; a page that matches none of the three leaves all of them
     * inactive.
     */
    private void highlightTab(int pos) {
        o2oTab.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_tab_o2o, 0, 0, 0);
        tabArea.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.tabbar_order_area, 0, 0, 0);
        storeIcon.setImageResource(R.drawable.tabbar_order_restauran);
        tabArea.setTextColor(rootView.getResources().getColor(R.color.BDBDBD));
        tabOffline.setTextColor(rootView.getResources().getColor(R.color.BDBDBD));
        o2oTab.setTextColor(rootView.getResources().getColor(R.color.BDBDBD));
        DebugLog.logDebug("InitTabBussiness", "TAb " + pos);
        if (pos == getTabIndex("AREA")) {
            tabArea.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.tabbar_order_area_a, 0, 0, 0);
            tabArea.setTextColor(rootView.getResources().getColor(R.color.O05EA5));
            logCheck();
        } else if (pos == getTabIndex("PROFILE")) {
            storeIcon.setImageResource(R.drawable.tabbar_order_restauran_a);
            tabOffline.setTextColor(rootView.getResources().getColor(R.color.O05EA5));
        } else if (pos == getTabIndex("O2O")) {
            o2oTab.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.icon_tab_o2o_a, 0, 0, 0);
            o2oTab.setTextColor(rootView.getResources().getColor(R.color.O05EA5));
        }

    }

    public int getTabIndex(String tag) {
        return adapter.indexOfTitle(tag);
    }

    /**
     * Highlights directly as well as moving the pager, because ViewPager reports no selection when
     * the requested page is already current.
     */
    public void selectTab(String tag) {
        viewPager.setCurrentItem(getTabIndex(tag));
        highlightTab(getTabIndex(tag));
    }

    private void onAreaClick(View v) {
        viewPager.setCurrentItem(getTabIndex("AREA"));
    }

    private void onProfileClick(View v) {
        viewPager.setCurrentItem(getTabIndex("PROFILE"));
    }

    /**
     * Opens CateActivity in KDS notification mode, clears the stored KEYKDSNOTI value to an empty
     * string and broadcasts KDS_NOTIFY with an empty value.
     */
    private static void onNotifyKdsClick(Activity context, View v) {
        CateActivity.launchTypeWithData(context, "TYPE_NOTIFI_KDS");
        App.getInstance().getPreferences().putString("KEYKDSNOTI", "");
        Utilities.broadcastValue(BroadcastActions.KDS_NOTIFY, "");
    }

    /**
     * Besides switching pages, it sends the secondary action broadcast on every tap of the O2O
     * tab.
     */
    private void onO2oClick(View v) {
        viewPager.setCurrentItem(getTabIndex("O2O"));
        BroadcastSender.sendSecondaryAction();
    }

    public TabHelper(View root, final ViewPager viewPager, Activity mactivity) {
        this.rootView = root;
        this.activity = mactivity;
        this.viewPager = viewPager;
        tabArea = root.findViewById(R.id.text_tabArea);
        tabOffline = root.findViewById(R.id.text_tabOffline);
        storeIcon = root.findViewById(R.id.icon_tab_store);
        tabO2o = root.findViewById(R.id.tab_o2o);
        tab4 = root.findViewById(R.id.tab4);
        tab6 = root.findViewById(R.id.tab6);
        tab5 = root.findViewById(R.id.tab5);
        o2oTab = root.findViewById(R.id.o2o);

        DeviceConfig deviceConfig = App.getInstance().getDevice().getExtraData();
        boolean tabKdsVisible = deviceConfig.isEnableTabKds();
        boolean isConfiguration = Utilities.isConfigured();

        // The KDS tab shows only when the device enables it and Utilities.isConfigured() returns
        // false.
        if (tabKdsVisible && !isConfiguration) {
            tab5.setVisibility(View.VISIBLE);
        } else {
            tab5.setVisibility(View.GONE);
        }

        if (deviceConfig.isEnableO2o()) {
            tabO2o.setVisibility(View.VISIBLE);
        } else {
            tabO2o.setVisibility(View.GONE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int pixels) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                highlightTab(i);
            }
        });
        viewPager.setCurrentItem(0);
        // The cast throws if the pager's adapter is not a MainPagerAdapter; the adapter must be
        // stored before highlightTab(0), because highlightTab reads tab indexes through it.
        this.adapter = ((MainPagerAdapter) viewPager.getAdapter());
        highlightTab(0);
        tab4.setOnClickListener(this::onAreaClick);
        tab6.setOnClickListener(this::onProfileClick);
        tab5.setOnClickListener((v) -> onNotifyKdsClick(activity, v));
        tabO2o.setOnClickListener(this::onO2oClick);

    }

    private void logCheck(){
        DebugLog.logDebug("InitTabBussiness", "Check");
    }
}
