/*
 * Shows a list of table summaries and, for the selected table, a list of request rows built from
 * that summary. A local O2O_UPDATED broadcast, or the callback given to the confirm dialog, runs
 * refreshTables, which fetches summaries from the POS API by store and brand id. updateTableList
 * then drops tables named in the device's comma-separated not-served list, highlights the first
 * remaining table and builds its rows through loadOrders. The tables and orders lists are created
 * once and handed by reference to the two adapters, so each change to them is followed by
 * notifyDataSetChanged. Tapping a row opens CateActivity, first fetching the table's order from
 * the local server when that mode applies.
 */
package com.norrevik.fabipda.fragment.o2o;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.NotificationHelper;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.fragment.dialog.CancelRequestDialog2;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import common.Analytics;
import broadcast.BroadcastActions;

import decoration.DividerDecoration;

import app.device.DeviceConfig;

import network.KdsWebSocketClient;

import app.adapter3.MixedListAdapter;
import app.adapter3.PrinterPositionAdapter;

import app.order.model.OrderRequest;
import app.order.model.TableSummary;

import app.response.RestAllDmInboxListResponse;
import app.response.RestStringResponse;

import java.util.ArrayList;
import java.util.Arrays;

public class OrderListFragment extends BaseFragment {

    private ProgressBar loadingBar;
    private TextView errorText;
    private ImageView backButton;
    private TextView headerText;
    private View headerLayout;
    private DeviceConfig settings;
    private TextView setupNotifiTableText;

    private RecyclerView tableRecycler;
    private PrinterPositionAdapter tableAdapter;
    /**
     * Holds TableSummary objects only, stored as a raw list and cast back on read; this instance
     * is the one PrinterPositionAdapter displays.
     */
    private ArrayList tables = new ArrayList<>();

    private RecyclerView orderRecycler;
    private MixedListAdapter orderAdapter;

    /**
     * Rows for the selected table in fixed order: the summary order, then the call-waiter request,
     * then each new request; MixedListAdapter reads this same list.
     */
    private ArrayList orders = new ArrayList<>();

    private OrderUpdateReceiver receiver;

    public OrderListFragment() {
    }

    public static OrderListFragment newInstance() {
        OrderListFragment fragment = new OrderListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        backButton = view.findViewById(R.id.btn_icon1);
        headerText = view.findViewById(R.id.header_text);
        headerLayout = view.findViewById(R.id.headerLayout);
        backButton.setVisibility(View.GONE);

        setupNotifiTableText = view.findViewById(R.id.setup_notifi_table);
        tableRecycler = view.findViewById(R.id.recyclerView);
        tableRecycler.setLayoutManager(new LinearLayoutManager(activity));

        orderRecycler = view.findViewById(R.id.list_order);
        orderRecycler.setLayoutManager(new LinearLayoutManager(activity));

        errorText = view.findViewById(R.id.error);
        headerText.setText(R.string.o2o_ux);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utilities.broadcastValue(BroadcastActions.WEBSOCKET_STOP, "");
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any exception from unregistering is ignored, so this can run when no receiver was registered
     * yet.
     */
    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_notifi_o2o;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new NotificationHelper(activity).cancelNotifications();
        // The fragment is retained, so onActivityCreated can run again for a new activity;
        // dropping the previous receiver before registering a new one keeps a single O2O_UPDATED
        // listener.
        unregisterReceiver();
        registerReceiver();
        setupClickListeners();
        setupAdapters();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, with its lists and receiver field, across activity recreation
        // instead of rebuilding it.
        setRetainInstance(true);
        settings = DeviceConfig.getInstance();
    }

    /**
     * Reacts only to O2O_UPDATED, reloading the table list from the server.
     */
    private class OrderUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.O2O_UPDATED.equals(action)) {
                refreshTables();
                BroadcastSender.sendPrimaryAction();
            }
        }
    }

    private void registerReceiver() {
        receiver = new OrderUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.O2O_UPDATED);

        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    private void onOrderClick(OrderRequest item) {
        // Rows open nothing unless the device is configured or the KDS websocket reports a
        // connection.
        if (!Utilities.isConfigured() && !KdsWebSocketClient.isConnected()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_connect_local_o2o);
            return;
        }
        // Only rows that loadOrders tagged ORDER take the order path; the call-waiter row and the
        // new requests go to launchTypeWithOrder unless their own summary type is ORDER.
        if ("ORDER".equals(item.getTypeSummaryRequest())) {
            handleOrderSelection(item);
        } else {
            CateActivity.launchTypeWithOrder(activity, item);
            Analytics.logCallWaiterOpened();
        }
    }

    private void onOrderActionClick(OrderRequest item) {
        showConfirmDialog(item);
    }

    /**
     * Same connectivity guard as onOrderClick; when it passes, the rows are rebuilt first and then
     * the tapped table becomes the highlighted position.
     */
    private void onTableClick(TableSummary item) {
        if (!Utilities.isConfigured() && !KdsWebSocketClient.isConnected()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_connect_local_o2o);
            return;
        }
        loadOrders(item);
        tableAdapter.position = item;
        tableAdapter.notifyDataSetChanged();
    }

    private void onSetupNotifiClick(View view) {
        showReceiverDialog();
    }

    /**
     * Rebuilds the rows in place on the summary's own objects, setting their type fields. For
     * example, a table with 3 new requests yields 5 rows: ORDER, CALL_WAITER, then the 3 requests
     * marked TYPE_LIST_AUTHEN.
     */
    private void loadOrders(TableSummary item) {
        orders.clear();
        OrderRequest order = item.getOrder();
        order.setTypeRequest("TYPE_SUMMARY_REQUEST");
        order.setTypeSummaryRequest("ORDER");
        order.setTableName(item.getTableName());
        OrderRequest callWaiter = item.getCallWaiter();
        callWaiter.setTypeRequest("TYPE_SUMMARY_REQUEST");
        callWaiter.setTypeSummaryRequest("CALL_WAITER");
        callWaiter.setTableName(item.getTableName());
        orders.add(order);
        orders.add(callWaiter);
        ArrayList<OrderRequest> s = item.getNewRequests();
        for (int i = 0; i < s.size(); i++) {
            OrderRequest o = s.get(i);
            o.setTypeRequest("TYPE_LIST_AUTHEN");
            orders.add(o);
        }
        orderAdapter.notifyDataSetChanged();
    }

    private void setupAdapters() {
        // Both adapters keep the lists created with the fragment, which is why later code clears
        // and refills those lists instead of replacing them.
        orderAdapter = new MixedListAdapter(activity, orders, this::onOrderClick, this::onOrderActionClick);
        DividerDecoration decor = new DividerDecoration(orderAdapter);
        orderRecycler.addItemDecoration(decor);
        orderRecycler.setAdapter(orderAdapter);
        orderAdapter.notifyDataSetChanged();

        tableAdapter = new PrinterPositionAdapter(activity, tables, this::onTableClick);
        tableRecycler.setAdapter(tableAdapter);
        tableAdapter.notifyDataSetChanged();
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        setupNotifiTableText.setOnClickListener(this::onSetupNotifiClick);
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    /**
     * Called with the server data or, after a failure, with null; null clears both lists and
     * leaves the error text hidden as refreshTables set it. Adapters are notified in both cases.
     */
    private void updateTableList(ArrayList response) {
        loadingBar.setVisibility(View.GONE);
        orders.clear();
        tables.clear();
        if (response != null) {
            String listNotTable = App.getInstance().getDevice().getExtraData().getTableNotSerList();
            // String.split drops trailing empty strings, so a saved value such as "T1,T2," gives
            // the two names T1 and T2; names are matched exactly.
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(listNotTable.split(",")));
            for (int i = 0; i < response.size(); i++) {
                TableSummary item = (TableSummary) response.get(i);
                // Tables this device does not serve are left out
                if (list.indexOf(item.getTableName()) != -1) {
                    continue;
                }
                tables.add(item);
            }
            // The first table that is not excluded is selected automatically; when every table is
            // excluded the error text is shown instead.
            if (tables.size() > 0) {
                loadOrders((TableSummary) tables.get(0));
                tableAdapter.position = (TableSummary) tables.get(0);
                errorText.setVisibility(View.GONE);
            } else {
                errorText.setVisibility(View.VISIBLE);
            }
        }
        tableAdapter.notifyDataSetChanged();
        orderAdapter.notifyDataSetChanged();
    }

    /**
     * With O2O mode 1 on a device that is not configured, the table's existing order is fetched
     * from the local server before opening; otherwise CateActivity opens with an empty order
     * string.
     */
    private void handleOrderSelection(OrderRequest order) {
        if (App.getInstance().getDataStore().getSettings().getO2oMode() == 1 && !Utilities.isConfigured()) {
            fetchOrderFromServer(order);
        } else {
            openCategoryScreen(order);
        }
    }

    private void showReceiverDialog() {
        TableSelectionDialog receiverDialog = TableSelectionDialog.newInstance();
        receiverDialog.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * The local table row is looked up by name and the first match supplies the id; the progress
     * shown here is dismissed by onOrderFetched or onFetchError.
     */
    private void fetchOrderFromServer(OrderRequest item) {
        ArrayList<DiningTable> tables = TableDao.getInstance(activity).queryByName(item.getTableName());
        if (tables.size() > 0) {
            String tableId = tables.get(0).getTableId();
            showProgress(activity);
            new ApiRequest()
                    .execute(
                            RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class).getO2oOrder(tableId),
                            response -> onOrderFetched(item, (RestStringResponse) response),
                            e -> onFetchError(e)
                    );
        } else {
            ToastUtils.showToast(R.string.not_found_table_o2o);
        }
    }

    private void onOrderFetched(OrderRequest request, RestStringResponse response) {
        dismissProgress();
        CateActivity.launchTypeWithOrderAction(activity, request, response.getData());
        Analytics.logOrderOpened();
        DebugLog.logDebug(tag, "Goto order o2o" + response.getData());
    }

    /**
     * Status code compared against ApiException.getStatusCode in onFetchError.
     */
    private static final int TABLE_NOT_BUFFET = 520;

    private void onFetchError(ApiException e) {
        e.printStackTrace();
        // Status 520 shows the table_not_buffet text followed by the server message in
        // parentheses, for example "<text> (reason)"; any other failure shows the generic network
        // error.
        if (e.getStatusCode() == TABLE_NOT_BUFFET) {
            String title = App.getInstance().getResourceText(R.string.table_not_buffet);
            title = title + " (" + e.getErrorMessage() + ")";
            ToastUtils.showTextToast(App.getInstance(), title);
        } else {
            DebugLog.logDebug(tag, "Errror " + e.getErrorMessage());
            ToastUtils.showMessageToast(getString(R.string.error_network));
        }
        dismissProgress();
    }

    private void showConfirmDialog(OrderRequest order) {
        // reloadTables is passed to the dialog so the list can be fetched again when the dialog
        // invokes it.
        CancelRequestDialog2 confirmDialog = CancelRequestDialog2.newInstance(order, this::reloadTables);
        confirmDialog.show(activity.getSupportFragmentManager(), tag);
    }

    private void reloadTables() {
        refreshTables();
    }

    private void openCategoryScreen(OrderRequest order) {
        CateActivity.launchTypeWithOrderAction(activity, order, "");
        Analytics.logOrderOpened();
    }

    /**
     * Shows the spinner and hides the error text until onTablesFetched or onTablesError passes a
     * result to updateTableList, which hides the spinner again.
     */
    private void refreshTables() {
        loadingBar.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        new ApiRequest()
                .execute(
                        App.getInstance().getPosApi().getRequest(App.getInstance().getDevice().getStoreId(), App.getInstance().getDevice().getBrandId()),
                        response -> onTablesFetched((RestAllDmInboxListResponse) response),
                        e -> onTablesError(e)
                );
    }

    private void onTablesFetched(RestAllDmInboxListResponse response) {
        updateTableList(response.getData());
    }

    /**
     * Clears both lists through updateTableList(null), then reports the network error.
     */
    private void onTablesError(ApiException e) {
        updateTableList(null);
        ToastUtils.showToast(R.string.error_network);
    }
}
