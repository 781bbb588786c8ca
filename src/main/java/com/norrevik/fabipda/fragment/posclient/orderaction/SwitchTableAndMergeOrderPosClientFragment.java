/*
 * Shows a dialog with a grid of dining tables, grouped into area sections, so the user can pick a
 * target table for moving the current order or pick another order to merge it with. onCreate reads
 * the session's table filter, onCreateView binds the views, and onViewCreated calls loadTables.
 * loadTables reads the open sales from the POS API when Utilities.isConfigured is true, or asks
 * the local server otherwise; either path filters the tables and passes them to setTables, which
 * builds the sections and the adapter. A tap goes through onTableSelected to switchTable or to a
 * merge lookup, and the result reaches the caller through SelectionListener.
 */
package com.norrevik.fabipda.fragment.posclient.orderaction;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.SectionedGridAdapter;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.holder.table.TableHolder;
import com.norrevik.fabipda.model.MenuItem2;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.model.table.SectionArea;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.ContextItemAdapter;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.pos.model.OrderInfo;
import app.response.RestAllDmSaleDetailListResponse;
import app.response.RestDmItemWithFlagResponse;
import app.session.Session;

public class SwitchTableAndMergeOrderPosClientFragment extends BaseDialog {
    /**
     * Used as the tag for debug logs and as the fragment-manager tag of the order chooser menu.
     */
    protected static final String TAG14 = SwitchTableAndMergeOrderPosClientFragment.class.getName();
    /**
     * Receives the target table in switch mode or the chosen order in merge mode; only newInstance
     * sets it.
     */
    private SelectionListener callback;
    private View mainView;
    /**
     * Backing list read by the ContextItemAdapter; setTables clears and refills this same list
     * instance instead of reassigning it.
     */
    protected ArrayList<DiningTable> tables = new ArrayList<>();
    /**
     * Rebuilt by every setTables call; each entry records the list index where an area's tables
     * begin.
     */
    private ArrayList<SectionArea> sections;
    private RecyclerView tableList;
    private TextView headerText21;
    private ContextItemAdapter tableAdapter;
    private int columnCount;
    private AreaDataSource tableAreaStore;
    protected ProgressBar loadingBar;
    protected TextView errorText;
    /**
     * Compared with "TYPE_MERGE_ORDER" and "TYPE_SWITCH_TABLE"; onTableSelected and onOk do
     * nothing for any other value, while setTitle shows the switch title for it.
     */
    private String orderType = "";
    /**
     * The order being moved or merged: its table id marks the own table in setTables, and its tran
     * id is left out of the merge chooser.
     */
    private SaleOrder order;
    private Session userSession;
    private DeviceConfig posSetting;
    private View actionButton;
    /**
     * Set just before a lock request and cleared in onBillLoaded or onBillError, so a second
     * confirmOrder call made while a request is running returns at once.
     */
    private boolean requestPending;
    /**
     * Maps an area id to table ids: an empty id list keeps the whole area, and a non-empty list
     * keeps only those tables. An empty map applies no filter; onCreate replaces this map with the
     * session's map.
     */
    private Map<String, ArrayList<String>> tableFilter = new HashMap<>();
    /**
     * Active tables from the local TableDao keyed by table id; onBillsLoaded rebuilds it on every
     * load, and attachOrderToTable looks tables up here.
     */
    private Map<String, DiningTable> tableById = new HashMap<>();

    /**
     * Tapping the error text reloads through the same remote-or-local choice as the first load.
     */
    private void onErrorClicked(View v) {
        loadTables();
    }

    /**
     * Asks the local server for the tables to offer; the command sent depends on whether the
     * dialog is merging or switching.
     */
    private void loadLocalTables() {
        showLoading();
        DmMessageLocalService msg = new DmMessageLocalService();
        if (orderType.equals("TYPE_MERGE_ORDER"))
            msg.setCommand(DmMessageLocalService.TABLE_IN_AREA_FOR_MERGE_ORDER);
        else
            msg.setCommand(DmMessageLocalService.TABLE_IN_AREA_FOR_SWITCH_TABLE);
        App.getInstance().getLocalServerApi().send(msg, new LocalApiManager.ResponseCallback() {

            @Override
            public void onError(ApiException ex) {
                // setLoading(true) shows the network error text, which the user can tap to retry.
                setLoading(true);
                Utilities.showConnectionError(activity);
                DebugLog.logDebug(TAG14, "Err " + ex.getMessage());
            }

            @Override
            public void onSuccess(DmMessageLocalService response) {
                setLoading(false);
                onLocalTablesLoaded(response);
            }
        });
    }

    /**
     * Combines the remote list of open sales with the active tables in the local database. Every
     * order is attached to its table; switch mode offers all active tables, and merge mode offers
     * only tables that hold at least one order, each listed once. Example: active T1, T2, T3 with
     * two orders on T2 gives T1, T2, T3 for a switch and only T2 for a merge.
     */
    private void onBillsLoaded(List<SaleOrder> data) {
        TableDao tablesDao = TableDao.getInstance(App.getInstance());
        tables.clear();
        tableById.clear();

        // tableById is filled from the full active list before tmp can be cleared, so merge mode
        // can still find every table by id.
        ArrayList<DiningTable> tmp = tablesDao.queryActive();
        for (DiningTable t : tmp) {
            tableById.put(t.getTableId(), t);
        }
        // when merging, only tables that hold an order are offered
        if (orderType.equals("TYPE_MERGE_ORDER")) {
            tmp.clear();
        }

        for (SaleOrder o : data) {
            // Attaching runs in both modes so the tiles show order counts and totals.
            attachOrderToTable(o);
            DebugLog.logDebug(TAG14, "type loadBillOtsSucc " + orderType + "/ " + tmp.size());
            if (orderType.equals("TYPE_MERGE_ORDER")) {
                DiningTable t = tableById.get(o.getTableId());
                // An order whose table is not active locally gives null, and addTableIfMissing
                // skips it.
                addTableIfMissing(t, tmp);
            }

        }

        // Each filter key selects either a whole area or the listed table ids. Results are
        // collected key by key in the HashMap's iteration order, then in the order of tmp.
        ArrayList<DiningTable> filter = new ArrayList<>();
        if (tableFilter != null && tableFilter.size() > 0) {
            for (String key : tableFilter.keySet()) {
                for (DiningTable t : tmp) {

                    if (tableFilter.get(key).size() == 0) {
                        if (t.getAreaId().equals(key)) {
                            filter.add(t);
                        }
                    } else {
                        ArrayList<String> tableIds = new ArrayList<>();
                        tableIds = tableFilter.get(key);
                        for (String id : tableIds) {
                            if (t.getTableId().equals(id)) {
                                filter.add(t);
                            }
                        }
                    }
                }
            }
        } else {
            filter.addAll(tmp);
        }
        // The filtered list goes to setTables before the loading indicator is hidden.
        setTables(filter);
        setLoading(false);
    }

    /**
     * Loads all open sales for the device's company, brand and store and then goes on to
     * onBillsLoaded. It passes empty strings where mergeOnline passes a table's area and table
     * ids; a failure shows the retry text through onTablesError.
     */
    private void loadTablesRemote() {
        PdaOrderQueryApi service = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        DeviceInfo device = App.getInstance().getDevice();

        final SwitchTableAndMergeOrderPosClientFragment win = this;
        new ApiRequest().execute(service.getSalesList(device.getCompanyUid(),
                device.getBrandUid(), device.getStoreUid(), "", ""),
                new ApiRequest.Callback<RestAllDmSaleDetailListResponse>() {
                    @Override
                    public void onSuccess(RestAllDmSaleDetailListResponse res) {
                        onBillsLoaded(res.getData());
                    }
                },
                (ApiException ex) -> win.onTablesError(ex));
    }

    /**
     * Handles the local server's answer to a merge lookup: on success the sale list is parsed and
     * shown in showMergeDialog, an unsuccessful reply toasts the server's data, and a null reply
     * toasts the lost-connection text.
     */
    private void handleLocalTables(DmMessageLocalService response, DiningTable table) {
        if (response != null) {
            if (response.isSuccess()) {
                ArrayList<SaleOrder> tmp = response.parseSaleList();
                showMergeDialog(tmp, table);
            } else {
                ToastUtils.showTextToast(App.getInstance(), response.getData().toString());
            }
        } else {
            ToastUtils.showResourceToast(App.getInstance(), R.string.lost_conncet_local);
        }
    }

    /**
     * A null or failed response shows the network error text, which can be tapped to load again. A
     * JSON parse error shows the same error text.
     */
    private void onLocalTablesLoaded(DmMessageLocalService response) {
        if (response != null && response.isSuccess()) {
            ArrayList<DiningTable> tmp = new ArrayList<>();
            try {
                tmp = App.getInstance().getGson().fromJson(response.getData().toString(),
                        new TypeToken<List<DiningTable>>() {
                        }.getType());

            } catch (Exception e) {
                e.printStackTrace();
                setLoading(true);
                return;
            }
            // Applies the same area and table filter as onBillsLoaded; no orders are attached
            // here, so the tiles show what the local server put in each DiningTable.
            ArrayList<DiningTable> filter = new ArrayList<>();
            if (tableFilter != null && tableFilter.size() > 0) {
                for (String key : tableFilter.keySet()) {
                    for (DiningTable t : tmp) {

                        if (tableFilter.get(key).size() == 0) {
                            if (t.getAreaId().equals(key)) {
                                filter.add(t);
                            }
                        } else {
                            ArrayList<String> tableIds = new ArrayList<>();
                            tableIds = tableFilter.get(key);
                            for (String id : tableIds) {
                                if (t.getTableId().equals(id)) {
                                    filter.add(t);
                                }
                            }
                        }
                    }
                }
            } else {
                filter.addAll(tmp);
            }
            setTables(filter);
            setLoading(false);
        } else {
            setLoading(true);
        }
    }

    /**
     * One order goes straight to confirmOrder without a chooser, and no orders gives the "nothing
     * to merge" toast. Two or more open a chooser titled with the table name that lists every
     * order except the one being merged.
     */
    private void showMergeDialog(ArrayList<SaleOrder> data, DiningTable table) {
        if (data.size() == 1) {
            confirmOrder(data.get(0));
        } else if (data.size() == 0) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.mess_gop_don);
        } else {
            ContextMenuDialogFragment menu = new ContextMenuDialogFragment();
            ArrayList<MenuItem2> menuItems = new ArrayList<>();
            for (SaleOrder o : data){
                if(order.getTranId().equals(o.getTranId()))
                    continue;
                MenuItem2 item = new MenuItem2();
                // Each entry shows the tail of the tran id and the formatted total; the SaleOrder
                // itself is kept as the tag.
                item.setTitle("#" + o.getTranIdTail() + ", " + MoneyFormat.formatPrecise(o.getTotalAmount()));
                // onOrderChosen acts only on id 1, so every order entry uses it.
                item.setId(1);
                item.setTag(o);
                menuItems.add(item);
            }
            // Skipping the default items leaves only the orders in the menu.
            menu.setSkipDefaultItems(true);
            menu.getItems().addAll(menuItems);
            menu.setTitleText(table.getTableName());
            final SwitchTableAndMergeOrderPosClientFragment srv = this;
            // The position refers to menuItems, not to data, because the current order was left
            // out of menuItems.
            menu.setListener((position, id) -> srv.onOrderChosen(menuItems, position, id));
            menu.show(activity.getSupportFragmentManager(), TAG14);
        }

    }

    /**
     * Sets the listener, mode and order as plain fields, not through setArguments; call this
     * before showing the dialog.
     */
    public static SwitchTableAndMergeOrderPosClientFragment newInstance(SaleOrder order, String SALETYPE, SelectionListener callback) {
        final SwitchTableAndMergeOrderPosClientFragment dlg = new SwitchTableAndMergeOrderPosClientFragment();
        dlg.callback = callback;
        dlg.orderType = SALETYPE;
        dlg.order = order;
        return dlg;
    }

    /**
     * A table whose tran id group is not empty is refused with a toast. Otherwise the flag checked
     * below decides whether a confirmation comes first. In merge mode the table must hold an order
     * and is looked up online or locally, depending on Utilities.isConfigured. In switch mode the
     * table goes to switchTable.
     */
    private void onTableSelected(DiningTable table) {
        if(!TextUtils.isEmpty(table.getTranIdGroup())) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.merg_table_not_tranid);
            return;
        }
        if (orderType != null) {
            // When this setting flag is on, the same actions run only after the user confirms in
            // showConfirmDialog.
            if (App.getInstance().getDataStore().getSettings().isEnabled(1)) {
                showConfirmDialog(table);
            } else {
                if (orderType.equals("TYPE_MERGE_ORDER")) {
                    if (table.isHaveOrder()) {
                        if (Utilities.isConfigured()) {
                            mergeOnline(table);
                        } else {
                            mergeLocal(table);
                        }
                    } else
                        ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.mess_gop_don));
                }
                if (orderType.equals("TYPE_SWITCH_TABLE")) {
                    switchTable(table);
                }
            }

        }
    }

    /**
     * Asks the user to confirm the action on the chosen table, then runs the same branches as the
     * direct path in onTableSelected and closes the alert.
     */
    private void showConfirmDialog(DiningTable table) {
        BaseAlertDialog alert = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.warning);
            }

            @Override
            public String getMessageText() {
                String mes = "";
                if (orderType != null) {
                    if (orderType.equals("TYPE_MERGE_ORDER")) {
                        mes = App.getInstance().getResourceText(R.string.confirm_merge_table);
                    }
                    if (orderType.equals("TYPE_SWITCH_TABLE")) {
                        mes = App.getInstance().getResourceText(R.string.confirm_switch_table);
                    }
                }
                // The message resources carry a "#table" placeholder, which is replaced by the
                // table name; with neither mode set the message stays empty.
                mes = mes.replace("#table", table.getTableName());
                return mes;
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                if (orderType != null) {
                    if (orderType.equals("TYPE_MERGE_ORDER")) {
                        if (table.isHaveOrder()) {
                            if (Utilities.isConfigured()) {
                                mergeOnline(table);
                            } else {
                                mergeLocal(table);
                            }
                        } else
                            ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.mess_gop_don));
                    }
                    if (orderType.equals("TYPE_SWITCH_TABLE")) {
                        switchTable(table);
                    }
                }
                dismiss();
            }
        };
        alert.show();
    }

    /**
     * Only reports the target table; the listener carries out the move. With no listener set, the
     * dialog stays open.
     */
    private void switchTable(DiningTable table) {
        SelectionListener ca = callback;
        if (ca != null) {
            ca.onTableSelected(table);
            dismiss();
        }
    }

    /**
     * Adds one order to its table. Tran ids accumulate, and saleOnBoard is their count, while
     * item-not-done, total, last order and print flags are overwritten by each order. Example:
     * orders of 100 and then 50 on one table give saleOnBoard 2 and a totalAmount of 50.
     */
    private void attachOrderToTable(SaleOrder order) {
        DiningTable t = tableById.get(order.getTableId());

        if (t == null)
            return;
        t.getTranIds().add(order.getTranId());

        t.setSaleOnBoard(t.getTranIds().size());
        t.setHaveOrder(true);
        t.setItemNotDone(order.getItemNotDone());
        t.setTotalAmount(order.getTotalAmount());
        t.setLastOrder(order.getLastOrder());
        SaleInfo extraData = order.getExtraData();
        // The print flag and the temporary print price are set only when the extra data reports at
        // least one printed check.
        if (extraData != null && extraData.getNumberPrintCheckList() > 0) {
            t.setPrint(true);
            t.setPrintTemp(extraData.getPrintPriceTemp());
        } else {
            t.setPrint(false);
        }

    }

    /**
     * Both orders on a table return the same instance from tableById, so indexOf finds the table
     * after the first add and lists it only once.
     */
    private void addTableIfMissing(DiningTable t, ArrayList<DiningTable> tables) {
        if (t == null)
            return;

        int index = tables.indexOf(t);
        if (index == -1) {
            tables.add(t);
        }
    }

    /**
     * Online, the chosen order is locked through lockOrdersList, and the sale returned by the
     * server goes to the listener in onBillLoaded. Offline, the order goes to the listener as it
     * is and the dialog closes.
     */
    private void confirmOrder(SaleOrder order) {
        if (Utilities.isConfigured()) {
            if (requestPending)
                return;

            PdaOrderQueryApi service = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
            ApiRequest req = new ApiRequest();
            OrderInfo info = new OrderInfo();
            info.setAreaId(order.getAreaId());
            info.setTableId(order.getTableId());
            info.setTranId(order.getTranId());
            info.setSource(OrderInfo.SOURCE);
            info.setEmployeeId(order.getEmployeeId());
            info.setEmployeeName(order.getEmployeeName());
            // The progress view and the pending flag are set before the request starts, so a
            // repeated call during the request returns early.
            showProgress(activity);
            requestPending = true;
            final SwitchTableAndMergeOrderPosClientFragment win = this;
            req.execute(service.lockOrdersList(info),
                    (RestDmItemWithFlagResponse res) -> win.onBillLoaded(res),
                    (ApiException e) -> win.onBillError(e));
        } else {
            SelectionListener ca = callback;
            if (ca != null) {
                ca.onOrderSelected(order);
            }

            dismiss();
        }
    }

    /**
     * Utilities.isConfigured chooses between the POS API and the local server; the merge lookups
     * use the same choice.
     */
    private void loadTables() {
        if (Utilities.isConfigured()) {
            loadTablesRemote();
        } else {
            loadLocalTables();
        }
    }

    /**
     * Fetches the open sales of this one table by its area and table id, and onMergeResult passes
     * them to showMergeDialog. A failure hides the progress view and toasts the error message.
     */
    private void mergeOnline(DiningTable table) {
        PdaOrderQueryApi service = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest req = new ApiRequest();
        DeviceInfo device = App.getInstance().getDevice();
        showProgress(activity);
        final SwitchTableAndMergeOrderPosClientFragment win = this;
        req.execute(service.getSalesList(device.getCompanyUid(), device.getBrandUid(),
                device.getStoreUid(), table.getAreaId(), table.getTableId()),
                (RestAllDmSaleDetailListResponse response) ->
                        win.onMergeResult(table, response),
                (ApiException e) -> {
                    BaseDialog.hideProgress();
                    showError(e);
                });
    }

    /**
     * Asks the local server for this table's sales with the SALE_TABLE_NOT_LOCK command and the
     * table id as its parameter. Errors toast the network text with the exception message, and
     * success goes to handleLocalTables.
     */
    private void mergeLocal(DiningTable table) {
        DmMessageLocalService msg = new DmMessageLocalService();
        msg.setCommand(DmMessageLocalService.SALE_TABLE_NOT_LOCK);
        msg.setParam(table.getTableId());
        showProgress(activity);
        App.getInstance().getLocalServerApi().send(msg, new LocalApiManager.ResponseCallback() {

            @Override
            public void onError(ApiException ex) {
                hideProgress();
                DebugLog.logDebug(TAG14, "Err " + ex.getMessage());
                String mes = getString(R.string.error_network);
                ToastUtils.showTextToast(App.getInstance(), mes + " " + ex.getMessage());
                Utilities.showConnectionError(activity);
            }

            @Override
            public void onSuccess(DmMessageLocalService response) {
                hideProgress();
                handleLocalTables(response, table);
            }
        });
    }

    /**
     * Sets the name last, so the section title is the area name, or the localized "other" text
     * when the area is unknown.
     */
    private SectionArea fillSection(AreaInfo info, SectionArea sa) {
        String name = null;
        name = info != null ? info.getAreaName() : App.getInstance().getResourceText(R.string.other);
        sa.setName(name);

        return sa;
    }

    /**
     * Wraps the ContextItemAdapter, which reads the shared tables list, in a SectionedGridAdapter
     * whose headers come from sections. A tap and a long press both go to onTableSelected.
     */
    private void setupAdapter() {
        List<SectionedGridAdapter.GridSection> gridSections = new ArrayList<>();
        for (SectionArea s : sections) {
            gridSections.add(new SectionedGridAdapter.GridSection(s.getIndex(), s.getName()));
        }
        final SwitchTableAndMergeOrderPosClientFragment win = this;
        tableAdapter = new ContextItemAdapter(activity, tables, new TableHolder.TableListener() {
            @Override
            public void onTableClick(DiningTable table) {
                win.onTableSelected(table);
            }

            @Override
            public void onTableLongClick(DiningTable table) {
                win.onTableSelected(table);
            }

        });
        // The array is sized to the list so that toArray fills it in place.
        SectionedGridAdapter.GridSection[] array = new SectionedGridAdapter.GridSection[gridSections.size()];
        SectionedGridAdapter gridAdapter = new SectionedGridAdapter(getActivity(), R.layout.section,
                R.id.section_text, tableList, tableAdapter);
        gridAdapter.setSections(gridSections.toArray(array));
        tableList.setAdapter(gridAdapter);
        tableAdapter.notifyDataSetChanged();
    }

    private void setupEmptyState() {
    }

    /**
     * Merge mode gets the merge title; any other order type gets the switch-table title.
     */
    private void setTitle() {
        if (orderType.equals("TYPE_MERGE_ORDER")) {
            headerText21.setText(App.getInstance().getResourceText(R.string.gop_don));
        } else {
            headerText21.setText(App.getInstance().getResourceText(R.string.chuyen_ban));
        }
    }

    /**
     * Clears the pending flag first so that later selections can work. With valid data, the
     * listener gets the sale from the lock response rather than the order picked in the chooser;
     * otherwise an empty-data toast appears. The dialog closes in both cases.
     */
    private void onBillLoaded(RestDmItemWithFlagResponse res) {
        requestPending = false;
        BaseDialog.hideProgress();

        if (res.hasValidData()) {
            SelectionListener ca = callback;
            if (ca != null) {
                SaleOrder order = res.getData().getSale();
                ca.onOrderSelected(order);
            }
        } else {
            ToastUtils.showToast(R.string.data_empty);
        }
        dismiss();
    }

    /**
     * Clears the pending flag, hides progress, toasts the server's message and closes the dialog.
     */
    private void onBillError(ApiException e) {
        requestPending = false;

        BaseDialog.hideProgress();
        ToastUtils.showMessageToast(e.getErrorMessage());
        dismiss();
    }

    private void onMergeResult(DiningTable table, RestAllDmSaleDetailListResponse response) {
        BaseDialog.hideProgress();
        showMergeDialog(response.getData(), table);
    }

    private static void showError(ApiException e) {
        ToastUtils.showMessageToast(e.getErrorMessage());
    }

    /**
     * A failed remote table load shows the tappable error text.
     */
    private void onTablesError(ApiException e) {
        setLoading(true);
        DebugLog.logDebug(TAG14, "Err " + e.getMessage());
    }

    /**
     * fCode is the menu position, which indexes items directly, since items excludes the current
     * order.
     */
    private void onOrderChosen(ArrayList<MenuItem2> items, int fCode, int itemId) {
        if (itemId == 1) {
            MenuItem2 item = items.get(fCode);
            SaleOrder order = (SaleOrder) item.getTag();
            confirmOrder(order);
        }
    }

    private void onBackClicked(View v) {
        dismiss();
    }

    /**
     * Binds the views and sizes the grid. The phone UI forces 2 columns; otherwise the configured
     * column count is used, with 0 meaning 5. Example: tablet with 0 gives 5, tablet with 4 gives
     * 4, phone gives 2.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(getLayoutId(), null);
        mainView = inflater.inflate(getLayoutId(), null);
        rootView = mainView.findViewById(R.id.parent);
        // rootView is the BaseDialog field that gets the touch listeners.
        attachTouchListeners(rootView);

        headerText21 = (TextView) mainView.findViewById(R.id.header_text);
        actionButton = mainView.findViewById(R.id.btn_icon1);
        tableList = (RecyclerView) mainView.findViewById(R.id.list_table);
        View addItemBtn = mainView.findViewById(R.id.add_item);
        addItemBtn.setVisibility(View.GONE);
        posSetting = App.getInstance().getDevice().getExtraData();
        columnCount = posSetting.getColumnTable();
        if (posSetting.isEnableUiPhone()) {
            columnCount = 2;
        } else {
            if (columnCount == 0)
                columnCount = 5;
        }
        tableList.setLayoutManager(new GridLayoutManager(activity, columnCount));
        final SwitchTableAndMergeOrderPosClientFragment win = this;
        actionButton.setOnClickListener((View v) -> win.onBackClicked(v));
        errorText = (TextView) mainView.findViewById(R.id.error);
        errorText.setOnClickListener((View v) -> win.onErrorClicked(v));
        loadingBar = (ProgressBar) mainView.findViewById(R.id.loading);

        return mainView;
    }

    /**
     * true shows the network error text, which can be tapped to retry; false hides it. The loading
     * bar is hidden in both cases.
     */
    public void setLoading(boolean error) {

        if (error) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.error_network);
            loadingBar.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        errorText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Loading starts only after onCreateView has bound errorText and loadingBar, since every load
     * callback uses them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        loadTables();
        setTitle();
        setupEmptyState();
    }

    /**
     * The dialog has no title bar, uses the popup animation and a translucent dark background, and
     * closes on a tap outside.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    protected int getLayoutId() {
        return R.layout.fragment_merge_table;
    }

    /**
     * Builds section headers from the area names in AreaDataSource. Headers assume the input is
     * grouped by area; an area that appears in two runs gets two headers. The own table is then
     * removed as dropsOwnTable decides, the result is copied into this.tables, and the adapter is
     * rebuilt.
     */
    public void setTables(ArrayList<DiningTable> tables) {

        sections = new ArrayList<>();
        ArrayList<AreaInfo> areas = tableAreaStore.getAllAreas();
        Map<String, AreaInfo> areaNames = new HashMap<>();
        for (AreaInfo a : areas) {
            areaNames.put(a.getAreaId(), a);
        }
        // index counts only the tables that stay in the list. For example, areas A, A, own
        // (removed), B give sections A at 0 and B at 2.
        int index = 0;
        DiningTable thisTable = null;
        // a new section starts whenever the area changes; the order's own table is left out when
        // it is removed below
        for (int i = 0; i < tables.size(); i++) {
            DiningTable t = tables.get(i);
            // The own table is the one whose id matches the order's table id.
            if (t.getTableId().equals(order.getTableId())) {
                thisTable = t;
                if (dropsOwnTable(t))
                    continue;
            }
            if (sections.size() == 0) {
                SectionArea sa = new SectionArea();
                sa.setIndex(0);
                sa.setAreaId(t.getAreaId());
                final AreaInfo areaInfo = areaNames.get(t.getAreaId());
                sections.add(fillSection(areaInfo, sa));
            } else if (!((SectionArea) sections.get(sections.size() - 1)).getAreaId().equals(t.getAreaId())) {
                SectionArea sa = new SectionArea();
                sa.setIndex(index);
                sa.setAreaId(t.getAreaId());
                AreaInfo areaInfo = areaNames.get(t.getAreaId());
                sa.setName(areaInfo != null ? areaInfo.getAreaName() : t.getAreaId());
                sections.add(fillSection(areaInfo, sa));
            }
            index++;
        }

        // Removal happens after the loop, which skipped the own table only for section counting.
        if (thisTable != null) {

            if (dropsOwnTable(thisTable)) {
                tables.remove(thisTable);
            }
        }

        this.tables.clear();
        this.tables.addAll(tables);
        // An empty list toasts and closes the dialog, but setupAdapter still runs afterwards.
        if (this.tables.size() == 0) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.data_empty);
            dismiss();
        }

        setupAdapter();
    }

    /**
     * Switch mode always hides the order's own table. Merge mode hides it only when the table
     * holds exactly one sale, so with saleOnBoard 2 the table stays and the other order on it can
     * be chosen.
     */
    private boolean dropsOwnTable(DiningTable ownTable) {
        return (orderType.equals("TYPE_MERGE_ORDER") && ownTable.getSaleOnBoard() == 1)
                || (orderType.equals("TYPE_SWITCH_TABLE"));
    }

    /**
     * The area store and table filter must be ready before onViewCreated loads tables. The
     * session's map may be null, and both filter paths check for that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tableAreaStore = AreaDataSource.getInstance(activity);

        userSession = App.getInstance().getConfigManager();
        tableFilter = userSession.getTableFilter();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the soft keyboard of mainView when the dialog closes.
        Utilities.hideKeyboard(mainView, activity);
    }

    /**
     * Switch mode reports a target table; merge mode reports an order, either the locked sale from
     * the server or the listed order when offline.
     */
    public interface SelectionListener {

        void onTableSelected(DiningTable table);
        void onOrderSelected(SaleOrder order);
    }
}
