/*
 * Shows a horizontal strip of areas above one grid that holds either dining tables or open bills,
 * and switches the grid when an area is picked. The area whose id is "TYPE_BILL" puts the grid in
 * bill mode, with a SaleAdapter over orders and a popup that filters bills by area name. Any other
 * area installs a ContextItemAdapter over tables and loads that area's tables, active ones only
 * when the switch is on. Long-pressing a bill opens a two-entry menu that either fetches the bill
 * detail or opens the order. The fragment starts in bill mode, and onRefreshData keeps one
 * refreshTask queued on the shared handler.
 */
package com.norrevik.fabipda.fragment.posclient.net;

import android.os.Bundle;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ContextItemAdapter;
import adapter.ContextTableAdapter;
import adapter.SaleAdapter;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.dialog.SaleDetailDialog;
import com.norrevik.fabipda.holder.table.BillHolder;
import com.norrevik.fabipda.holder.table.TableHolder;
import com.norrevik.fabipda.model.MenuItem2;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

import app.response.RestDmSaleResponse;

public class AreaTableFragment extends BaseAreaNetClient {
    private RecyclerView tableList;
    private ContextItemAdapter tableAdapter2;

    /**
     * Rebuilds the table grid each time a non-bill area is picked; the column count comes from the
     * device's extra data, which is also kept in userConfig for onBillModeShown.
     */
    private void setupTableList() {
        // Set number From settings
        maxRetries =  (userConfig=App.getInstance().getDevice().getExtraData()).getColumnCount();
        // A stored 0 would mean a zero-column grid, so it falls back to 5 columns.
        if (maxRetries == 0) {
            maxRetries = 5;
        }
        tableList.setLayoutManager(new GridLayoutManager(activity, maxRetries));
        // Taps are debounced through hasLoaded: the first tap sets it and opens the table, and
        // further taps are dropped until resetLoading clears it 500 ms later. Long presses skip
        // the debounce and clear autoSelect instead of setting it.
        tableAdapter2 = new ContextItemAdapter(activity, tables, new TableHolder.TableListener() {
            @Override
            public void onTableClick(final DiningTable table) {
                if (hasLoaded) {
                    return;
                }
                hasLoaded = true;
                autoSelect = true;
                onTableTapped(table);
                handler.postDelayed(() -> resetLoading(), 500);
            }

            @Override
            public void onTableLongClick(DiningTable table) {
                autoSelect = false;
                onTableLongTapped(table);
            }

            private void resetLoading() {
                hasLoaded = false;
            }
        });
        tableList.setAdapter(tableAdapter2);
        tableAdapter2.notifyDataSetChanged();
    }

    private void bindListeners() {
        allTableLabel.setOnClickListener(view -> showFilterMenu());
        toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onFilterChecked(buttonView, isChecked);
        });
    }

    /**
     * For "TYPE_BILL" the switch is unchecked and hidden, the filter label is reset to the
     * all-tables text and every bill is loaded. For any other area the label and emptyView are
     * hidden and the table grid is rebuilt before that area's tables load.
     */
    private void onAreaSelected(AreaInfo area) {
        currentArea = area;
        this.tableAdapter.selected = area;
        this.tableAdapter.notifyDataSetChanged();
        if (area.getAreaId().equals("TYPE_BILL")) {
            // If the switch was checked, this fires onFilterChecked, which reloads tables for this
            // area id before bill mode takes over.
            toggleSwitch.setChecked(false);
            this.onBillModeShown();
            allTableLabel.setVisibility(View.VISIBLE);
            toggleSwitch.setVisibility(View.GONE);
            allTableLabel.setText(App.getInstance().getResourceText(R.string.all_table));
            topView.setVisibility(View.GONE);
            loadOrders("");
        } else {
            toggleSwitch.setVisibility(View.VISIBLE);
            allTableLabel.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            setupTableList();
            loadTablesForArea(currentArea.getAreaId());
        }
    }

    /**
     * Reads currentArea, so an area must have been selected before the switch is toggled.
     */
    private void onFilterChecked(CompoundButton a, boolean active) {
        // Filter by active only
        this.showActiveOnly = active;
        this.loadTablesForArea(currentArea.getAreaId());
    }

    /**
     * index is the position in the menu built by showTableActionDialog: 0 shows the bill detail, 1
     * opens the order, and any other value does nothing. When Utilities.isConfigured() holds, the
     * detail comes from the POS API; otherwise it comes from the local server.
     */
    private void onBillMenuSelected(SaleOrder order, int menuId, int index) {
        if( index == 0 ) {
            if( Utilities.isConfigured() ) {
                this.fetchBill(order.getTranId());
            } else {
                this.fetchBillByTable(order.getTranId());
            }
        } else if( index == 1 ) {
            this.openFromOrder(order);
        }
    }

    private boolean onFilterItemSelected(MenuItem menuItem) {
        allTableLabel.setText(menuItem.getTitle());
        this.filterByArea(menuItem.getTitle().toString());
        this.listAdapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Empty callback given to the bill detail dialog, so closing that dialog triggers nothing
     * here.
     */
    private static void doNothing() {
    }

    private void handleBillLoaded(RestDmSaleResponse result) {
        this.showBillDialog(result.getData());
    }

    private void handleBillError(ApiException error) {
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
        DebugLog.logDebug(tag, "Err " + error.getMessage());
    }

    /**
     * Success handler for fetchBill, the POS API request; handleBillLoaded serves fetchBillByTable
     * and does the same.
     */
    private void handleTableBillLoaded(RestDmSaleResponse result) {
        this.showBillDialog(result.getData());
    }

    private void handleTableBillError(ApiException error) {
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
        DebugLog.logDebug(tag, "Err " + error.getMessage());
    }

    public static AreaTableFragment newInstance() {

        return new AreaTableFragment();
    }

    /**
     * Entries are the all-tables text followed by every area name from areaStore, in store order;
     * filterByArea later matches the clicked title back to an area by name.
     */
    private void showFilterMenu() {
        final PopupMenu popup = new PopupMenu(activity, allTableLabel, Gravity.TOP);
        ArrayList<AreaInfo> list = areaStore.getAreas();
        popup.getMenu().add(App.getInstance().getResourceText(R.string.all_table));
        for(AreaInfo a:list) {
            popup.getMenu().add(a.getAreaName());
        }

        popup.setOnMenuItemClickListener(menuItem -> onFilterItemSelected(menuItem));
        popup.show();
    }

    /****************************** HTTP requests ******************************/
    private void fetchBillByTable(String tranId) {
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        new ApiRequest().execute(api.getViewSaleOrder(tranId), r -> handleBillLoaded((RestDmSaleResponse) r), t -> handleBillError((ApiException) t));
    }

    private void fetchBill(String tranId) {
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        new ApiRequest().execute(api.getViewSaleOrderDetail(App.getInstance().getDevice().getCompanyUid(),
                App.getInstance().getDevice().getBrandUid(),
                App.getInstance().getDevice().getStoreUid(),
                tranId), r -> handleTableBillLoaded((RestDmSaleResponse) r), t -> handleTableBillError((ApiException) t));
    }

    /****************************** Filter ******************************/
    private void updateEmptyView() {
        // topView shows only when both the area list and the table list are empty.
        topView.setVisibility((areas.size() == 0 && tables.size() == 0) ? View.VISIBLE : View.GONE);
    }

    private void filterByArea(String areaName) {
        ArrayList<AreaInfo> list = areaStore.getAreas();

        // The all-tables entry is recognised by its localised text and loads bills with an empty
        // area id. Otherwise each area whose name matches loads its bills, so two areas with the
        // same name trigger two loads and an unknown name loads nothing.
        if(App.getInstance().getResourceText(R.string.all_table).equals(areaName)) {
            this.loadOrders("");
        }else{
            for (AreaInfo a : list) {
                if (areaName.equals(a.getAreaName())) {
                    this.loadOrders(a.getAreaId());
                }
            }
        }
    }

    /****************************** UI view ******************************/
    private void setupAreaList() {
        // Area list
        tableAdapter = new ContextTableAdapter(activity, areas, area -> onAreaSelected(area));
        this.recyclerView.setAdapter(tableAdapter);
        tableAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onBillModeShown() {
        // Bills use 2 columns only when sync is enabled on a phone layout, otherwise 4. A tap sets
        // autoSelect and opens the order, and a long press opens the action menu.
        int colNumber = userConfig.isSyncEnabled() && userConfig.isPhoneLayout() ? 2 : 4;
        tableList.setLayoutManager(new GridLayoutManager(activity, colNumber));
        listAdapter = new SaleAdapter(activity, orders, new BillHolder.BillListener() {
            @Override
            public void onBillClick(SaleOrder order) {
                autoSelect = true;
                openFromOrder(order);
            }

            @Override
            public void onBillLongClick(SaleOrder order) {
                showTableActionDialog(order);
            }
        });
        tableList.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        topView = view.findViewById(R.id.image_create_table);
        emptyView = view.findViewById(R.id.image_notifi_bill);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.list_area);
        this.tableList = (RecyclerView) view.findViewById(R.id.list_table);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        this.tableList.setLayoutManager(new GridLayoutManager(activity, this.maxRetries));
        this.errorText = (TextView) view.findViewById(R.id.error);
        this.progressBar = (ProgressBar) view.findViewById(R.id.loading);

        allTableLabel = (TextView) view.findViewById(R.id.fillter_bill);
        this.toggleSwitch = (SwitchCompat) view.findViewById(R.id.fillter_table);
        return view;
    }

    /**
     * Show dialog choose action with bill: show bill or select table
     * @param order: bill
     */
    protected void showTableActionDialog(SaleOrder order) {
        // Default items are skipped and cleared so that the menu holds just these two entries,
        // whose positions 0 and 1 onBillMenuSelected relies on.
        ContextMenuDialogFragment menu = new ContextMenuDialogFragment();
        ArrayList<MenuItem2> items = new ArrayList<>();

        MenuItem2 item = new MenuItem2();
        item.setTitle( App.getInstance().getResourceText(R.string.view_bill));
        item.setId(0);
        items.add(item);

        item = new MenuItem2();
        item.setTitle( App.getInstance().getResourceText(R.string.go_table));
        item.setId(1);
        items.add(item);
        menu.setSkipDefaultItems(true);
        menu.getItems().clear();
        menu.getItems().addAll(items);

        menu.setTitleText(order.getTableName());
        menu.setListener((menuId, index) -> onBillMenuSelected(order, menuId, index));
        menu.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Shows the bill detail dialog.
     * @param order
     */
    protected void showBillDialog(SaleOrder order) {
        SaleDetailDialog dialog = SaleDetailDialog.newInstance(order, () -> doNothing());
        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    /****************************** UI behavior ******************************/
    @Override
    public void onResume() {
        super.onResume();
        // On each resume, settings are refreshed only when sync is enabled, read from the device
        // rather than from userConfig.
        if (App.getInstance().getDevice().getExtraData().isSyncEnabled()) {
            this.settingsStore.refresh();
        }
        this.refreshAreaView();
        this.updateEmptyView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // Listeners and the area adapter are in place before any data arrives, and the grid starts
        // in bill mode. Areas and all bills are requested before onRefreshData queues the periodic
        // refresh.
        super.onViewCreated(view, bundle);
        bindListeners();
        setupAreaList();
        onBillModeShown();
        loadAreas();
        updateEmptyView();
        loadOrders("");
        onRefreshData();
    }

    /**
     * Picks the phone or the regular area layout.
     */
    @Override
    protected int getLayoutId() {
        if (App.getInstance().getDevice().getExtraData().isPhoneLayout()) {
            return R.layout.fragment_area_phone;
        } else {
            return R.layout.fragment_area;
        }
    }

    @Override
    protected void applyOrders(ArrayList<SaleOrder> result) {
        // After the base class applies the orders, the table adapter is notified and the grid
        // re-laid out, but only once setupTableList has created that adapter.
        super.applyOrders(result);
        if (this.tableAdapter2 != null) {
            this.tableAdapter2.notifyDataSetChanged();
            this.tableList.requestLayout();
        }
    }

    @Override
    protected void onRefreshData() {
        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }
        if (this.tableAdapter2 != null) {
            this.tableAdapter2.notifyDataSetChanged();
        }
        // Removing before posting keeps at most one refreshTask pending, however often this runs;
        // the next refresh fires 60 seconds later.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 60_000);
    }
}
