/*
 * Fetches a list of order items from a local-server endpoint, splits them by status into a request
 * list and a notification list, and shows each in a three-column staggered grid under its own tab.
 * On the notification tab, four filter buttons swap the adapter on the same RecyclerView: a flat
 * list, items grouped by table, items merged by item id, and items grouped by sale. Taps send a
 * DONE, PROCESS or CANCEL message through the local API; on success the item is dropped locally
 * and the whole list is fetched again. A local broadcast with the reload action also triggers a
 * fetch, and a failed fetch retries after 500 ms through the shared handler.
 */
package com.norrevik.fabipda.fragment.posclient.kds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.SaleAdapter;
import com.norrevik.fabipda.adapter.SaleEntryAdapter;
import com.norrevik.fabipda.adapter.SaleGroupAdapter;
import com.norrevik.fabipda.adapter.SaleRowAdapter;
import com.norrevik.fabipda.adapter.SaleSummaryAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.NotificationHelper;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.holder.KdsRequestViewHolder;
import com.norrevik.fabipda.holder.OrderByTableHolder;
import com.norrevik.fabipda.holder.OrderByItemTypeHolder;
import com.norrevik.fabipda.holder.OrderByNameHolder;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.OrderItem;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.response.DmOrderSaleDetailListResponse;

import broadcast.BroadcastActions;

public class NotifiKdsFragment extends BaseFragment {
    /**
     * Items whose status is not ACCEPT, DENY or REQUEST; the source for all four notification
     * views. It is cleared and refilled in place on each load, so adapters built over this same
     * list instance see the new contents.
     */
    private ArrayList<OrderItem> notifiItems = new ArrayList<>();
    /**
     * Items with status ACCEPT, DENY or REQUEST, bound to the request adapter and refilled in
     * place like notifiItems.
     */
    private ArrayList<OrderItem> requestItems = new ArrayList<>();
    /**
     * One runnable instance is kept so that removeCallbacks can find and cancel a pending retry.
     */
    private Runnable reloadRunnable;
    /**
     * Selects the starting tab; only the value "TYPE_NOTIFI_KDS" is checked, and
     * updateTabVisibility may overwrite it.
     */
    private String type = "TYPE_NOTIFI_KDS";

    /**
     * Notification items grouped by table id, rebuilt by groupDetailBySale for the group adapter.
     */
    private ArrayList<SaleOrder> detailGroups = new ArrayList<>();
    /**
     * One merged OrderItem per item id with summed quantity, rebuilt by groupNotifiBySale for the
     * summary adapter.
     */
    private ArrayList<OrderItem> notifiGroups = new ArrayList<>();
    /**
     * Notification items grouped by sale id, rebuilt by groupDoneBySale for the row adapter.
     */
    private ArrayList<SaleOrder> doneGroups = new ArrayList<>();
    private ImageView btnBack;
    private TextView tabNotifi;
    private TextView tabRequest;
    private TextView notifiCount;
    private TextView requestCount;
    private TextView o2oView;
    private SaleEntryAdapter notifiAdapter;
    private SaleAdapter requestAdapter;
    private RecyclerView listNotifi;
    private RecyclerView listRequest;
    private View notifiTabLayout;
    private View requestTabLayout;
    private View filter3;
    private LocalApiManager localApi;
    private DeviceConfig deviceConfig;
    private View loadingView;
    private TextView errorView;
    private View filterBar;
    private View filter1;
    private View filter2;
    private View filter4;
    private KdsActionReceiver actionReceiver;
    /**
     * These three adapters stay null until their filter is first clicked; regroupOpenedViews uses
     * that null check to skip unopened views.
     */
    private SaleSummaryAdapter summaryAdapter;
    private SaleRowAdapter rowAdapter;
    private SaleGroupAdapter groupAdapter;

    public NotifiKdsFragment() {
        // The runnable calls back into this instance, so the retry posted in onLoadError reloads
        // this fragment's lists.
        reloadRunnable = () -> reloadSales();
    }

    public static NotifiKdsFragment newInstance(String type) {
        NotifiKdsFragment fragment = new NotifiKdsFragment();
        // The type is written straight to the field, not into the fragment's arguments bundle.
        fragment.type = type;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notifi_kds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        btnBack = view.findViewById(R.id.btn_icon1);
        tabNotifi = view.findViewById(R.id.notifi_kds);
        tabRequest = view.findViewById(R.id.request_kds);
        notifiCount = view.findViewById(R.id.notifi);
        requestCount = view.findViewById(R.id.request);
        o2oView = view.findViewById(R.id.o2o);
        notifiTabLayout = view.findViewById(R.id.relativeLayout2);
        requestTabLayout = view.findViewById(R.id.relativeLayout3);
        listNotifi = view.findViewById(R.id.list_notifi);
        // Both lists start as three-column vertical staggered grids; each setup method sets a
        // fresh manager on listNotifi again before swapping adapters.
        listNotifi.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        listRequest = view.findViewById(R.id.list_request);
        listRequest.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        filterBar = view.findViewById(R.id.fillter);
        filter1 = view.findViewById(R.id.fillter1);
        filter2 = view.findViewById(R.id.fillter2);
        filter3 = view.findViewById(R.id.fillter3);
        filter4 = view.findViewById(R.id.fillter4);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reload broadcast goes out before this fragment unregisters its own receiver, and the
        // pending retry is removed so it cannot run after destruction.
        Utilities.broadcastValue(BroadcastActions.ACTION_KDS_RELOAD, "");
        handler.removeCallbacks(reloadRunnable);
        unregisterActionReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NotificationHelper notificationHelper = new NotificationHelper(activity);
        // Notifications are cleared when the screen opens, before the first fetch.
        notificationHelper.clearNotifications();

        // Order matters: both flat adapters must exist before requestSales, because
        // handleSalesResponse calls notifyDataSetChanged on requestAdapter and notifiAdapter.
        registerActionReceiver();
        updateTabVisibility();
        bindTabClicks();
        setupRequestAdapter();
        setupNotifiAdapter();
        requestSales();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The instance is retained across activity re-creation, so the lists and type survive
        // while onActivityCreated runs again and re-registers the receiver.
        setRetainInstance(true);
        // The local API and device config are looked up once here and used later by sendKdsAction
        // and updateTabVisibility.
        localApi = App.getInstance().getLocalServerApi();
        deviceConfig = DeviceConfig.getInstance();
    }

    private void setupNotifiAdapter() {
        listNotifi.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        // Each call builds a new adapter over the same notifiItems list; a tapped card is sent as
        // DONE through onSaleDone.
        notifiAdapter = new SaleEntryAdapter(activity, notifiItems, this::onSaleDone);
        listNotifi.setAdapter(notifiAdapter);
        notifiAdapter.notifyDataSetChanged();
    }

    private void setupSummaryAdapter() {
        listNotifi.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        summaryAdapter = new SaleSummaryAdapter(activity, notifiGroups, new OrderByNameHolder.OrderByNameListener() {
            @Override
            public void onSelect(OrderItem item) {
                // The merged item is sent, so its serialized JSON carries the summed quantity and
                // the child items list. The notify here runs before the server answers; the list
                // itself changes only in handleActionResult.
                sendKdsAction(item, "DONE");
                summaryAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLongSelect(OrderItem item) {
            }
        });
        listNotifi.setAdapter(summaryAdapter);
        summaryAdapter.notifyDataSetChanged();
    }

    private void setupRowAdapter() {
        listNotifi.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        rowAdapter = new SaleRowAdapter(activity, doneGroups, new OrderByItemTypeHolder.OrderByItemTypeListener() {
            @Override
            public void onGroupSelect(SaleOrder item) {

            }

            @Override
            public void onDetailSelect(DmSaleDetail item) {
            }

            @Override
            public void onDetailLongSelect(DmSaleDetail detail) {
                // The detail is mapped back to its OrderItem; if nothing matches, no action is
                // sent.
                OrderItem item = findSaleByDetail(detail);
                if (item != null) {
                    sendKdsAction(item, "DONE");
                }
            }
        });
        listNotifi.setAdapter(rowAdapter);
        rowAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan over notifiItems that returns the first item whose detail key ends with the
     * detail id, for example key "A-15" with id "15". It returns null on no match or an empty
     * list.
     */
    private OrderItem findSaleByDetail(DmSaleDetail saleDetail) {
        for (OrderItem item : notifiItems) {
            if (item.getDetailKey().endsWith(saleDetail.getDetailId())) {
                return item;
            }
        }
        return null;
    }

    private void setupGroupAdapter() {
        listNotifi.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        groupAdapter = new SaleGroupAdapter(activity, detailGroups, new OrderByTableHolder.OrderByTableListener() {
            @Override
            public void onGroupSelect(SaleOrder item) {
            }

            @Override
            public void onDetailSelect(DmSaleDetail item) {
            }

            @Override
            public void onDetailLongSelect(DmSaleDetail detail) {
                // Same long-press path as the row adapter: resolve the detail to its OrderItem and
                // send DONE only when found.
                OrderItem item = findSaleByDetail(detail);
                if (item != null) {
                    sendKdsAction(item, "DONE");
                }
            }
        });
        listNotifi.setAdapter(groupAdapter);
        groupAdapter.notifyDataSetChanged();
    }

    private void setupRequestAdapter() {
        requestAdapter = new SaleAdapter(activity, requestItems, new KdsRequestViewHolder.KdsRequestListener() {
            @Override
            public void onAccept(OrderItem item) {
                // Accepting sends PROCESS and denying sends CANCEL; handleActionResult removes the
                // item from requestItems only after the server reports success.
                sendKdsAction(item, "PROCESS");
            }

            @Override
            public void onDeny(OrderItem item) {
                sendKdsAction(item, "CANCEL");
            }
        });
        listRequest.setAdapter(requestAdapter);
        requestAdapter.notifyDataSetChanged();
    }

    private void bindTabClicks() {
        // Tab clicks only switch which list is visible; filter clicks replace the adapter on
        // listNotifi and regroup its data.
        btnBack.setOnClickListener(this::onBackClick);
        notifiTabLayout.setOnClickListener(this::onNotifiTabClick);
        requestTabLayout.setOnClickListener(this::onRequestTabClick);
        filter1.setOnClickListener(this::onFilterNotifiClick);
        filter2.setOnClickListener(this::onFilterDetailClick);
        filter3.setOnClickListener(this::onFilterSummaryClick);
        filter4.setOnClickListener(this::onFilterDoneClick);
    }

    private void updateTabVisibility() {
        String log = "Type: " + deviceConfig.getEnableTabKds() + " - " + deviceConfig.getEnableO2o();
        DebugLog.logWarning(tag, log);
        // A nonzero tab flag shows both tabs. The notification tab is preselected, and type is
        // forced to the notification value, when type already names it or O2O is off. Otherwise
        // list visibility is left as the layout sets it.
        if (deviceConfig.getEnableTabKds() != 0) {
            notifiTabLayout.setVisibility(View.VISIBLE);
            requestTabLayout.setVisibility(View.VISIBLE);
            if ("TYPE_NOTIFI_KDS".equals(type) || deviceConfig.getEnableO2o() == 0) {
                type = "TYPE_NOTIFI_KDS";
                selectTab(tabNotifi);
                listNotifi.setVisibility(View.VISIBLE);
                listRequest.setVisibility(View.GONE);
                filterBar.setVisibility(View.VISIBLE);
            }
        } else {
            // With the tab flag at zero, both tabs and the filter bar are hidden, and the lists
            // keep their layout visibility.
            notifiTabLayout.setVisibility(View.GONE);
            requestTabLayout.setVisibility(View.GONE);
            filterBar.setVisibility(View.GONE);
        }
    }

    private void onBackClick(View view) {
        activity.onBackPressed();
    }

    private void onNotifiTabClick(View view) {
        selectTab(tabNotifi);
        listNotifi.setVisibility(View.VISIBLE);
        listRequest.setVisibility(View.GONE);
        filterBar.setVisibility(View.VISIBLE);
    }

    private void onRequestTabClick(View view) {
        selectTab(tabRequest);
        listNotifi.setVisibility(View.GONE);
        listRequest.setVisibility(View.VISIBLE);
        // The filter bar is hidden here because the filters only act on listNotifi.
        filterBar.setVisibility(View.GONE);
    }

    private void onFilterNotifiClick(View view) {
        // Each filter handler resets all four button backgrounds, highlights the clicked one, and
        // rebuilds the matching adapter.
        resetFilterColors();
        highlightFilter(view);
        setupNotifiAdapter();
    }

    private void onFilterDetailClick(View view) {
        resetFilterColors();
        highlightFilter(view);
        setupGroupAdapter();
        // Grouping runs after the new adapter is attached; both share the detailGroups list
        // instance.
        groupDetailBySale();
    }

    private void onFilterSummaryClick(View view) {
        resetFilterColors();
        highlightFilter(view);
        setupSummaryAdapter();
        groupNotifiBySale();
    }

    private void onFilterDoneClick(View view) {
        resetFilterColors();
        highlightFilter(view);
        setupRowAdapter();
        groupDoneBySale();
    }

    private void registerActionReceiver() {
        // Unregistering first keeps one receiver registered when onActivityCreated runs again on
        // the retained instance.
        unregisterActionReceiver();
        actionReceiver = new KdsActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_KDS_RELOAD);
        LocalBroadcastManager.getInstance(activity).registerReceiver(actionReceiver, filter);
    }

    private void unregisterActionReceiver() {
        // Any exception from unregistering is swallowed, so this is called both before the first
        // registration and from onDestroy without further checks.
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(actionReceiver);
        } catch (Exception e) {
        }
    }

    private void reloadSales() {
        requestSales();
    }

    private void requestSales() {
        // A client is created on every call. Each fetch shows progress, and handleSalesResponse
        // dismisses it on success.
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();
        showProgress(activity);
        DeviceInfo device = App.getInstance().getDevice();
        String deviceCode = "";
        // When the device's filter flag is 1, the server is asked only for this device's entries;
        // otherwise an empty code is sent.
        if (device.getExtraData().getFilterByDevice() == 1) {
            deviceCode = device.getDeviceCode();
        }
        request.execute(api.getKdsNotification(deviceCode),
                this::onSalesLoaded,
                this::onLoadError);
    }

    private void onSalesLoaded(DmOrderSaleDetailListResponse response) {
        handleSalesResponse(response);
    }

    // Retries the request shortly after a failure.
    private void onLoadError(ApiException e) {
        // Removing before posting keeps at most one retry pending. Every failure schedules another
        // retry and shows another toast, so retries continue until a load succeeds or the fragment
        // is destroyed.
        handler.removeCallbacks(reloadRunnable);
        handler.postDelayed(reloadRunnable, 500);
        ToastUtils.showTextToast(App.getInstance(), e.getErrorMessage());
        String log = "Err " + e.getMessage();
        DebugLog.logDebug(tag, log);
    }

    private void handleSalesResponse(DmOrderSaleDetailListResponse response) {
        String log = "Success ";
        DebugLog.logDebug(tag, log);
        // A null response shows the network error. Any exception inside the try is printed, and
        // the error view is still hidden afterwards.
        if (response != null) {
            ArrayList<OrderItem> data = new ArrayList<>();
            try {
                data = response.getData();
                // The lists are cleared only after getData returns, then refilled from the fresh
                // data.
                notifiItems.clear();
                requestItems.clear();
                // Pending requests go to the request tab, everything else to the notification tab.
                for (OrderItem item : data) {
                    if ("ACCEPT".equals(item.getStatus())
                            || "DENY".equals(item.getStatus())
                            || "REQUEST".equals(item.getStatus())) {
                        requestItems.add(item);
                    } else {
                        notifiItems.add(item);
                    }
                }
                // Badge counts are updated only when tabs are enabled. For example, 5 items with 2
                // in REQUEST give "3" and "2"; a zero count uses INVISIBLE, so the badge keeps its
                // layout space.
                if (deviceConfig.getEnableTabKds() != 0) {
                    if (notifiItems.size() > 0) {
                        notifiCount.setVisibility(View.VISIBLE);
                        notifiCount.setText("" + notifiItems.size());
                    } else {
                        notifiCount.setVisibility(View.INVISIBLE);
                        notifiCount.setText("");
                    }
                    if (requestItems.size() > 0) {
                        requestCount.setVisibility(View.VISIBLE);
                        requestCount.setText("" + requestItems.size());
                    } else {
                        requestCount.setVisibility(View.INVISIBLE);
                        requestCount.setText("");
                    }
                }
                requestAdapter.notifyDataSetChanged();
                notifiAdapter.notifyDataSetChanged();
                // The grouped views are rebuilt only after both flat lists are refilled, since
                // every grouping reads notifiItems.
                regroupOpenedViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            showError(false);
        } else {
            showError(true);
        }
        // Progress from requestSales is dismissed on both the success and the null-response path.
        dismissProgress();
    }

    /**
     * Merges items by item id. The first occurrence is copied into a new OrderItem whose items
     * list holds the original. A later match is appended and its quantity is added to the copy's
     * quantity; for example, if the A copy holds 2, a later A of 3 makes it 5 with two children.
     * The cost is items times groups.
     */
    private void groupNotifiBySale() {
        notifiGroups.clear();
        for (OrderItem saleItem : notifiItems) {
            boolean existed = false;
            if (notifiGroups.size() > 0) {
                for (int i = 0; i < notifiGroups.size(); i++) {
                    OrderItem newNotifiItem = notifiGroups.get(i);
                    if (newNotifiItem.getItemId().equals(saleItem.getItemId())) {
                        newNotifiItem.getItems().add(saleItem);
                        newNotifiItem.setQuantity(newNotifiItem.getQuantity() + saleItem.getQuantity());
                        existed = true;
                        break;
                    }
                }
            }
            if (existed) {
                continue;
            }
            addToNotifiGroup(saleItem);
        }
    }

    private void addToNotifiGroup(OrderItem saleItem) {
        OrderItem newNotifiItem = new OrderItem(saleItem);
        ArrayList<OrderItem> saleItems = new ArrayList<>();
        saleItems.add(saleItem);
        newNotifiItem.setItems(saleItems);
        notifiGroups.add(newNotifiItem);
    }

    private void groupDoneBySale() {
        doneGroups.clear();
        // Groups by sale id in first-seen order. Each detail, including a group's first, gets its
        // item's order time, table name and area name set on it before it is added.
        for (OrderItem saleItem : notifiItems) {
            boolean existed = false;
            if (doneGroups.size() > 0) {
                for (int i = 0; i < doneGroups.size(); i++) {
                    SaleOrder newSaleOrder = doneGroups.get(i);
                    if (newSaleOrder.getSaleId().equals(saleItem.getSaleId())) {
                        DmSaleDetail saleDetail = saleItem.getSaleDetail();
                        saleDetail.setOrderTime(saleItem.getOrderTime());
                        saleDetail.setTableName(saleItem.getTableName());
                        saleDetail.setAreaName(saleItem.getAreaName());
                        newSaleOrder.getDetails().add(saleDetail);
                        existed = true;
                        break;
                    }
                }
            }
            if (existed) {
                continue;
            }
            addToDoneGroup(saleItem);
        }
    }

    private void onSaleDone(OrderItem orderItem) {
        // The flat adapter's tap callback; it sends the tapped item as DONE.
        sendKdsAction(orderItem, "DONE");
    }

    private void addToDoneGroup(OrderItem saleItem) {
        // Builds a sale group from its first item, copying table, employee, time and note, then
        // the sale id and number used by later matches.
        SaleOrder newSaleOrder = new SaleOrder();
        newSaleOrder.setTableId(saleItem.getTableId());
        newSaleOrder.setTableName(saleItem.getTableName());
        newSaleOrder.setAreaName(saleItem.getAreaName());
        newSaleOrder.setEmployeeName(saleItem.getEmployeeName());
        newSaleOrder.setOrderTime(saleItem.getOrderTime());
        newSaleOrder.setNote(saleItem.getNote());
        DmSaleDetail saleDetail = saleItem.getSaleDetail();
        saleDetail.setOrderTime(saleItem.getOrderTime());
        saleDetail.setTableName(saleItem.getTableName());
        saleDetail.setAreaName(saleItem.getAreaName());
        newSaleOrder.getDetails().add(saleDetail);
        newSaleOrder.setSaleId(saleItem.getSaleId());
        newSaleOrder.setSaleNumber(saleItem.getSaleNumber());
        doneGroups.add(newSaleOrder);
    }

    private void groupDetailBySale() {
        detailGroups.clear();
        // Groups by table id in first-seen order; unlike groupDoneBySale, details are added
        // without setting time, table or area on them.
        for (OrderItem saleItem : notifiItems) {
            boolean existed = false;
            if (detailGroups.size() > 0) {
                for (int i = 0; i < detailGroups.size(); i++) {
                    SaleOrder newSaleOrder = detailGroups.get(i);
                    if (newSaleOrder.getTableId().equals(saleItem.getTableId())) {
                        DmSaleDetail saleDetail = saleItem.getSaleDetail();
                        newSaleOrder.getDetails().add(saleDetail);
                        existed = true;
                        break;
                    }
                }
            }
            if (existed) {
                continue;
            }
            addToDetailGroup(saleItem);
        }
    }

    private void addToDetailGroup(OrderItem saleItem) {
        // Builds a table group from its first item and adds that item's detail; no sale id is set
        // on it.
        SaleOrder newSaleOrder = new SaleOrder();
        newSaleOrder.setTableId(saleItem.getTableId());
        newSaleOrder.setTableName(saleItem.getTableName());
        newSaleOrder.setAreaName(saleItem.getAreaName());
        newSaleOrder.setEmployeeName(saleItem.getEmployeeName());
        newSaleOrder.setOrderTime(saleItem.getOrderTime());
        newSaleOrder.setNote(saleItem.getNote());
        DmSaleDetail saleDetail = saleItem.getSaleDetail();
        newSaleOrder.getDetails().add(saleDetail);
        detailGroups.add(newSaleOrder);
    }

    private void sendKdsAction(OrderItem orderItem, String action) {
        // The message carries type "KDS_ACTION_PDA", the action, this device's id from PrinterDao,
        // and the item serialized to JSON with the app's Gson.
        DmMessageLocalService kdsReadyDm = new DmMessageLocalService();
        kdsReadyDm.setType("KDS_ACTION_PDA");
        kdsReadyDm.setAction(action);
        kdsReadyDm.setDeviceId(PrinterDao.getInstance(activity).getDeviceId());
        kdsReadyDm.setData(App.getInstance().getGson().toJson(orderItem));
        showProgress(activity);
        localApi.send(kdsReadyDm,
                new LocalApiManager.ResponseCallback() {
                    @Override
                    public void onError(ApiException e) {
                        // On error, only progress is dismissed and a toast shown; the local lists
                        // stay unchanged.
                        dismissProgress();
                        ToastUtils.showTextToast(activity, e.getErrorMessage());
                        String log = "Err " + e.getMessage();
                        DebugLog.logDebug(tag, log);
                    }

                    @Override
                    public void onSuccess(DmMessageLocalService data) {
                        dismissProgress();
                        handleActionResult(data, orderItem, action);
                    }
                });
    }

    /**
     * Regroups only the filter views that have been opened at least once. An adapter field stays
     * null until its setup method first runs.
     */
    private void regroupOpenedViews() {
        if (groupAdapter != null) {
            groupDetailBySale();
            groupAdapter.notifyDataSetChanged();
        }
        if (rowAdapter != null) {
            groupDoneBySale();
            rowAdapter.notifyDataSetChanged();
        }
        if (summaryAdapter != null) {
            groupNotifiBySale();
            summaryAdapter.notifyDataSetChanged();
        }
    }

    private void handleActionResult(DmMessageLocalService data, OrderItem orderItem, String action) {
        // On success, DONE removes the item from notifiItems and refreshes every opened
        // notification view. Any other action passes the first returned sale order, if present, to
        // SaleDetailTracker and removes the item from requestItems. Both cases then refetch.
        if (data != null && data.isSuccess()) {
            if ("DONE".equals(action)) {
                // remove finds the entry by OrderItem equality; the refetch below replaces the
                // list contents either way.
                notifiItems.remove(orderItem);
                notifiAdapter.notifyDataSetChanged();
                regroupOpenedViews();
            } else {
                ArrayList<SaleOrder> dataList = data.getSaleOrders();
                if (dataList != null && dataList.size() > 0) {
                    SaleDetailTracker saleDetailDao = new SaleDetailTracker();
                    saleDetailDao.track(dataList.get(0));
                }
                requestItems.remove(orderItem);
                requestAdapter.notifyDataSetChanged();
            }
            requestSales();
        } else if (data != null) {
            // A response that reports failure shows its error as a toast; a null response only
            // leaves progress dismissed.
            ToastUtils.showTextToast(activity, data.getError().toString());
        }
    }

    private void highlightFilter(View view) {
        // The selected filter gets the tab-highlight drawable, while resetFilterColors puts the
        // plain bg_edt color on all four buttons.
        view.setBackgroundResource(R.drawable.border_tab_home);
    }

    private void resetFilterColors() {
        filter1.setBackgroundColor(App.getInstance().getResources().getColor(R.color.bg_edt));
        filter2.setBackgroundColor(App.getInstance().getResources().getColor(R.color.bg_edt));
        filter3.setBackgroundColor(App.getInstance().getResources().getColor(R.color.bg_edt));
        filter4.setBackgroundColor(App.getInstance().getResources().getColor(R.color.bg_edt));
    }

    private void selectTab(TextView tab) {
        // Both tabs are reset to the unselected color and drawable before the chosen one is
        // highlighted, so exactly one tab looks selected.
        tabNotifi.setTextColor(App.getInstance().getResources().getColor(R.color.text_36));
        tabRequest.setTextColor(App.getInstance().getResources().getColor(R.color.text_36));
        tabNotifi.setBackgroundResource(R.drawable.border_tab_f7f7f7);
        tabRequest.setBackgroundResource(R.drawable.border_tab_f7f7f7);
        tab.setTextColor(App.getInstance().getResources().getColor(R.color.O05EA5));
        tab.setBackgroundResource(R.drawable.border_tab_home);
    }

    public void showError(boolean error) {
        // The loading view is always hidden. When error is true the error text is also shown; when
        // false the error view is hidden too.
        View view;
        if (error) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.error_network);
            view = loadingView;
        } else {
            loadingView.setVisibility(View.GONE);
            view = errorView;
        }
        view.setVisibility(View.GONE);
    }

    private class KdsActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that passes the filter, which accepts only ACTION_KDS_RELOAD, triggers
            // a full refetch.
            requestSales();
        }
    }
}
