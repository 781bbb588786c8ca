/*
 * Shows a restaurant floor screen. A horizontal strip lists areas, starting with a built-in bill
 * entry whose id is "TYPE_BILL", and below it one grid shows either the tables of the selected
 * area or the open sales (bills). Areas come from the local database and are narrowed by the
 * session's table map, `filterMap`. Tables and bills are fetched from the local server through
 * `PdaOrderApi`. Tapping a table or bill asks the local server to lock its order: a success opens
 * `OrderActivity`, and a conflict offers to take the order over. The shared lists, `selectedArea`,
 * `tableMode`, `autoSelectBill` and `requesting` tie the callbacks together. The lifecycle must
 * run in order: `onCreate` loads the DAOs and the map, `onCreateView` finds the views,
 * `onViewCreated` wires adapters, loads data, starts polling and registers the receiver, and
 * `onDestroyView` stops all of it.
 */
package com.norrevik.fabipda.fragment.posclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.norrevik.fabipda.fragment.dialog.SaleDetailDialog;
import com.norrevik.fabipda.holder.table.BillHolder;
import com.norrevik.fabipda.holder.table.TableHolder;
import com.norrevik.fabipda.model.MenuItem2;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.model.table.UserLocal;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.NetworkUtils;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import adapter.ContextItemAdapter;
import adapter.ContextTableAdapter;
import adapter.SaleAdapter;

import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.pos.model.OrderInfo;
import app.pos.model.SaleResult;
import app.response.DmRevisionTableResponse;
import app.response.RestAllDmSaleDetailListResponse;
import app.response.RestDmItemStoreResponse;
import app.response.RestDmItemWithFlagResponse;
import app.response.RestDmSaleResponse;
import app.session.Session;
import salemodel.PaymentPartner;
import salemodel.SaleSource;
import broadcast.BroadcastActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One `RecyclerView`, `tableList`, is shared by two adapters, and `setupTableList` and
 * `setupBillList` swap it between table mode and bill mode. `tableAdapter` stays null until
 * `setupTableList` first runs.
 */
public class AreaClientFragment extends BaseFragment {
    private View createTableView;
    private View billNotifyView;
    private RecyclerView areaList;
    private RecyclerView tableList;
    protected TextView errorText;
    protected ProgressBar loadingBar;
    /**
     * Holds `AreaInfo` items; the first entry is always the synthetic bill entry once `loadAreas`
     * has run.
     */
    protected ArrayList areas = new ArrayList<>();
    /**
     * `tables` holds `DiningTable` items and `bills` holds `SaleOrder` items. The code refills
     * each list in place (clear, then add) and then notifies the adapter that was built over it.
     */
    protected ArrayList tables = new ArrayList<>();
    protected ArrayList bills = new ArrayList<>();
    /**
     * Starts at 5, drops to 4 in `onCreateView` when `isEnabled()` is true, and is replaced by the
     * settings value each time `setupTableList` runs.
     */
    private int columnCount = 5;
    private AreaDataSource areaDao;
    private TableDao billDao;
    private SaleDao stateDao;
    private ContextTableAdapter areaAdapter;
    private ContextItemAdapter tableAdapter;
    private SaleAdapter billAdapter;
    private TextView billFilterText;
    private SwitchCompat tableFilterSwitch;
    /**
     * The currently highlighted area. When its id is "TYPE_BILL", the grid shows bills instead of
     * tables.
     */
    private AreaInfo selectedArea;
    private AreaBroadcast receiver;
    /**
     * Set true before a lock or replace request and cleared by that request's success and error
     * handlers. `lockTable` returns at once while it is true, so a second tap during a request is
     * ignored.
     */
    private boolean requesting;
    private LocalApiManager localServer;
    private DeviceConfig settings;

    /**
     * Reloads the table states of the selected area. `AreaBroadcast` runs it when a table-state
     * broadcast arrives outside bill mode.
     */
    private Runnable reloadTask = () -> reloadTables();
    private Session appConfig;
    /**
     * Maps an area id to a list of table id strings; an empty list means the whole area.
     * `onCreate` replaces this empty map with the session's table map.
     */
    private Map filterMap = new HashMap<>();

    /**
     * Used on the `PosClientApi` path (`loadCustomerBill`) to open the detail dialog with the
     * response's sale.
     */
    private void showBillFromResponse(RestDmSaleResponse response) {
        showSaleDetail(response.getData());
    }

    /**
     * For each area key, a table is added when the key's list is empty and the table's area equals
     * the key, or when the table's id appears in the key's list. The area is not checked on the id
     * path. Example: with {"A1": [], "A2": ["T5"]} and tables T1 in A1 and T5 in A2, the A1 pass
     * adds T1 and the A2 pass adds T5. Output follows the map's key order, and an id listed under
     * two keys is added once per key.
     */
    private void addTablesByFilter(ArrayList diningTables) {
//        lặp filter table
        for (Object o : filterMap.keySet()) {
            String key = (String) o;
            for (Object d : diningTables) {
                DiningTable table = (DiningTable) d;
                // An empty list selects by area alone, so `continue` skips the id matching below.
                if (((ArrayList) filterMap.get(key)).size() == 0) {
                    if (table.getAreaId().equals(key))
                        tables.add(table);
                    continue;
                }
                for (Object s : ((ArrayList) filterMap.get(key))) {
                    String stateFillter = (String) s;
                    if (((DiningTable) d).getTableId().equals(stateFillter)) {
                        tables.add(d);
                    }
                }
            }
        }
    }

    private boolean tableMode = false;

    private boolean autoSelectBill;

    /**
     * Rebuilds the area strip. The synthetic bill entry comes first, then the active areas from
     * the local database, keeping only those whose id is a key of `filterMap` when the map has
     * entries. Filtered areas appear in key order, not database order.
     */
    private void loadAreas() {
        areas.clear();
        ArrayList listAreaServer = areaDao.getActiveAreas();

        // This synthetic area gets "TYPE_BILL" as both id and code. Other methods compare against
        // that id to switch between bill mode and table mode.
        AreaInfo bill = new AreaInfo();
        bill.setAreaId("TYPE_BILL");
        bill.setAreaCode("TYPE_BILL");
        bill.setAreaName(App.getInstance().getResourceText(R.string.bill));
        areas.add(bill);
        if (filterMap != null && filterMap.size() > 0) {
            for (Object o : filterMap.keySet()) {
                String areaKey = (String) o;

                for (Object a : listAreaServer) {
                    AreaInfo areaSelect = (AreaInfo) a;
                    if (areaKey.equals(areaSelect.getAreaId()))
                        areas.add(areaSelect);
                }
            }
        } else {
            areas.addAll(listAreaServer);
        }
        areaAdapter.notifyDataSetChanged();

        // The bill entry was just added, so the list is never empty here, and the first call
        // always selects the bill entry. Later calls keep whatever the user picked.
        if (areas.size() > 0) {
            if (selectedArea == null) {
                selectedArea = (AreaInfo) areas.get(0);

            }
        }
        // Restores the adapter's highlight after the list was rebuilt.
        if (selectedArea != null) {
            areaAdapter.selected = selectedArea;
        }
    }

    /**
     * Replaces the grid's tables with a server response. When the switch is on (`tableMode`), only
     * active tables are kept. When `filterMap` has entries, one of the two filter helpers applies
     * the map, with or without the active check.
     */
    private void loadTables(ArrayList diningTables) {
        tables.clear();
        if (filterMap != null && filterMap.size() > 0) {
            if (tableMode)
                addActiveTablesByFilter(diningTables);
            else
                addTablesByFilter(diningTables);
        } else {
            if (tableMode) {
                for (Object table : diningTables) {
                    if (((DiningTable) table).isActive())
                        tables.add(table);
                }
            } else {
                tables.addAll(diningTables);

            }
        }

        tableAdapter.notifyDataSetChanged();
        // Asks the grid for a new layout pass once the adapter has been told its data changed.
        tableList.requestLayout();

    }

    /**
     * Fetches the store data from the POS API using the device's store, brand, company and city
     * ids, with the progress dialog shown. Both callbacks dismiss the progress; only success saves
     * the data.
     */
    private void syncStore() {
        PosClientApi api = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
        ApiRequest request = new ApiRequest();
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String organizationUid = deviceInfo.getCompanyUid();
        String cityUid = deviceInfo.getCityUid();
        String storeUid = deviceInfo.getStoreUid();
        showProgress(activity);
        request.execute(api.getStores(storeUid, brandUid, organizationUid, cityUid, 2000),
                (RestDmItemStoreResponse response) -> {
                    onStoreSuccess((RestDmItemStoreResponse) response);
                },
                (ApiException exception) -> {
                    onStoreError(exception);
                }
        );
    }

    /**
     * Does the same as `addTablesByFilter` but also requires `isActive()` on each path, so
     * inactive tables never reach the grid while the switch is on.
     */
    private void addActiveTablesByFilter(ArrayList diningTables) {
        for (Object o : filterMap.keySet()) {
            String key = (String) o;
            for (Object d : diningTables) {
                DiningTable table = (DiningTable) d;
                if (((ArrayList) filterMap.get(key)).size() == 0) {
                    if (table.getAreaId().equals(key) && table.isActive())
                        tables.add(d);
                    continue;
                }
                for (Object s : ((ArrayList) filterMap.get(key))) {
                    String stateFillter = (String) s;
                    if (((DiningTable) d).getTableId().equals(stateFillter) && table.isActive())
                        tables.add(d);
                }
            }
        }
    }

    /**
     * Asks the local server to lock the order `tranId` on this table, sending table, area,
     * transaction and source. Success goes to `onLockResult`, which opens the order or offers a
     * takeover. Failure goes to `onPaymentError`. Both paths clear `requesting`.
     */
    private void lockTable(String tranId, DiningTable table) {
        if (requesting)
            return;

        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();

        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setTableId(table.getTableId());
        orderInfo.setAreaId(table.getAreaId());
        orderInfo.setTranId(tranId);
        orderInfo.setSource(OrderInfo.SOURCE);
        requesting = true;
        showProgress(activity);

        request.execute(api.lockOrders(orderInfo),
                (RestDmItemWithFlagResponse response) -> {
                    onLockResult(table, tranId, (RestDmItemWithFlagResponse) response);
                },
                (ApiException exception) -> {
                    onPaymentError(exception);
                }
        );
    }

    public static AreaClientFragment newInstance() {
        return new AreaClientFragment();
    }

    /**
     * Works only once the app's data store holds data; otherwise the user is offered a store sync.
     * A table with exactly one transaction is locked directly. Zero or several go through
     * `loadTableSales`, where zero opens a new order and several show a picker.
     */
    private void onTableClick(DiningTable table) {
        if (App.getInstance().getDataStore().hasData()) {
            if (table.getTranIds().size() == 1)
                lockTable((String) table.getTranIds().get(0), table);
            else loadTableSales(table);
        } else {
            showStoreWarning();
        }
    }

    /**
     * Always lists the table's sales. The listener clears `autoSelectBill` first, so even a single
     * sale shows the picker.
     */
    private void onTableLongClick(DiningTable table) {
        loadTableSales(table);
    }

    /**
     * The create-table hint shows only when both lists are empty.
     */
    private void updateEmptyView() {
        createTableView.setVisibility(areas.size() == 0 && tables.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads the allowed table ids for `areaId` from the session. An area missing from the map
     * rejects every table. An empty list accepts all of them. Otherwise the id must be in the
     * list. Example: {"A1": ["T2"]} allows T2 in A1, rejects T3 in A1, and rejects any table in
     * A2. The local `tables` hides the field of the same name.
     */
    private boolean isTableAllowed(String areaId, String tableId, Session appConfig) {
        ArrayList tables = (ArrayList) appConfig.getTables().get(areaId);
        return tables != null && containsOrAllowed(tables, tableId);
    }

    // An empty list allows every table of the area
    private boolean containsOrAllowed(ArrayList tables, String tableId) {
        return tables.size() == 0 || tables.indexOf(tableId) != -1;
    }

    private Runnable pollTask = () -> pollReload();

    /**
     * Redraws whatever both adapters hold, without fetching anything, and reposts `pollTask`.
     * `pollTask` calls back here, so this repeats every 60 seconds until `onDestroyView` clears
     * the handler. Removing the callback first keeps only one pending post.
     */
    private void scheduleReload() {

        if (billAdapter != null)
            billAdapter.notifyDataSetChanged();

        if (tableAdapter != null)
            tableAdapter.notifyDataSetChanged();
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 60000L);
    }

    /**
     * Maps a popup title back to an area. The "all tables" text loads bills for every area (empty
     * id). Any other title loads bills for each active area whose name equals it, so two areas
     * sharing a name trigger two loads.
     */
    private void filterByArea(String areaName) {

        ArrayList listAreaServer = areaDao.getActiveAreas();
        if (App.getInstance().getResourceText(R.string.all_table).equals(areaName)) {
            loadAreaTables("");
        } else {
            for (Object s : listAreaServer) {
                AreaInfo areaInfo = (AreaInfo) s;
                if (areaName.equals(areaInfo.getAreaName())) {
                    loadAreaTables(areaInfo.getAreaId());
                }
            }
        }
    }

    /**
     * Offers only an OK button. OK starts `syncStore` and closes the dialog; the sync result
     * arrives later as a toast.
     */
    private void showStoreWarning() {
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.mess_warning_store_information);
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                syncStore();
                dismiss();
            }
        };
        dialog.hideCancelButton();
        dialog.setOkText(R.string.btn_xacnhan);
        dialog.show();
    }

    /**
     * Lists the sales open on one table from the local server. `onTableSalesLoaded` decides
     * between a new order and the picker, and errors show a connection error plus the server
     * message.
     */
    private void loadTableSales(DiningTable table) {
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();
        showProgress(activity);

        request.execute(api.getSales(table.getTableId()),
                (RestAllDmSaleDetailListResponse response) -> {
                    onTableSalesLoaded(table, (RestAllDmSaleDetailListResponse) response);
                },
                (ApiException exception) -> {
                    onBillError(exception);
                }
        );
    }

    /**
     * The popup anchors at the bill filter text. Its first item is the "all tables" text, followed
     * by each active area's name. Selection returns only the title, which `filterByArea` matches
     * by name.
     */
    private void showAreaMenu() {
        PopupMenu menu = new PopupMenu(activity, billFilterText, Gravity.TOP);
        ArrayList listAreaServer = areaDao.getActiveAreas();

        menu.getMenu().add(App.getInstance().getResourceText(R.string.all_table));
        for (Object s : listAreaServer) {
            AreaInfo areaInfo = (AreaInfo) s;
            menu.getMenu().add(areaInfo.getAreaName());
        }

        menu.setOnMenuItemClickListener(item -> onAreaMenuItem(item));

        menu.show();
    }

    /**
     * Fetches every sale from the local server (empty table id) and passes `areaId` on to
     * `filterBills`. An empty `areaId` keeps all areas. On failure, `billRefreshTask` retries
     * after 5 seconds.
     */
    private void loadAreaTables(String areaId) {
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();
        showLoadingState();

        request.execute(api.getSales(""),
                (RestAllDmSaleDetailListResponse response) -> {
                    onTablesLoaded(areaId, (RestAllDmSaleDetailListResponse) response);
                },
                (ApiException exception) -> {
                    onBillsLoadError(exception);
                }
        );
    }

    /**
     * Builds a fresh sale for a table, carrying table, area, the fixed type "OTS", and the table's
     * source id as the delivery source. The revision is set later by `openOrderScreen`.
     */
    private SaleOrder buildTableSale(DiningTable table) {
        SaleOrder sale = new SaleOrder();
        sale.setTableId(table.getTableId());
        sale.setAreaId(table.getAreaId());
        sale.setSaleType("OTS");
        sale.setSourceDeli(table.getSourceId());
        return sale;
    }

    /**
     * Loads the tables of a real area. The bill entry has no tables, so its id returns early. This
     * also absorbs the switch listener firing while bill mode is being set up.
     */
    private void loadTableStates(String areaId) {
        if ("TYPE_BILL".equals(areaId)) {
            return;
        }
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();
        showLoadingState();

        request.execute(api.getTables(areaId),
                (DmRevisionTableResponse response) -> {
                    onAreaTablesLoaded((DmRevisionTableResponse) response);
                },
                (ApiException exception) -> {
                    onTableLoadError(exception);
                }
        );
    }

    /**
     * Shown when the lock fails because the order is held elsewhere. The "#name" placeholder in
     * the message is replaced with the holder's device label, and OK asks the server to take the
     * order over.
     */
    private void confirmReplaceTable(UserLocal user, String tranId, DiningTable table) {
        String msg = App.getInstance().getResourceText(R.string.message_table).replace("#name", user.getDeviceLabel());
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public String getMessageText() {
                return msg;
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                replaceTableOrder(tranId, table);
                dismiss();
            }
        };
        dialog.show();
    }

    /**
     * Builds a minimal table from the sale's area and table ids, so bill-list actions can reuse
     * `lockTable` and `openOrderScreen`. It has no name or source id.
     */
    private void lockTableForSale(SaleOrder sale) {
        DiningTable table = new DiningTable();
        table.setAreaId(sale.getAreaId());
        table.setTableId(sale.getTableId());
        lockTable(sale.getTranId(), table);
    }

    /**
     * Any exception from unregistering is caught and printed, so teardown continues to
     * `clearPending` on the local server API.
     */
    private void unregisterReceiver() {
        DebugLog.logWarning(tag, "UNRegister broad cast");
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        localServer.clearPending();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        createTableView = view.findViewById(R.id.image_create_table);
        billNotifyView = view.findViewById(R.id.image_notifi_bill);
        areaList = (RecyclerView) view.findViewById(R.id.list_area);
        tableList = (RecyclerView) view.findViewById(R.id.list_table);
        if (App.getInstance().isEnabled()) {
            columnCount = 4;
        }
        areaList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // This grid manager is temporary; `setupTableList` and `setupBillList` each install their
        // own when they attach an adapter.
        tableList.setLayoutManager(new GridLayoutManager(activity, columnCount));

        errorText = (TextView) view.findViewById(R.id.error);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading);
        billFilterText = (TextView) view.findViewById(R.id.fillter_bill);
        tableFilterSwitch = (SwitchCompat) view.findViewById(R.id.fillter_table);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver();
    }

    /**
     * Handles data-changed broadcasts with a full rebuild: table adapter, area strip, then the
     * current area's data. `setupTableList` always attaches the table adapter, so for the bill
     * entry `initTableData` must run afterwards to put the bill adapter back.
     */
    protected void onBroadcastReceived(Context context, Intent intent) {
        setupTableList();
        loadAreas();
        initTableData();
    }

    /**
     * Builds the two retry tasks used by the load-error handlers. The bill task reloads only while
     * the bill entry is still selected, so a late retry cannot replace a table grid the user has
     * moved to.
     */
    public AreaClientFragment() {
        tableRefreshTask = new Runnable() {
            @Override
            public void run() {
                if (selectedArea != null)
                    loadTableStates(selectedArea.getAreaId());
            }
        };
        billRefreshTask = new Runnable() {
            @Override
            public void run() {
                if (selectedArea != null && selectedArea.getAreaId().equals("TYPE_BILL")) {
                    loadAreaTables("");
                }
            }
        };
    }

    /**
     * A table-state broadcast refreshes only the current view: bills in bill mode, table states
     * otherwise. Any other registered action runs the full rebuild in `onBroadcastReceived`.
     */
    public class AreaBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROAD_TABLESTATE".equals(intent.getAction())) {
                if ("TYPE_BILL".equals(selectedArea.getAreaId()))
                    loadAreaTables("");
                else
                    reloadTask.run();
            } else
                onBroadcastReceived(context, intent);

        }
    }

    /**
     * Exactly one sale opened by a plain tap is locked straight away. Otherwise a menu lists each
     * sale with id 1 and the sale as its tag, followed by an "add" item with id 0. Example: two
     * sales give [bill A, bill B, add]. The choice is handled by `onSaleChoice`.
     */
    protected void showSalePicker(ArrayList sales, DiningTable table) {
        if (sales.size() == 1 && autoSelectBill) {
            lockTable(((SaleOrder) sales.get(0)).getTranId(), table);
        } else {
            ContextMenuDialogFragment dialog = new ContextMenuDialogFragment();
            ArrayList menuItems = new ArrayList();

            for (Object s : sales) {
                SaleOrder sale = (SaleOrder) s;
                MenuItem2 item = new MenuItem2();
                String tranLabel = "";
                // The label uses the transaction number when one is set, and otherwise the tail of
                // the transaction id.
                if (TextUtils.isEmpty(sale.getTranNo()))
                    tranLabel = App.getInstance().getResourceText(R.string.context_bill) + sale.getTranIdTail();
                else tranLabel = App.getInstance().getResourceText(R.string.context_bill) + sale.getTranNo();

                item.setTitle(tranLabel + " -  " + MoneyFormat.formatCurrency(sale.getTotalAmount()));
                item.setId(1);
                item.setTag(sale);
                menuItems.add(item);
            }

            // The "add" item has no tag; choosing it opens a new order on the table.
            MenuItem2 menuItem2 = new MenuItem2();
            menuItem2.setTitle(getString(R.string.add));
            menuItem2.setId(0);
            menuItems.add(menuItem2);


            dialog.getItems().clear();
            dialog.getItems().addAll(menuItems);
            dialog.setTitleText(table.getTableName());
            dialog.setListener((which, position) -> onSaleChoice(table, menuItems, which, position));
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }

    /**
     * A table with a source id is routed through the partner-source check before the order screen
     * opens. A table without one opens its new order directly.
     */
    protected void openTableOrder(DiningTable table) {
        SaleOrder order = buildTableSale(table);
        if (!TextUtils.isEmpty(table.getSourceId())) {
            checkPartnerSource(order, table);
        } else {
            openOrderScreen(order, null, table);
        }
    }

    /**
     * Rebuilds `bills` from a sales response. When the session has an allowed-table map, each sale
     * must pass `isTableAllowed`. A non-empty `areaId` then keeps only that area. Example: map
     * {"A1": []}, sales in A1 and A2, `areaId` "" keeps only the A1 sale. The bill notice shows
     * when nothing remains.
     */
    protected void filterBills(ArrayList sales, String areaId) {
        bills.clear();
        Session appConfig = App.getInstance().getConfigManager();
        if (appConfig.getTables().size() > 0) {
            if (!TextUtils.isEmpty(areaId)) {

                for (Object s : sales) {
                    SaleOrder bill = (SaleOrder) s;
                    if (isTableAllowed(bill.getAreaId(), bill.getTableId(), appConfig)) {
                        if (bill.getAreaId().equals(areaId)) {
                            bills.add(bill);
                        }
                    }
                }
            } else {
                for (Object s : sales) {
                    SaleOrder bill = (SaleOrder) s;
                    if (isTableAllowed(bill.getAreaId(), bill.getTableId(), appConfig)) {
                        bills.add(bill);
                    }
                }
            }
        } else {
            if (!TextUtils.isEmpty(areaId)) {
                for (Object s : sales) {
                    SaleOrder bill = (SaleOrder) s;
                    if (bill.getAreaId().equals(areaId)) {
                        bills.add(bill);
                    }
                }
            } else {
                bills.addAll(sales);

            }

        }

        billNotifyView.setVisibility(bills.size() > 0 ? View.GONE : View.VISIBLE);
        billAdapter.notifyDataSetChanged();
    }

    /**
     * With no source found, or partner config off, a plain order opens. When the partner needs a
     * transaction number, a dialog collects it and submitting applies the source. Closing the
     * dialog by its icon opens nothing. Otherwise the source is applied with an empty label.
     */
    protected void checkPartnerSource(final SaleOrder order, final DiningTable table) {
        final SaleSource source = SourceDao.getInstance(activity).getSourceById(table.getSourceId());

        if (source == null || !source.isPartnerConfigEnabled()) {
            openOrderScreen(order, null, table);
            return;
        }


        if (source.getExtraData().requiresTranNo()) {
            PartnerTranNoDialog dialog = new PartnerTranNoDialog(activity) {
                @Override
                public void onIconClick() {
                    dismiss();
                }

                @Override
                public void onSubmit(String extraData) {
                    applySaleSource(source, extraData, order, table);
                    dismiss();
                }
            };
            dialog.show();
        } else {
            applySaleSource(source, "", order, table);
        }
    }

    /**
     * Two actions for a bill: view (id 0) and go to the table (id 1). Default items are skipped,
     * and `onBillMenuChoice` handles the choice.
     */
    protected void showBillChoice(SaleOrder sale) {
        ContextMenuDialogFragment dialog = new ContextMenuDialogFragment();
        ArrayList billActions = new ArrayList();

        MenuItem2 viewItem = new MenuItem2();
        viewItem.setTitle(App.getInstance().getResourceText(R.string.view_bill));
        viewItem.setId(0);
        billActions.add(viewItem);

        MenuItem2 tableItem = new MenuItem2();
        tableItem.setTitle(App.getInstance().getResourceText(R.string.go_table));
        tableItem.setId(1);
        billActions.add(tableItem);

        dialog.setSkipDefaultItems(true);
        dialog.getItems().clear();
        dialog.getItems().addAll(billActions);
        dialog.setTitleText(sale.getTableName());
        dialog.setListener((which, position) -> onBillMenuChoice(sale, which, position));
        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Copies partner settings onto the sale. Marketing cost is applied only when the date, weekday
     * and hour checks all pass. An amount-type cost fills the amount field and zeroes
     * `setPartnerMarketing`; any other type goes to `setPartnerMarketing`.
     */
    protected void applySaleSource(SaleSource source, String label, SaleOrder saleOrder, DiningTable table) {
        saleOrder.setSourceDeli(source.getSourceId());
        saleOrder.setExtraNote(label);
        saleOrder.markExtraDataPrinted();
        PaymentPartner extraData = source.getExtraData();
        saleOrder.setExtraDataKind(extraData.getNotShowPartnerBill());
        if (extraData.isWithinDateRange()
                && extraData.isValidForWeekDay()
                && extraData.isValidForHourOfDay()) {

            if (Promotion.DISCOUNT_TYPE_AMOUNT.equals(extraData.getMarketingPartnerCostType())) {
                saleOrder.setPartnerMarketing(0.0);
                saleOrder.setPartnerMarketingAmount(extraData.getMarketingPartnerCost());
            } else
                saleOrder.setPartnerMarketing(extraData.getMarketingPartnerCost());
            saleOrder.setExtraDataText(extraData.getVoucherRunPartner());
        }

        // The name is the template with "#name" replaced by the source name. When a label was
        // entered, the partner transaction number is appended in parentheses, followed by ", " and
        // the table's display name.
        String tableName = activity.getString(R.string.ban_hang_theo_kenh).replace("#name", source.getSourceName());
        if (!TextUtils.isEmpty(label))
            tableName = tableName + " (" + saleOrder.getPartnerTranNo() + ")";
        tableName = tableName + ", " + table.getDisplayName();
        saleOrder.setTableName(tableName);
        DebugLog.logDebug(tag, "Commisson " + source.getCommission());
        saleOrder.setCommission(source.getCommission());
        if (source.isPostpaid())
            saleOrder.setSaleBySourcePaymentStatus("POSTPAID_PAYMENT_REQUIRED");

        openOrderScreen(saleOrder, null, table);
    }

    /**
     * The revision comes from the lock result's order info, or is 0 for a new order. Table and
     * area are always overwritten from the `table` argument before `OrderActivity` starts.
     */
    private void openOrderScreen(SaleOrder sale, OrderInfo data, DiningTable table) {
        long rev = 0;
        if (data != null)
            rev = data.getRevision();
        sale.setRevLocal(rev);
        sale.setTableId(table.getTableId());
        sale.setAreaId(table.getAreaId());
        OrderActivity.start(activity, sale);
    }

    /**
     * Asks the local server to hand the order `tranId` to this device. Unlike `lockTable`, it sets
     * `requesting` without checking it. The success handler opens the order only when the server
     * reports success.
     */
    protected void replaceTableOrder(String tranId, DiningTable table) {
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();

        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setTranId(tranId);
        orderInfo.setSource(OrderInfo.SOURCE);
        requesting = true;
        showProgress(activity);

        request.execute(api.replaceOrders(orderInfo),
                (RestDmItemWithFlagResponse response) -> {
                    onLockedSaleLoaded(table, (RestDmItemWithFlagResponse) response);
                },
                (ApiException exception) -> {
                    onCustomerBillError(exception);
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        stateDao.deleteAllSales();
        initTableData();
        updateEmptyView();
    }

    /**
     * Area taps go to `onAreaSelected`, which switches the grid mode.
     */
    private void setupAreaList() {
        areaAdapter = new ContextTableAdapter(activity, areas, (item) -> {
            onAreaSelected((AreaInfo) item);
        });
        areaList.setAdapter(areaAdapter);
        areaAdapter.notifyDataSetChanged();
    }

    /**
     * Attaches the bill adapter to the shared grid with 2 columns on phone UI and 4 otherwise. A
     * tap locks the bill's table with `autoSelectBill` set; a long tap opens the bill menu.
     */
    private void setupBillList() {
        int columns = 4;
        if (settings.isEnableUiPhone()) {
            columns = 2;
        }
        tableList.setLayoutManager(new GridLayoutManager(activity, columns));
        billAdapter = new SaleAdapter(activity, bills, new BillHolder.BillListener() {
            @Override
            public void onBillClick(SaleOrder sale) {
                autoSelectBill = true;
                lockTableForSale(sale);
            }

            @Override
            public void onBillLongClick(SaleOrder sale) {
                showBillChoice(sale);
            }
        });
        tableList.setAdapter(billAdapter);
        billAdapter.notifyDataSetChanged();
    }

    /**
     * A column setting of 0 means unset and falls back to 3 on phone UI or 5 otherwise. Each
     * listener sets `autoSelectBill` before delegating: true for a tap, false for a long tap.
     */
    private void setupTableList() {
        columnCount = settings.getColumnTable();
        DebugLog.logWarning(tag, "Colum: " + settings.getColumnTable());
        if (columnCount == 0) {
            columnCount = settings.isEnableUiPhone() ? 3 : 5;
        }
        tableList.setLayoutManager(new GridLayoutManager(activity, columnCount));
        tableAdapter = new ContextItemAdapter(activity, tables, new TableHolder.TableListener() {
            @Override
            public void onTableClick(DiningTable item) {
                autoSelectBill = true;
                AreaClientFragment.this.onTableClick(item);
            }

            @Override
            public void onTableLongClick(DiningTable item) {
                autoSelectBill = false;
                AreaClientFragment.this.onTableLongClick(item);
            }
        });
        tableList.setAdapter(tableAdapter);
        tableAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the sale view from the local server; used when `Utilities.isConfigured()` is false.
     */
    private void loadBillFromServer(String tranId) {
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();

        request.execute(api.getViewSaleOrder(tranId),
                (RestDmSaleResponse response) -> {
                    onBillLoaded((RestDmSaleResponse) response);
                },
                (ApiException exception) -> {
                    onRemoteError(exception);
                }
        );
    }

    /**
     * The filter text opens the area popup, and the switch changes `tableMode` and refetches
     * tables.
     */
    private void bindListeners() {
        billFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreaMenu();
            }
        });
        tableFilterSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTableModeChanged(buttonView, isChecked));
    }

    /**
     * Fetches the sale detail from the POS API, scoped by the device's company, brand and store
     * ids.
     */
    private void loadCustomerBill(String tranId) {
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest request = new ApiRequest();

        DeviceInfo deviceInfo = App.getInstance().getDevice();

        request.execute(api.getViewSaleOrderDetail(deviceInfo.getCompanyUid(),
                        deviceInfo.getBrandUid(),
                        deviceInfo.getStoreUid(),
                        tranId),
                (RestDmSaleResponse response) -> {
                    showBillFromResponse((RestDmSaleResponse) response);
                },
                (ApiException exception) -> {
                    onCustomerError(exception);
                }
        );
    }

    /**
     * For a real area it loads table states and shows the switch. For the bill entry it unchecks
     * the switch and shows "all tables" in the filter text. Unchecking can fire
     * `onTableModeChanged`, whose load returns early for "TYPE_BILL". It then attaches the bill
     * adapter over the bills already held.
     */
    private void initTableData() {
        DebugLog.logDebug(tag, "initDataTable " + selectedArea.getAreaId());
        if (selectedArea != null) {
            if (selectedArea.getAreaId() != "TYPE_BILL") {
                loadTableStates(selectedArea.getAreaId());
                billFilterText.setVisibility(View.GONE);
                tableFilterSwitch.setVisibility(View.VISIBLE);
            } else {
                tableFilterSwitch.setChecked(false);
                tableFilterSwitch.setVisibility(View.GONE);
                billFilterText.setVisibility(View.VISIBLE);
                billFilterText.setText(App.getInstance().getResourceText(R.string.all_table));
                setupBillList();
            }
        }
    }

    /**
     * The receiver is stored in a field so `unregisterReceiver` can remove the same instance.
     */
    protected void registerReceiver() {
        receiver = new AreaBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_DATA_CHANGED);
        filter.addAction("BROAD_TABLESTATE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    /**
     * An empty sales list opens a new order on the table; otherwise the picker decides. The
     * progress dialog is dismissed afterwards in both cases.
     */
    private void onTableSalesLoaded(DiningTable table, RestAllDmSaleDetailListResponse response) {
        if (response.getData().size() == 0) {
            openTableOrder(table);
        } else {
            showSalePicker(response.getData(), table);
        }
        dismissProgress();
    }

    private void onBillError(ApiException e) {
        Utilities.showConnectionError(activity);
        ToastUtils.showMessageToast(e.getErrorMessage());
        dismissProgress();
    }

    /**
     * Filters the response for the requested area and hides both the spinner and the error text.
     */
    private void onTablesLoaded(String areaId, RestAllDmSaleDetailListResponse response) {
        filterBills(response.getData(), areaId);
        showLoading(false);
    }

    /**
     * Returns when the view is gone. Otherwise it clears the bills, shows the retry error, and
     * reposts `billRefreshTask` in 5 seconds; removing it first keeps a single pending retry.
     */
    private void onBillsLoadError(ApiException e) {
        if (getView() == null)
            return;
        bills.clear();
        Utilities.showConnectionError(activity);
        billAdapter.notifyDataSetChanged();
        showLoading(true);
        handler.removeCallbacks(billRefreshTask);
        handler.postDelayed(billRefreshTask, 5000L);
    }

    private Runnable billRefreshTask;
    private Runnable tableRefreshTask;

    private void onAreaTablesLoaded(DmRevisionTableResponse response) {
        loadTables(response.getData());
        showLoading(false);
    }

    /**
     * Keeps the current tables, shows the retry error, and schedules one `tableRefreshTask` run 5
     * seconds later.
     */
    private void onTableLoadError(ApiException e) {
        if (getView() == null)
            return;
        showLoading(true);
        handler.removeCallbacks(tableRefreshTask);
        handler.postDelayed(tableRefreshTask, 5000L);
        DebugLog.logDebug(tag, "Err " + e.getMessage());
    }

    /**
     * The bill entry switches to the bill adapter over the bills already held and hides the
     * create-table hint. A real area attaches the table adapter and fetches its tables.
     */
    private void onAreaSelected(AreaInfo areaInfo) {
        selectedArea = areaInfo;
        areaAdapter.selected = areaInfo;
        areaAdapter.notifyDataSetChanged();
        if (areaInfo.getAreaId().equals("TYPE_BILL")) {
            tableFilterSwitch.setChecked(false);
            setupBillList();
            billFilterText.setVisibility(View.VISIBLE);
            tableFilterSwitch.setVisibility(View.GONE);
            billFilterText.setText(App.getInstance().getResourceText(R.string.all_table));
            createTableView.setVisibility(View.GONE);
        } else {
            tableFilterSwitch.setVisibility(View.VISIBLE);
            billFilterText.setVisibility(View.GONE);
            billNotifyView.setVisibility(View.GONE);
            setupTableList();
            loadTableStates(selectedArea.getAreaId());
        }
    }

    /**
     * `tableMode` must be stored before the fetch, because `loadTables` reads it when the response
     * arrives.
     */
    private void onTableModeChanged(CompoundButton buttonView, boolean isChecked) {
        tableMode = isChecked;
        loadTableStates(selectedArea.getAreaId());
    }

    /**
     * Saves the store data and rebuilds the app's data store, so the `hasData()` check in
     * `onTableClick` is evaluated against the new data on the next tap.
     */
    private void onStoreSuccess(RestDmItemStoreResponse response) {
        dismissProgress();
        DebugLog.logDebug(tag, "Response store: " + response.getData());
        ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.success));
        response.getData().save(activity);
        App.getInstance().initDataStore();

    }

    private void onStoreError(ApiException e) {
        dismissProgress();
        ToastUtils.showTextToast(activity, e.getErrorMessage());
        DebugLog.logDebug(tag, "Error => " + e.getMessage());
    }

    /**
     * On success, the locked sale opens with the server's order info, which supplies the revision.
     * Otherwise the order's current holder is converted to a `UserLocal`, and the user is asked
     * whether to take the order over.
     */
    private void onLockResult(DiningTable table, String tranId, RestDmItemWithFlagResponse response) {
        requesting = false;
        dismissProgress();
        SaleResult data = response.getData();
        if (data.isSuccess()) {
            openOrderScreen(data.getSale(), data.getOrder(), table);
        } else {
            UserLocal user = response.getData().getOrder().toModel();
            confirmReplaceTable(user, tranId, table);
        }
    }

    /**
     * Clearing `requesting` lets the next tap issue a new lock.
     */
    private void onPaymentError(ApiException e) {
        dismissProgress();
        requesting = false;
        ToastUtils.showMessageToast(e.getErrorMessage());
    }


    private void reloadTables() {
        loadTableStates(selectedArea.getAreaId());
    }

    private void pollReload() {
        scheduleReload();
    }

    /**
     * Case 0 opens a new order on the table. Case 1 locks the sale stored as the tag of
     * `menuItems.get(which)`.
     */
    private void onSaleChoice(DiningTable table, ArrayList menuItems, int which, int position) {
        switch (position) {
            case 0:
                openTableOrder(table);
                break;
            case 1:
                lockTable(((SaleOrder) ((MenuItem2) menuItems.get(which)).getTag()).getTranId(),
                        table);
                break;
        }
    }

    /**
     * Case 0 shows the bill, through the POS API when `Utilities.isConfigured()` is true and
     * through the local server otherwise. Case 1 locks the bill's table and opens its order.
     */
    private void onBillMenuChoice(SaleOrder sale, int which, int position) {
        switch (position) {
            case 0:
                boolean useBill = Utilities.isConfigured();
                if (useBill)
                    loadCustomerBill(sale.getTranId());
                else
                    loadBillFromServer(sale.getTranId());
                break;

            case 1:
                lockTableForSale(sale);
                break;
        }
    }

    /**
     * A non-success result only clears the flag and the progress; nothing opens.
     */
    private void onLockedSaleLoaded(DiningTable table, RestDmItemWithFlagResponse response) {
        requesting = false;
        dismissProgress();
        SaleResult data = response.getData();
        if (data.isSuccess()) {
            openOrderScreen(data.getSale(), data.getOrder(), table);
        }
    }

    /**
     * Besides the server message, the toast adds the device's local addresses and the configured
     * POS server IP.
     */
    private void onCustomerBillError(ApiException e) {
        dismissProgress();
        requesting = false;
        DebugLog.logDebug(tag, "Err " + e.getMessage());
        String errClient = activity.getString(R.string.error_network);
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        DeviceConfig extraData = deviceInfo.getExtraData();
        StringBuilder message = new StringBuilder(errClient + " " + e.getErrorMessage())
                .append("\n")
                .append("myIp: " + NetworkUtils.getLocalAddresses(true))
                .append(" - Pos Server  ")
                .append(" (" + extraData.getIpAddress() + ")");

        ToastUtils.showTextToast(App.getInstance(), message.toString());
    }

    /**
     * Returns false after updating the filter text and reloading bills for the chosen area.
     */
    private boolean onAreaMenuItem(MenuItem item) {
        billFilterText.setText(item.getTitle());
        String nameArea = item.getTitle().toString();
        filterByArea(nameArea);
        billAdapter.notifyDataSetChanged();

        return false;
    }

    /**
     * Serves as the no-op callback passed to `SaleDetailDialog`.
     */
    private static void emptyAction() {
    }

    private void onBillLoaded(RestDmSaleResponse response) {
        showSaleDetail(response.getData());
    }

    private void onRemoteError(ApiException e) {
        ToastUtils.showTextToast(App.getInstance(), e.getErrorMessage());
        DebugLog.logDebug(tag, "Err " + e.getMessage());
    }

    private void onCustomerError(ApiException e) {
        ToastUtils.showTextToast(App.getInstance(), e.getErrorMessage());
        DebugLog.logDebug(tag, "Err " + e.getMessage());
    }

    /**
     * `true` shows the network error text; `false` hides it. The spinner is hidden in both cases.
     */
    public void showLoading(boolean isRetry) {
        if (isRetry) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.error_network);
            loadingBar.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }

    public void showLoadingState() {
        errorText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindListeners();
        setupAreaList();
        setupBillList();
        loadAreas();
        updateEmptyView();
        loadAreaTables("");

        scheduleReload();
        registerReceiver();
    }

    protected void showSaleDetail(SaleOrder sale) {
        SaleDetailDialog.newInstance(sale, () -> emptyAction()).show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    protected int getLayoutId() {
        if (App.getInstance().getDevice().getExtraData().isEnableUiPhone())
            return R.layout.fragment_area_phone;
        return R.layout.fragment_area;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        areaDao = AreaDataSource.getInstance(activity);
        stateDao = SaleDao.getInstance(activity);
        billDao = TableDao.getInstance(activity);
        localServer = App.getInstance().getLocalServerApi();
        settings = DeviceConfig.getInstance();

        appConfig = App.getInstance().getConfigManager();
        filterMap = appConfig.getTables();
    }

}
