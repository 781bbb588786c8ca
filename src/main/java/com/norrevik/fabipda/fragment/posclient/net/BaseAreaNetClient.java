/*
 * A base fragment that shows a venue's dining areas and tables, plus a "TYPE_BILL" pseudo-area
 * that lists open orders instead of tables, and opens an order screen for a chosen table. onCreate
 * gets the data stores and registers a local broadcast receiver. loadAreas then builds the area
 * list with the bill entry first, and refreshAreaView either fetches the open sales of the
 * selected area or switches to bill mode. When sales arrive, loadTables rebuilds tables and
 * tableMap from the local table store, and applyOrders writes each order's totals onto its table
 * through tableMap. Tapping a table fetches its open orders and then either starts a new order or
 * locks an existing one through submitOrder, which the requesting flag keeps to one call at a
 * time; a refused lock offers to cancel the holder's order. Runnables on the inherited handler
 * re-fetch data after a timeout or a failed bill request, and onDestroy removes them.
 */
package com.norrevik.fabipda.fragment.posclient.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.SourceDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.PartnerTranNoDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.model.MenuItem2;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;

import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.pos.model.OrderInfo;
import app.pos.model.SaleResult;
import app.response.RestAllDmSaleDetailListResponse;
import app.response.RestDmItemWithFlagResponse;
import app.session.Session;

import adapter.ContextTableAdapter;
import adapter.SaleAdapter;

import salemodel.PaymentPartner;
import salemodel.SaleSource;

import broadcast.BroadcastActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseAreaNetClient extends BaseFragment {

    /**
     * Routes "PDA_BROAD_TABLE" intents to onTableBroadcast; any other action that passes the
     * filter built in registerAreaReceiver goes to onOtherBroadcast, which rebuilds the area list.
     */
    public class AreaBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("PDA_BROAD_TABLE".equals(intent.getAction()))
                onTableBroadcast(intent);
            else {
                onOtherBroadcast(context, intent);
            }
        }

    }

    protected View topView;
    protected TextView errorText;
    protected TextView allTableLabel;
    protected View emptyView;
    protected ProgressBar progressBar;
    protected RecyclerView recyclerView;
    protected SwitchCompat toggleSwitch;
    protected ContextTableAdapter tableAdapter;
    protected SaleAdapter listAdapter;
    /**
     * Device extra data, read once in onCreate.
     */
    protected DeviceConfig userConfig;
    /**
     * Selected area; stays null until loadAreas picks one, and the id "TYPE_BILL" means the bill
     * list is shown instead of tables.
     */
    protected AreaInfo currentArea;

    /**
     * The three stores are fetched in onCreate; loadTables gets its own TableDao from the
     * application context rather than using tableStore.
     */
    protected AreaDataSource areaStore;
    protected SaleDao settingsStore;
    protected TableDao tableStore;
    /**
     * Holds AreaInfo objects; after loadAreas, index 0 is always the bill entry.
     */
    protected ArrayList areas = new ArrayList();
    /**
     * DiningTable objects of the current area; filterActiveTables may shrink this list in place,
     * and tableMap indexes the same objects by table id.
     */
    protected ArrayList tables = new ArrayList();
    /**
     * Orders shown in bill mode, as filtered by filterOrders and displayed through listAdapter.
     */
    protected ArrayList<SaleOrder> orders = new ArrayList();
    /**
     * Set just before the lock request in submitOrder and cleared in both of its callbacks; while
     * true, further submitOrder calls return without doing anything.
     */
    protected boolean requesting;
    protected int maxRetries = 5;
    /**
     * Armed by loadOrders to fire 3 minutes later; it re-fetches the sales and tables of the
     * current area.
     */
    protected Runnable timeoutTask = () -> reloadCurrentArea();

    /**
     * Maps table id to DiningTable for the current area; loadTables rebuilds it, and the
     * order-applying methods look tables up here.
     */
    private Map tableMap = new HashMap();
    private AreaBroadcast areaReceiver;
    /**
     * When true, filterActiveTables keeps only tables whose haveOrder flag is set.
     */
    protected boolean showActiveOnly = false;
    /**
     * autoSelect lets showOrderPicker skip the menu when a table has exactly one open order.
     */
    protected boolean hasLoaded, autoSelect;

    protected Runnable refreshTask = () -> {
        onRefreshData();
    };

    /**
     * Posted 5 seconds after a failed bill request; it re-fetches only while the bill area is
     * still selected, so a retry that fires after the user has moved to a table area does nothing.
     */
    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (currentArea != null && currentArea.getAreaId().equals("TYPE_BILL"))
                //request order online again
                loadOrders("");
        }
    };

    /**
     * Run directly, not posted, from onTableBroadcast to re-fetch the current area's sales and
     * tables.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            if (currentArea != null) {
                loadTablesForArea(currentArea.getAreaId());
            }
        }
    };

    /**
     * Switches the screen between table mode and bill mode for currentArea; it does nothing until
     * loadAreas has chosen an area.
     */
    protected void refreshAreaView() {
        if (currentArea == null)
            return;
        if (currentArea != null) {
            if (currentArea.getAreaId() != "TYPE_BILL") {
                // loadTablesForArea returns early for the "TYPE_BILL" id, so no table request is
                // ever sent for the bill area.
                loadTablesForArea(currentArea.getAreaId());
                allTableLabel.setVisibility(View.GONE);
                toggleSwitch.setVisibility(View.VISIBLE);
            } else {
                toggleSwitch.setChecked(false);
                toggleSwitch.setVisibility(View.GONE);
                allTableLabel.setVisibility(View.VISIBLE);
                allTableLabel.setText(App.getInstance().getResourceText(R.string.all_table));
                onBillModeShown();
            }
        }
    }

    /**
     * Empty hook, called at the end of the bill branch of refreshAreaView for subclasses to
     * override.
     */
    protected void onBillModeShown() {

    }

    /**
     * Registers through LocalBroadcastManager, so only intents sent in-process through that
     * manager arrive; called from onCreate and undone by unregisterAreaReceiver in onDestroy.
     */
    protected void registerAreaReceiver() {
        areaReceiver = new AreaBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.TABLE_ACTION);
        intentFilter.addAction("PDA_BROAD_TABLE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(areaReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending runnables would otherwise fire after destruction and touch views and network
        // callbacks of a dead fragment.
        handler.removeCallbacks(refreshTask);
        handler.removeCallbacks(timeoutTask);
        handler.removeCallbacks(retryTask);
        unregisterAreaReceiver();
    }

    /**
     * A null list is treated as a failed request: the bill list is emptied and the error text is
     * shown; any non-null list, even an empty one, clears the error.
     */
    protected void onOrdersUpdated(ArrayList<SaleOrder> orderInfos, String areaId) {
        boolean isError = true;
        if (orderInfos != null) {
            filterOrders(orderInfos, areaId);
            isError = false;
        } else {
            orders.clear();
            listAdapter.refresh();
        }
        setErrorState(isError);
    }

    /**
     * Example: active areas A1, A2, A3 with session tables {A1:[...], A3:[]} give [bill, A1, A3];
     * with an empty session map all active areas follow the bill entry.
     */
    protected void loadAreas() {
        areas.clear();
        ArrayList<AreaInfo> areaList = areaStore.getActiveAreas();
        //add bill
        AreaInfo info = new AreaInfo();
        info.setId("TYPE_BILL");
        info.setAreaId("TYPE_BILL");
        info.setAreaName(App.getInstance().getResourceText(R.string.bill));
        areas.add(info); //add để vào bill
        Session config = App.getInstance().getConfigManager();
        if (config.getTables().size() > 0) {
            Map<String, ArrayList> configMap = config.getTables();
            if (configMap.size() != 0)
                for (AreaInfo area : areaList) {
                    // An area is kept when it has any key in the map, even an empty list, because
                    // isTableAllowed treats an empty list as allowing every table.
                    if (configMap.get(area.getAreaId()) != null)
                        areas.add(area);
                }
        } else areas.addAll(areaList);
        tableAdapter.refresh();
        // areas always holds at least the bill entry here, so on the first load the bill area
        // becomes current; an already chosen area is kept across reloads.
        if (areas.size() > 0) {
            if(currentArea == null)
            currentArea = (AreaInfo) areas.get(0);
        }
        if (currentArea != null) {
            tableAdapter.selected = currentArea;
        }
    }

    protected void onTableTapped(DiningTable table) {
        fetchTableDetail(table);
    }

    /**
     * KEY_DATA is only logged; the broadcast triggers a refresh of the whole bill list (empty area
     * id) and of the current area's tables.
     */
    protected void onTableBroadcast(Intent intent) {
        DmMessageLocalService messageLocalService = (DmMessageLocalService) intent
                .getSerializableExtra("KEY_DATA");
        DebugLog.logDebug(tag, "Broad table " + messageLocalService);
        loadOrders("");
        reloadTask.run();
    }

    protected void onOtherBroadcast(Context context, Intent intent) {
        loadAreas();
        refreshAreaView();
    }

    /**
     * Both the tap and long-tap handlers fetch the table's open orders; subclasses can override
     * either.
     */
    protected void onTableLongTapped(DiningTable table) {
        fetchTableDetail(table);
    }

    /**
     * Builds one menu item with id 1 per open order, tagged with that order, followed by a final
     * "add" item with id 0. Example: orders 12 and 15 give three items, and position 2 is the add
     * entry.
     */
    protected void showOrderPicker(ArrayList<SaleOrder> list, DiningTable table) {
        if (list.size() == 1 && autoSelect) {
            SaleOrder order = list.get(0);
            submitOrder(order, table);
            return;
        }

        ContextMenuDialogFragment menuDialogFragment = new ContextMenuDialogFragment();

        ArrayList<MenuItem2> items = new ArrayList<>();
        for (SaleOrder info : list) {
            MenuItem2 item = new MenuItem2();
            // Title shows the order's transaction number and its total formatted as currency.
            item.setTitle("HĐ." + info.getTranNo() + " -  " + MoneyFormat.formatCurrency(info.getTotalAmount()));
            item.setId(1);
            item.setTag(info);
            items.add(item);
        }
        MenuItem2 item = new MenuItem2();
        item.setTitle(getString(R.string.add));
        item.setId(0);
        items.add(item);

        menuDialogFragment.getItems().clear();
        menuDialogFragment.getItems().addAll(items);
        menuDialogFragment.setTitleText(table.getTableName());
        // The listener receives the tapped position and the item's id; positions line up with
        // items because the dialog was filled from that same list in the same order.
        menuDialogFragment.setListener((position, item1) -> {
            onOrderChoice(table, items, position, item1);
        });

        menuDialogFragment.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Id 0 starts a new order on the table; id 1 takes the SaleOrder stored as the tag of the item
     * at that position and locks it.
     */
    private void onOrderChoice(DiningTable table, ArrayList items, int position, int id) {
        switch (id) {
            case 0:
                openTable(table);
                break;
            case 1:
                SaleOrder info = (SaleOrder) ((MenuItem2) items.get(position)).getTag();
                submitOrder(info, table);
                break;
        }
    }

    /**
     * Tables bound to a sale source go through the partner path, which may ask for a partner
     * transaction number first.
     */
    protected void openTable(DiningTable table) {
        SaleOrder order = createOrderForTable(table);
        if (!TextUtils.isEmpty(table.getSourceId()))
            openOrderWithPin(order, table);
        else openOrder(order, null, table);
    }

    /**
     * mergeTableId is a comma-separated list such as "T1, T2"; each trimmed id found in tableMap
     * gets this order's tranId as its group, and ids of tables outside the current area are
     * skipped.
     */
    private void unlockTableOrders(SaleOrder order) {
        if (order.hasMergeTableId()) {
            String[] ids = order.getMergeTableId().split(",");
            for (String id : ids) {
                DiningTable table = (DiningTable) tableMap.get(id.trim());
                if (table != null)
                    table.setTranIdGroup(order.getTranId());
            }
        }
    }

    /**
     * Each order adds its tranId, and saleOnBoard is the count, so two open orders give 2.
     * The total is the sum of the open orders; item-not-done and last order are those of the last
     * order applied. Print is true only when the print check count is above 0.
     */
    private void applyOrderToTable(SaleOrder order) {
        unlockTableOrders(order);
        // Orders whose table is not loaded in the current area are ignored.
        DiningTable table = (DiningTable) tableMap.get(order.getTableId());
        if (table != null) {
            //mỗi bàn có danh sách các order chưa hoàn thành
            table.getTranIds().add(order.getTranId());
            table.setSaleOnBoard(table.getTranIds().size());
            table.setHaveOrder(true);
            table.setItemNotDone(order.getItemNotDone());
            table.setTotalAmount(table.getTotalAmount() + order.getTotalAmount());
            table.setLastOrder(order.getLastOrder());
            SaleInfo extra = order.getExtraData();
            // printTemp is only written when the print flag is set; otherwise it keeps its earlier
            // value.
            if (extra != null && extra.getNumberPrintCheckList() > 0) {
                table.setPrint(true);
                table.setPrintTemp(extra.getPrintPriceTemp());
            } else table.setPrint(false);
        }

    }

    /**
     * An empty list opens a new order and a non-empty one shows the picker; null data only shows a
     * toast whose text ends in "null".
     */
    protected void handleOrderListResponse(RestAllDmSaleDetailListResponse response, DiningTable table) {
        if (response.getData() != null) {
            try {
                ArrayList<SaleOrder> list = response.getData();
                if (list.size() == 0)
                    openTable(table);
                else showOrderPicker(list, table);
            } catch (Exception e) {
                DebugLog.logDebug(tag, "Error " + e.getMessage());
                e.printStackTrace();
            }
        } else ToastUtils.showTextToast(App.getInstance(), "Error: " + response.getData());
    }

    /**
     * Asks the server for the open sales of one table, identified by area and table id, and hands
     * the reply to onOrderListReceived; a failure only shows the error message.
     */
    private void fetchTableDetail(DiningTable table) {
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest apiRequest = new ApiRequest();
        DeviceInfo device = App.getInstance().getDevice();
        apiRequest.execute(api.getSalesList(device.getCompanyUid(),
                device.getBrandUid(), device.getStoreUid(), table.getAreaId(),
                table.getTableId()), response -> {
            onOrderListReceived(table, (RestAllDmSaleDetailListResponse) response);
        }, error -> {
            logFetchError(error);
        });
    }

    private static void logFetchError(ApiException error) {
        ToastUtils.showMessageToast(error.getErrorMessage());
    }

    /**
     * Creates a new order for the specified dining table with default settings.
     */
    public static SaleOrder createOrderForTable(DiningTable diningTable) {
        SaleOrder order = SaleOrder.create();
        order.setTableId(diningTable.getTableId());
        order.setAreaId(diningTable.getAreaId());
        // Sale type "OTS" is fixed, and the sale source comes from the table and may be empty.
        order.setSaleType("OTS");
        order.setSourceDeli(diningTable.getSourceId());
        return order;
    }

    private void onOrderListReceived(DiningTable table, RestAllDmSaleDetailListResponse response) {
        dismissProgress();
        handleOrderListResponse(response, table);
    }

    /**
     * Runs inside the success callback of loadTablesForArea, so the table list is only replaced
     * once fresh sales have arrived; applyOrders then writes onto these same objects through
     * tableMap.
     */
    private void loadTables(String areaId) {
        TableDao store = TableDao.getInstance(App.getInstance());
        ArrayList list = store.queryByArea(areaId);
        tables.clear();
        tableMap.clear();
        tables.addAll(list);
        for (Object table : tables)
            tableMap.put(((DiningTable) table).getTableId(), (DiningTable) table);
    }

    /**
     * The DiningTable built here carries only the order's table and area ids, which is all that
     * submitOrder and the methods it leads to read from a table.
     */
    protected void openFromOrder(SaleOrder order) {
        DiningTable fakeTable = new DiningTable();
        fakeTable.setTableId(order.getTableId());
        fakeTable.setAreaId(order.getAreaId());
        submitOrder(order, fakeTable);
    }

    private void reloadCurrentArea() {
        loadTablesForArea(currentArea.getAreaId());
    }

    /**
     * The tables have already been replaced before this runs, so a null list leaves them without
     * order data and shows the error.
     */
    private void onOrdersLoaded(ArrayList<SaleOrder> orderInfos) {
        boolean isError = true;
        if (orderInfos != null) {
            applyOrders(orderInfos);
            isError = false;
        }
        setErrorState(isError);

    }

    /**
     * Asks the server to lock the chosen order for this device, sending area, table, tranId and
     * the fixed source.
     */
    private void submitOrder(SaleOrder order, DiningTable table) {
        if (requesting) {
            return;
        }
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest apiRequest = new ApiRequest();
        OrderInfo ratSaleIds = new OrderInfo();
        ratSaleIds.setAreaId(table.getAreaId());
        ratSaleIds.setTableId(table.getTableId());
        ratSaleIds.setTranId(order.getTranId());
        ratSaleIds.setSource(OrderInfo.SOURCE);
        requesting = true;
        apiRequest.execute(api.lockOrdersList(ratSaleIds), response -> {
            onCheckoutResponse(table, (RestDmItemWithFlagResponse) response);
        }, error -> {
            onCheckoutError(error);
        });
    }

    /**
     * A successful lock opens the returned sale; a refused lock shows who holds the order; null
     * data shows a toast.
     */
    private void onCheckoutResponse(DiningTable table, RestDmItemWithFlagResponse data) {
        requesting = false;
        if (data.getData() != null) {
            SaleResult saleResult = data.getData();
            if (saleResult.isSuccess())
                openOrder(saleResult.getSale(), saleResult, table);
            else
                showTableMessage(data.getData(), table);
        } else ToastUtils.showToast(R.string.data_empty);
    }

    /**
     * Replaces "#name" in the message resource with the display name of the order that blocks the
     * lock; OK cancels that order through cancelOrder.
     */
    private void showTableMessage(SaleResult result, DiningTable table) {
        String resource = App.getInstance().getResourceText(R.string.message_table);
        String replaced = resource.replace("#name", result.getOrder()
                .getDisplayName());
        String message = replaced;
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getMessageText() {
                return message;
            }

            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public void onOk() {
                cancelOrder(result.getOrder(), table);
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };
        dialog.show();
    }

    /**
     * Sends only the source and the order id; on success onCheckoutResult opens the returned sale.
     * The requesting guard is not used on this path.
     */
    protected void cancelOrder(OrderInfo info, DiningTable table) {
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest apiRequest = new ApiRequest();
        OrderInfo cancel = new OrderInfo();
        cancel.setSource(OrderInfo.SOURCE);
        cancel.setId(info.getId());
        apiRequest.execute(api.replaceOrdersList(cancel), response -> {
            onCheckoutResult(table, (RestDmItemWithFlagResponse) response);
        }, error -> {
            logPayError(error);
        });
    }

    private void onCheckoutResult(DiningTable table, RestDmItemWithFlagResponse data) {
        dismissProgress();
        SaleResult result = data.getData();
        if (result != null && result.isSuccess())
            openOrder(result.getSale(), result, table);
        else ToastUtils.showToast(R.string.error);
    }

    private static void logPayError(ApiException apiException) {
        ToastUtils.showMessageToast(apiException.getErrorMessage());
    }

    private void onCheckoutError(ApiException error) {
        requesting = false;
        ToastUtils.showMessageToast(error.getErrorMessage());
    }

    /**
     * Removing before posting keeps at most one retry pending, however many failures arrive.
     */
    private void onSyncError(String areaId, ApiException error) {
        // retry the bill list after a short delay
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, 5000);
        onOrdersUpdated(null, areaId);
        DebugLog.logDebug(tag, "Err " + error.getMessage());
    }

    private void onLoadError(ApiException error) {
        setErrorState(true);
        ToastUtils.showMessageToast("API: " + error.getErrorMessage());
    }

    /**
     * Requests every open sale of the area (empty table id); on success the local tables are
     * reloaded and the sales are applied onto them.
     */
    protected void loadTablesForArea(String areaId) {
        if ("TYPE_BILL".equals(areaId))
            return;
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        DeviceInfo device = App.getInstance().getDevice();
        ApiRequest apiRequest = new ApiRequest();
        showLoading();
        apiRequest.execute(api.getSalesList(
                device.getCompanyUid(), device.getBrandUid(), device.getStoreUid(), areaId, ""), response -> {
            loadTables(areaId);
            onOrdersLoaded(((RestAllDmSaleDetailListResponse) response).getData());
        }, error -> onLoadError(error));
    }

    /**
     * Always requests sales for all areas and tables; areaId is only used to filter locally in
     * filterOrders.
     */
    protected void loadOrders(String areaId) {
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        DeviceInfo device = App.getInstance().getDevice();
        new ApiRequest().execute(api.getSalesByTable(
                device.getCompanyUid(), device.getBrandUid(), device.getStoreUid(), "", ""), new ApiRequest.ResponseCallback() {
            @Override
            public void onResponse(Object response) {
                handleResponse((RestAllDmSaleDetailListResponse) response);
            }

            public void handleResponse(RestAllDmSaleDetailListResponse response) {
                onOrdersUpdated(response.getData(), areaId);
            }
        }, error -> {
            onSyncError(areaId, error);
        });
        // Each call re-arms one 180000 ms reload of the current area's tables, so repeated calls
        // push it further back.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 3 * 60000);
    }

    protected void onRefreshData() {

    }

    /**
     * Both branches hide the progress bar; only the error branch shows the network error text.
     */
    public void setErrorState(boolean isError) {
        if (isError) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.error_network);
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing without a current area; otherwise applies each order onto its table, then
     * applies the active-only filter.
     */
    protected void applyOrders(ArrayList<SaleOrder> list) {
        if (currentArea == null)
            return;
        Map<String, SaleOrder> returnedOrders = new HashMap<>();
        for (SaleOrder order : list) {
            returnedOrders.put(order.getTranId(), order);
            applyOrderToTable(order);
        }
        filterActiveTables();
    }


    /**
     * Rebuilds tables as the same list object; tables dropped by the filter stay out until the
     * next loadTables.
     */
    protected void filterActiveTables() {
        ArrayList<DiningTable> list = new ArrayList<>();
        list.addAll(tables);
        tables.clear();
        if (showActiveOnly) {
            for (DiningTable diningTable : list) {
                if (diningTable.isHaveOrder())
                    tables.add(diningTable);
            }
        } else tables.addAll(list);

    }

    /**
     * Example with session {A1:["T1"]} and areaId "": the A1/T1 order is kept, A1/T2 is dropped,
     * and an A2 order is dropped because A2 has no key. With areaId "A1" the order must also be in
     * A1. Without a session config, only the area filter applies, or none when areaId is empty.
     */
    protected void filterOrders(ArrayList<SaleOrder> list, String areaId) {
        orders.clear();
        Session session = App.getInstance().getConfigManager();
        if (session.getTables().size() > 0) {
            if (!TextUtils.isEmpty(areaId)) {
                for (SaleOrder order : list) {
                    if (isTableAllowed(order.getAreaId(), order.getTableId(), session))
                        if (order.getAreaId().equals(areaId))
                            orders.add(order);
                }
            } else {
                for (SaleOrder order : list) {
                    if (isTableAllowed(order.getAreaId(), order.getTableId(), session))
                        orders.add(order);
                }

            }
        } else {
            if (!TextUtils.isEmpty(areaId)) {
                for (SaleOrder order : list) {
                    if (order.getAreaId().equals(areaId))
                        orders.add(order);
                }
            } else orders.addAll(list);
        }
        // currentArea must be non-null here; the empty view is only toggled in bill mode.
        if (currentArea.getAreaId().equals("TYPE_BILL"))
            emptyView.setVisibility(orders.size() > 0 ? View.GONE : View.VISIBLE);
        listAdapter.refresh();
    }

    /**
     * An area missing from the session map rejects all of its tables; an area with an empty list
     * allows all of them.
     */
    private boolean isTableAllowed(String areaId, String tableId, Session session) {
        ArrayList<String> list = (ArrayList<String>) session.getTables().get(areaId);
        if (list == null)
            return false;
        return containsLabel(list, tableId);
    }

    private boolean containsLabel(ArrayList<String> list, String label) {
        if (list.size() == 0)
            return true;
        return list.indexOf(label) != -1;
    }

    /**
     * Any exception from unregistering is only printed, so the fragment's teardown continues.
     */
    protected void unregisterAreaReceiver() {
        DebugLog.logWarning(tag, "UNRegister broad cast");
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(areaReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * revLocal takes the revision of the locked order, or 0 for a new order; the table's area and
     * table ids replace the order's own before OrderActivity starts.
     */
    protected void openOrder(SaleOrder order, SaleResult result, DiningTable table) {
        order.setRevLocal(result != null ? result.getOrder().getRevision() : 0L);
        order.setAreaId(table.getAreaId());
        order.setTableId(table.getTableId());
        OrderActivity.start(activity, order);
    }

    /**
     * A source with partner config enabled either asks for a partner transaction number in a
     * dialog or goes straight to applyCommission with an empty code; a missing or disabled source
     * opens the order plainly.
     */
    protected void openOrderWithPin(SaleOrder order, DiningTable table) {
        SourceDao saleSourceDao = SourceDao.getInstance(activity);
        SaleSource source = saleSourceDao.getSourceById(table.getSourceId());
        if (source != null && source.isPartnerConfigEnabled()) {
            if (source.getExtraData().requiresTranNo()) {
                PartnerTranNoDialog dialog = new PartnerTranNoDialog(activity) {
                    @Override
                    public void onIconClick() {
                        dismiss();
                    }

                    @Override
                    public void onSubmit(String s) {
                        applyCommission(source, s, order, table);
                        dismiss();
                    }
                };
                dialog.show();
            } else applyCommission(source, "", order, table);
        } else {
            openOrder(order, null, table);
        }
    }

    /**
     * Copies source and partner settings onto the order before opening it; the marketing cost is
     * applied only when the partner's date, weekday and hour checks all pass.
     */
    protected void applyCommission(SaleSource source, String deliveryCode, SaleOrder order, DiningTable table) {
        order.setSourceDeli(source.getSourceId());
        order.setExtraNote(deliveryCode);
        order.markExtraDataPrinted();
        PaymentPartner partner = source.getExtraData();
        order.setExtraDataKind(partner.getNotShowPartnerBill());
        if (partner.isWithinDateRange() && partner.isValidForWeekDay() && partner.isValidForHourOfDay()) {
            // For the amount type the percentage is set to 0 and the cost becomes a fixed amount;
            // for any other type the cost is stored as the percentage.
            if (Promotion.DISCOUNT_TYPE_AMOUNT.equals(partner.getMarketingPartnerCostType())) {
                order.setPartnerMarketing(0.0);
                order.setPartnerMarketingAmount(partner.getMarketingPartnerCost());
            } else order.setPartnerMarketing(partner.getMarketingPartnerCost());
            order.setExtraDataText(partner.getVoucherRunPartner());
        }
        String resource = activity.getString(R.string.ban_hang_theo_kenh);
        // Example: source "X" with a non-empty code and a table shown as "Table 5" gives the
        // resource text with "#name" replaced by "X", then " (" plus order.getPartnerTranNo() plus
        // ")", then ", Table 5".
        String name = resource.replace("#name", source.getSourceName());
        if (!TextUtils.isEmpty(deliveryCode))
            name += " (" + order.getPartnerTranNo() + ")";
        name += ", " + table.getDisplayName();
        order.setTableName(name);
        DebugLog.logDebug(tag, "Commisson " + source.getCommission());
        order.setCommission(source.getCommission());
        // A postpaid source marks the order as needing payment under "POSTPAID_PAYMENT_REQUIRED".
        if (source.isPostpaid())
            order.setSaleBySourcePaymentStatus("POSTPAID_PAYMENT_REQUIRED");
        openOrder(order, null, table);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        areaStore = AreaDataSource.getInstance(activity);
        settingsStore = SaleDao.getInstance(activity);
        tableStore = TableDao.getInstance(activity);
        // The receiver is registered here, so broadcasts can trigger reloads from this point until
        // onDestroy.
        registerAreaReceiver();
        userConfig = App.getInstance().getDevice().getExtraData();
    }
}
