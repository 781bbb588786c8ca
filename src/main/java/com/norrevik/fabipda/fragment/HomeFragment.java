/*
 * Drives the home screen: a tab pager, a connection icon, a KDS notice and a badge counting
 * pending online orders, all kept current by local broadcasts. onViewCreated registers the
 * receiver, builds the pager, draws the icon and loads the store config from either the remote POS
 * API or the local server, chosen by Utilities.isConfigured. The inner receiver maps each
 * broadcast action to one of the fragment's helpers, which touch the view fields bound in
 * onCreateView. The receiver is removed when the view is destroyed and again when the fragment is
 * destroyed.
 */
package com.norrevik.fabipda.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.MainPagerAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.OutOfStockTrackBussiness;
import com.norrevik.fabipda.bussiness.TabHelper;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.DeviceOrderApi;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

import broadcast.BroadcastActions;
import app.device.DeviceInfo;
import network.KdsWebSocketClient;
import app.order.model.TableSummary;
import app.response.RestAllDmInboxListResponse;
import app.response.RestDmConfigPdaNetResponse;

public class HomeFragment extends BaseFragment {

    /**
     * These view references are looked up in onCreateView and reassigned each time the view is
     * recreated.
     */
    private TextView kdsNoticeView;
    private TextView o2oBadgeView;
    private ImageView detailButton;
    private ImageView connectionIcon;
    private ViewPager pager;
    /**
     * Replaced on every setupPager call, together with tabHelper.
     */
    private MainPagerAdapter pagerAdapter;
    /**
     * A new instance is created by registerShiftReceiver, and that same instance is the one
     * unregisterShiftReceiver removes.
     */
    private ActionReceiver actionReceiver;
    private View rootView;
    private TabHelper tabHelper;

    /**
     * Picks one of six icons. The first choice is the icon set: the remote-configured set or the
     * local-server set. The second is the state value. A state outside 0 to 2 leaves the current
     * image as it is.
     */
    private void updateConnectionIcon() {
        // connection state: 0 = disconnected, 1 = connecting, 2 = connected
        if (Utilities.isConfigured()) {
            if (KdsWebSocketClient.state == 0)
                connectionIcon.setImageResource(R.drawable.pos_koketnoi);
            else if (KdsWebSocketClient.state == 1)
                connectionIcon.setImageResource(R.drawable.pos_dangketnoi);
            else if (KdsWebSocketClient.state == 2)
                connectionIcon.setImageResource(R.drawable.pos_daketnoi);
        } else {
            if (KdsWebSocketClient.state == 0)
                connectionIcon.setImageResource(R.drawable.pos_lan_indii_khongketnoi);
            else if (KdsWebSocketClient.state == 1)
                connectionIcon.setImageResource(R.drawable.pos_lan_indii_dangketnoi);
            else if (KdsWebSocketClient.state == 2)
                connectionIcon.setImageResource(R.drawable.pos_lan_indii_daketnoi);
        }


    }

    private void onNotificationsLoaded(RestAllDmInboxListResponse r) {
        updateO2oBadge(r.getData());
    }

    /**
     * A failed load passes null, which updateO2oBadge treats as keeping whatever badge and alert
     * are already active.
     */
    private void onNotificationsError(ApiException error) {
        updateO2oBadge(null);
    }

    /**
     * Stores the out-of-stock list and the config properties from the remote response on the
     * shared App instance; handleOutOfStockOffline does the same with the local-server response.
     */
    private static void handleOutOfStock(RestDmConfigPdaNetResponse r) {
        new OutOfStockTrackBussiness(App.getInstance()).updateFromList(r.getData().getConfig().getOutOfStockItems());
        App.getInstance().setProperties(r.getData().getConfig().getProperties());
    }

    private void onSyncError(ApiException error) {
        DebugLog.logDebug(tag, "Err " + error.getMessage());
    }

    private static void handleOutOfStockOffline(RestDmConfigPdaNetResponse r) {
        new OutOfStockTrackBussiness(App.getInstance()).updateFromList(r.getData().getConfig().getOutOfStockItems());
        App.getInstance().setProperties(r.getData().getConfig().getProperties());
    }

    private void onStockOfflineError(ApiException error) {
        DebugLog.logDebug(tag, "Err " + error.getMessage());
    }

    /**
     * Used when the device is configured for the remote POS service; the query is keyed by the
     * device's company, brand and store uids, and its result goes to handleOutOfStock.
     */
    private void loadStockOnline() {
        PdaOrderQueryApi syncApi = RetrofitClients.getPosApiRetrofit()
                .create(PdaOrderQueryApi.class);
        ApiRequest request = new ApiRequest();
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        request.execute(syncApi.getConfigsByStore(deviceInfo.getCompanyUid(), deviceInfo.getBrandUid(), deviceInfo.getStoreUid()), result -> handleOutOfStock(result), err -> onSyncError(err));
    }

    /**
     * Same config lookup against the local-server Retrofit client, used when
     * Utilities.isConfigured is false.
     */
    private void loadStockOffline() {
        PdaOrderApi offlineSyncApi = RetrofitClients.getLocalRetrofit()
                .create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        request.execute(offlineSyncApi.getConfigs(deviceInfo.getCompanyUid(), deviceInfo.getBrandUid(), deviceInfo.getStoreUid()), result -> handleOutOfStockOffline(result), err -> onStockOfflineError(err));
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private void onShiftOpened() {
    }

    /**
     * Any exception from unregistering is ignored, so the call can repeat; it runs from both
     * onDestroyView and onDestroy.
     */
    private void unregisterShiftReceiver() {
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(actionReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * The stored notice under KEYKDSNOTI is shown only when the device has KDS enabled and the
     * text is non-empty; every other case hides the view.
     */
    private void showKdsNotice() {
        if (App.getInstance().getDevice().getExtraData().isKdsEnabled()) {
            String notice = prefs.getString("KEYKDSNOTI", "");
            if (!TextUtils.isEmpty(notice)) {
                kdsNoticeView.setVisibility(View.VISIBLE);
                kdsNoticeView.setText(notice);
                return;
            }
        }
        kdsNoticeView.setVisibility(View.GONE);
    }

    private void onShiftClosed() {
    }

    /**
     * Fetches the pending online-order summaries for this store and brand; the reply feeds
     * updateO2oBadge.
     */
    private void loadNotifications() {
        ApiRequest request = new ApiRequest();
        DeviceOrderApi posApi = App.getInstance().getPosApi();
        DeviceInfo device = App.getInstance().getDevice();
        request.execute(posApi.getRequest(device.getStoreId(), device.getBrandId()), result -> onNotificationsLoaded(result), err -> onNotificationsError(err));
    }

    /**
     * Can run again on a REFRESH_TAB broadcast, so listeners from the previous setup are cleared
     * first, then a new adapter and TabHelper replace the old ones.
     */
    private void setupPager() {
        pager.clearOnPageChangeListeners();
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager(), activity);
        pager.setAdapter(pagerAdapter);

        pagerAdapter.notifyDataSetChanged();
        tabHelper = new TabHelper(rootView, pager, activity);
    }

    /**
     * Sums the totals of tables not named in the device's ignored-tables string, using a substring
     * match on that string. For example, with ignored "T2", table T1 at 3 and T2 at 4 gives 3: the
     * badge reads 3 and the alert starts. A zero sum or an empty list hides the badge and stops
     * the alert.
     */
    private void updateO2oBadge(ArrayList<TableSummary> r) {
        if (r == null)
            return;
        String info =  App.getInstance().getDevice().getExtraData().getIgnoredTables();
        if (r.size() > 0) {
            int total = 0;
            for (TableSummary t : r) {
                if(info.contains(t.getTableName()))
                    continue;
                total += t.getTotal();
            }
            if (total > 0) {
                o2oBadgeView.setVisibility(View.VISIBLE);
                o2oBadgeView.setText("" + total);
                App.getInstance().getSyncBussiness().startO2oAlert();
                return;
            }
        }
        o2oBadgeView.setVisibility(View.GONE);
        o2oBadgeView.setText("");
        App.getInstance().getSyncBussiness().stopO2oAlert();
    }

    /**
     * The filter holds exactly the actions handled in ActionReceiver.onReceive, plus
     * ACTION_REFRESH, which falls to its final else branch.
     */
    private void registerShiftReceiver() {
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH);
        filter.addAction(BroadcastActions.ACTION_SHIFT);
        filter.addAction(BroadcastActions.ACTION_MESSAGE);
        filter.addAction(BroadcastActions.ACTION_KDS_NOTICE);
        filter.addAction(BroadcastActions.ACTION_HIDE_O2O);
        filter.addAction(BroadcastActions.ACTION_O2O_UPDATE);
        filter.addAction("CON_LOCAL_SV");
        filter.addAction(BroadcastActions.ACTION_OPEN_O2O);
        filter.addAction(BroadcastActions.ACTION_RELOAD_CONFIG);


        LocalBroadcastManager.getInstance(activity).registerReceiver(actionReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout named by getLayoutId.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        kdsNoticeView = (TextView) rootView.findViewById(R.id.notifi_kds);
        detailButton = (ImageView) rootView.findViewById(R.id.detail);
        connectionIcon = (ImageView) rootView.findViewById(R.id.state_connect);
        o2oBadgeView = (TextView) rootView.findViewById(R.id.notifi_o2o);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The receiver is registered again in onViewCreated when the view is recreated.
        unregisterShiftReceiver();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterShiftReceiver();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerShiftReceiver();
        setupPager();
        updateConnectionIcon();
        // The same online/offline choice as the RELOAD_CONFIG broadcast, made once per view
        // creation.
        if (Utilities.isConfigured())
            loadStockOnline();
        else
            loadStockOffline();
    }

    /**
     * Handles every broadcast matching the filter from registerShiftReceiver, working through the
     * enclosing fragment's views, activity and helpers.
     */
    private class ActionReceiver extends BroadcastReceiver {

        private void handleShiftAction(String shiftData) {
            if ("CLOSE_SHIFT".equals(shiftData))
                onShiftClosed();
            else if ("OPEN_SHIFT".equals(shiftData))
                onShiftOpened();
        }

        private void showActionToast(String data) {
            ToastUtils.showTextToast(activity, data);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_SHIFT.equals(action)) {
                // Shift and message actions read their payload from KEY_DATA and post the work to
                // the UI thread; the other branches call the fragment directly.
                final String data = intent.getStringExtra("KEY_DATA");
                activity.runOnUiThread(() -> handleShiftAction(data));
            } else if (BroadcastActions.ACTION_MESSAGE.equals(action)) {
                final String movementData = intent.getStringExtra("KEY_DATA");
                activity.runOnUiThread(() -> showActionToast(movementData));
            } else if (BroadcastActions.ACTION_KDS_NOTICE.equals(action)) {
                showKdsNotice();
            } else if (BroadcastActions.ACTION_O2O_UPDATE.equals(action)) {
                loadNotifications();
            } else if (BroadcastActions.ACTION_HIDE_O2O.equals(action)) {
                o2oBadgeView.setVisibility(View.GONE);
            } else if ("CON_LOCAL_SV".equals(action)) {
                updateConnectionIcon();
            } else if (BroadcastActions.ACTION_OPEN_O2O.equals(action)) {
                // tabHelper is the one built by the latest setupPager; the O2O tab is selected
                // before the secondary action is broadcast.
                tabHelper.selectTab("O2O");
                BroadcastSender.sendSecondaryAction();
            } else if (BroadcastActions.ACTION_RELOAD_CONFIG.equals(action)) {
                if (Utilities.isConfigured())
                    loadStockOnline();
                else
                    loadStockOffline();
            } else {
                // Reached by ACTION_REFRESH; only a VALUE extra equal to REFRESH_TAB rebuilds the
                // pager and tabs.
                String value = intent.getStringExtra("VALUE");
                if (value.equals("REFRESH_TAB"))
                    setupPager();
            }
        }
    }


}
