/*
 * Shows a store's order history for a date range, filtered by transaction text, employee, table
 * and optionally one menu item, in a single RecyclerView with two modes. With itemIdFilter empty,
 * reload attaches a SaleItemAdapter over orders and fetches change logs; with an item chosen, it
 * attaches a SaleDetailAdapter over itemDetails and fetches sale details for that item. Filter
 * state lives in fromDate, toDate, searchText, employeeId, tableId and itemIdFilter, and each
 * filter control writes its field before reloading. onCreate prepares caches, the API and config,
 * onCreateView binds views, and onViewCreated sets today's range, starts the first load and
 * attaches the adapters.
 */
package com.norrevik.fabipda.fragment.orderhistory;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.DateRangeUtils;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.fragment.dialog.SaleDetailDialog;
import com.norrevik.fabipda.holder.order.ChangeLogHolder;
import com.norrevik.fabipda.holder.order.SaleChangeLogHolder;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleChange;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ReprintUtils;

import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.response.DmChangeSaleLogListResponse;
import app.response.RestAllDmItemListResponse;
import app.response.RestAllDmSaleDetailSaleListResponse;
import app.session.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ui.SaleDetailAdapter;
import ui.SaleItemAdapter;

import decoration.DividerDecoration;

public class OrderHistoryFragment extends BaseFragment {

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView errorText;
    private RecyclerView orderList;
    private SaleItemAdapter orderAdapter;
    private ArrayList<SaleChange> orders = new ArrayList<>();
    private ArrayList<User> employees = new ArrayList<>();
    private DeviceConfig userConfig;
    /**
     * Both dates are strings in DateUtils.dateTimeSecondsDashFormat; the loaders parse them back
     * into long values for the request.
     */
    protected String fromDate = "";
    private ImageView backButton;
    private ItemDatabase employeeCache;
    protected String toDate = "";
    private TextView headerText;
    private View headerLayout;
    private ArrayList<MenuItem2> items = new ArrayList<>();
    private PosClientApi apiService;
    private View itemLayout;
    private TextView itemIdText;
    private View clearItemButton;
    private EditText tranIdInput;
    private View searchView;
    private ArrayList<DiningTable> tables = new ArrayList<>();
    private TableDao tableCache;
    private TextView tableText;
    private ArrayList<DmSaleDetail> itemDetails = new ArrayList<>();
    private SaleDetailAdapter itemDetailAdapter;
    private TextView employeeText;
    private TextView dateText;
    /**
     * Filter values sent with each request; an empty string is what the 'all' menu choice and the
     * clear button store.
     */
    private String searchText = "";
    private String tableId = "";
    private String employeeId = "";
    private String itemIdFilter = "";
    private ArrayList<MenuItem2> extraItems = new ArrayList<>();
    public String searchHint = "";

    /**
     * Fetches change logs for the current filters in order mode; both success and error end in
     * showOrders. The swipe spinner is stopped because progressBar shows the loading state
     * instead. fromDate is parsed to milliseconds, while toDate goes through
     * DateUtils.parseEndOfDay.
     */
    private void loadOrders() {
        progressBar.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        ApiRequest apiReq = new ApiRequest();
        DeviceInfo device = App.getInstance().getDevice();
        String brandId = device.getBrandId();
        String coId = device.getCompanyId();
        String storeId = device.getStoreId();
        String devCode = device.getDeviceCode();
        long f = DateUtils.parseDateTimeSeconds(fromDate).getTime();
        long t = DateUtils.parseEndOfDay(toDate);
        apiReq.execute(apiService.getChangeSaleLogs(devCode, storeId, brandId, coId, f, t, searchText, employeeId, tableId),
                data -> onOrdersLoaded((DmChangeSaleLogListResponse) data),
                ex -> onOrdersError(ex));
    }

    /**
     * A failed request clears the list and shows the error text.
     */
    private void onOrdersError(ApiException ex) {
        showOrders(null);
    }

    private void onOrdersLoaded(DmChangeSaleLogListResponse data) {
        showOrders(data.getData());
    }

    /**
     * Item-mode counterpart of loadOrders: it uses the same device ids, dates and filters plus
     * itemIdFilter, and its results go to showItemDetails.
     */
    private void loadOrdersByItem() {
        progressBar.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
        ApiRequest apiReq = new ApiRequest();
        DeviceInfo device = App.getInstance().getDevice();
        String brandId = device.getBrandId();
        String coId = device.getCompanyId();
        String storeId = device.getStoreId();
        String devCode = device.getDeviceCode();
        long f = DateUtils.parseDateTimeSeconds(fromDate).getTime();
        long t = DateUtils.parseEndOfDay(toDate);
        apiReq.execute(apiService.getSaleDetailsByItem(devCode, storeId, brandId, coId, f, t, searchText, employeeId, tableId, itemIdFilter),
                data -> onItemDetailsLoaded((RestAllDmSaleDetailSaleListResponse) data),
                ex -> onItemDetailsError(ex));

    }

    private void onItemDetailsError(ApiException ex) {
        showItemDetails(null);
    }

    private void onItemDetailsLoaded(RestAllDmSaleDetailSaleListResponse data) {
        showItemDetails(data.getData());
    }

    /**
     * Maps a popup title back to an employee id. The 'all' title clears the filter. Otherwise the
     * first employee with that exact name wins, so duplicate names resolve to the earliest in the
     * list, and a name with no match keeps the previous id and label. Both paths reload.
     */
    private void onEmployeeSelected(String name) {
        if (App.getInstance().getResourceText(R.string.tat_ca).equals(name)) {
            employeeId = "";
            employeeText.setText("");
        } else {
            for (User emp : employees) {
                if (emp.getName().equals(name)) {
                    employeeId = emp.getId();
                    employeeText.setText(emp.getName());
                    break;
                }
            }
            reload();
            return;

        }

        reload();

    }

    /**
     * Same title-to-id lookup as onEmployeeSelected, applied to the tables loaded from the local
     * cache.
     */
    private void onTableSelected(String name) {
        if (App.getInstance().getResourceText(R.string.tat_ca).equals(name)) {
            tableId = "";
            tableText.setText("");
        } else {
            for (DiningTable emp : tables) {
                if (emp.getName().equals(name)) {
                    tableId = emp.getId();
                    tableText.setText(emp.getName());
                    break;
                }
            }
            reload();
            return;

        }

        reload();

    }

    /**
     * Employees come from the server by company and brand, unlike tables and items, which are read
     * from the local caches.
     */
    private void loadEmployees() {
        DeviceInfo device = App.getInstance().getDevice();
        String brandId = device.getBrandId();
        String coId = device.getCompanyId();
        ApiRequest apiReq = new ApiRequest();
        apiReq.execute(apiService.getEmployees(coId, brandId),
                data -> onEmployeesLoaded((RestAllDmItemListResponse) data), ex -> onEmployeesError(ex));

    }

    private void onEmployeesError(ApiException ex) {
        setEmployees(null);
    }

    private void onEmployeesLoaded(RestAllDmItemListResponse data) {
        setEmployees(data.getData());
    }

    /**
     * Replaces items with the cached menu items; a null result leaves the list empty. This list is
     * the one handed to the item filter dialog.
     */
    private void loadCachedItems() {
        items.clear();
        ArrayList<MenuItem2> temp = employeeCache.getItems();
        if (temp != null) {
            items.addAll(temp);
        }

    }

    private void loadCachedTables() {
        tables.clear();
        ArrayList<DiningTable> temp = tableCache.getTables();
        if (temp != null) {
            tables.addAll(temp);
        }

    }

    /**
     * Builds a fresh order-mode adapter over orders and swaps it onto orderList. A reprint-log row
     * goes to reprinting with no detail. Any other row opens the detail dialog for the new sale
     * when the log has one, otherwise for the original order, and passes the payment flag along.
     */
    private void setupOrderAdapter() {
        orderAdapter = new SaleItemAdapter(activity, orders, new SaleChangeLogHolder.SaleChangeLogListener() {
            @Override
            public void onSaleClicked(SaleChange sale) {
                if (sale.isReprintLog()) {
                    openSaleDetail(sale.getSaleOrder(), null);
                } else {
                    SaleOrder saleOrder = sale.hasNewSale() ? sale.getNewSale() : sale.getSaleOrder();
                    openOrderDetail(saleOrder, sale.isPayment());
                }
            }

            @Override
            public void onSubItemClicked(SaleChange sale, DmSaleDetail saleDetail) {
                // Reprints one line against SaleOrder.copyOf of the log's order rather than the
                // log's own object.
                SaleOrder saleOrder = SaleOrder.copyOf(sale.getSaleOrder());
                openSaleDetail(saleOrder, saleDetail);
            }
        });
        // Drops the divider left by the previous adapter so that switching modes doesn't stack
        // decorations; only index 0 is removed, so at most one decoration is expected to be
        // present.
        if (orderList.getItemDecorationCount() > 0) {
            orderList.removeItemDecorationAt(0);
        }
        // A new decoration is made for each adapter because it takes the adapter in its
        // constructor.
        DividerDecoration itemDecoration = new DividerDecoration(orderAdapter);
        orderList.addItemDecoration(itemDecoration);
        orderList.setAdapter(orderAdapter);
        orderAdapter.notifyDataSetChanged();

    }

    private void setupItemAdapter() {
        // Item-mode adapter; its listener overrides no methods.
        itemDetailAdapter = new SaleDetailAdapter(activity, itemDetails, new ChangeLogHolder.ChangeLogListener() {
        });
        if (orderList.getItemDecorationCount() > 0) {
            orderList.removeItemDecorationAt(0);
        }
        DividerDecoration itemDecoration = new DividerDecoration(itemDetailAdapter);
        orderList.addItemDecoration(itemDecoration);
        orderList.setAdapter(itemDetailAdapter);
        itemDetailAdapter.notifyDataSetChanged();
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> {
            onBackClicked(v);
        });
        swipeRefresh.setOnRefreshListener(() -> {
            onRefresh();
        });
        dateText.setOnClickListener((View v) -> {
            onDateClicked(v);
        });
        employeeText.setOnClickListener(v -> {
            onEmployeeClicked(v);
        });
        tableText.setOnClickListener(v -> {
            onTableClicked(v);
        });
        itemIdText.setOnClickListener(v -> {
            onItemClicked(v);
        });
        // Every edit of the transaction box goes through the debounce in onSearchTextChanged.
        tranIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchTextChanged(s.toString());
            }
        });
    }

    /**
     * Also does the first-load setup: it sets the range to today from getStartOfDay to
     * getEndOfDay, starts loadOrders, shows the item filter row only when the setting allows it,
     * and fills employees, tables and items.
     */
    private void setupHeader() {
        headerText.setText(activity.getString(R.string.order_history));
        // Applies the coloured header styling only when App.isEnabled returns true.
        if (App.getInstance().isEnabled()) {
            headerLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_bar));
            headerText.setTextColor(getResources().getColor(R.color.white));
            headerText.setGravity(Gravity.CENTER);
            backButton.setImageResource(R.drawable.back_white);
        }
        Date t = getStartOfDay();
        Date dFrom = t;
        fromDate = DateUtils.dateTimeSecondsDashFormat.format(dFrom);
        Date d1 = getEndOfDay();
        toDate = DateUtils.dateTimeSecondsDashFormat.format(d1);
        dateText.setText(DateRangeUtils.formatDateRange(fromDate, toDate));
        loadOrders();
        itemLayout.setVisibility(App.getInstance().getDataStore().getSettings().isShowItemFilter() ? View.VISIBLE : View.GONE);
        loadEmployees();
        loadCachedTables();
        loadCachedItems();
        clearItemButton.setOnClickListener(v -> {
            onClearItemClicked(v);
        });
    }

    private void showDatePicker() {
        // The picker's second argument becomes fromDate and its third becomes toDate; see
        // onDatesSet.
        DateRangeUtils.showDateMenu(activity, dateText, (ds, f, t) -> {
            onDatesSet(ds, f, t);
        });
    }

    /**
     * Single switch point between the modes. A non-empty itemIdFilter swaps in the item adapter
     * and fetches by item; anything else swaps in the order adapter and fetches change logs.
     * Rebuilding the adapter each time keeps the divider decoration matched to the list's current
     * adapter.
     */
    private void reload() {
        if (!TextUtils.isEmpty(itemIdFilter)) {
            setupItemAdapter();
            loadOrdersByItem();
        } else {
            setupOrderAdapter();
            loadOrders();
        }

    }

    // Debounces reloading while the transaction id is being typed
    protected void onSearchTextChanged(String txt) {
        // Cancelling the pending run before reposting means only the last edit in a burst triggers
        // a reload. For example, typing 1, 2 and 3 with under 700 ms between keys gives a single
        // reload with searchText "123", 700 ms after the 3.
        handler.removeCallbacks(reloadRunnable);
        searchText = txt;
        handler.postDelayed(reloadRunnable, 700);
    }

    private void onBackClicked(View v) {
        activity.onBackPressed();


    }

    private void onRefresh() {
        reload();


    }

    private void onDateClicked(View v) {
        showDatePicker();


    }

    private void onEmployeeClicked(View v) {
        showEmployeePopup();

    }

    private void onTableClicked(View v) {
        showTablePopup();

    }

    /**
     * Does directly what reload does for an empty filter, after also clearing the label and hiding
     * the clear button.
     */
    private void onClearItemClicked(View v) {
        itemIdFilter = "";
        itemIdText.setText("");
        updateClearItemVisibility();
        setupOrderAdapter();
        loadOrders();

    }

    private void onItemClicked(View v) {
        showItemFilterDialog();

    }


    /**
     * Despite the names, t holds the start and f the end; both are reformatted into the dash
     * format before reloading.
     */
    private void onDatesSet(String dt, Calendar t, Calendar f) {
        fromDate = DateUtils.dateTimeSecondsDashFormat.format(t.getTime());
        toDate = DateUtils.dateTimeSecondsDashFormat.format(f.getTime());
        dateText.setText(DateRangeUtils.formatDateRange(fromDate, toDate));

        reload();
    }

    /**
     * Menu items are matched by title, not by id; returning false leaves the click unconsumed.
     */
    private boolean onEmployeeMenuItem(MenuItem item) {
        onEmployeeSelected(item.getTitle().toString());
        return false;
    }

    /**
     * Kept as one shared instance so that removeCallbacks in onSearchTextChanged can cancel an
     * earlier posting.
     */
    protected Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    /**
     * Empty body, used as the callback passed to the order detail dialog.
     */
    private static void noop() {

    }

    private boolean onTableMenuItem(MenuItem item) {
        onTableSelected(item.getTitle().toString());
        return false;
    }

    /**
     * Null marks a failure: the list is emptied and the error text shown. A non-null list, even an
     * empty one, hides the error text.
     */
    private void showOrders(ArrayList<SaleChange> data) {
        progressBar.setVisibility(View.GONE);
        orders.clear();
        if (data != null) {
            errorText.setVisibility(View.GONE);
            orders.addAll(data);
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
        orderAdapter.notifyDataSetChanged();
    }

    /**
     * Takes no arguments; all state is set up in the lifecycle methods.
     */
    public static OrderHistoryFragment newInstance() {
        OrderHistoryFragment fragment = new OrderHistoryFragment();

        return fragment;
    }

    /**
     * The clear button is visible only while an item filter is set.
     */
    private void updateClearItemVisibility() {
        clearItemButton.setVisibility(TextUtils.isEmpty(itemIdFilter) ? View.GONE : View.VISIBLE);
    }

    /**
     * Item-mode counterpart of showOrders, with the same rule that null means an error.
     */
    private void showItemDetails(ArrayList<DmSaleDetail> data) {
        progressBar.setVisibility(View.GONE);
        itemDetails.clear();
        if (data != null) {
            errorText.setVisibility(View.GONE);
            itemDetails.addAll(data);
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
        itemDetailAdapter.notifyDataSetChanged();
    }

    /**
     * Null leaves the employee list empty, so the popup then offers only the 'all' entry.
     */
    private void setEmployees(ArrayList<User> data) {
        employees.clear();
        if (data != null) {
            employees.addAll(data);

            DebugLog.logWarning(tag, "Size employee: " + employees.size());
        }

    }

    private void showEmployeePopup() {
        PopupMenu popup = new PopupMenu(activity, employeeText, Gravity.TOP);
        // The 'all' entry and the first employee both get id 0, which has no effect because
        // selection goes by title.
        popup.getMenu().add(0, 0, 0, App.getInstance().getResourceText(R.string.tat_ca));
        for (int i = 0; i < employees.size(); i++) {
            popup.getMenu().add(i, i, i, employees.get(i).getName());
        }
        popup.setOnMenuItemClickListener(item -> onEmployeeMenuItem(item));
        popup.show();
    }

    private void showItemFilterDialog() {
        // Passes the current item filter and the fragment's items list. Picking an item stores its
        // name as the label and its id as itemIdFilter, so a non-empty id sends reload into item
        // mode; the clear button is shown afterwards.
        OrderFilterDialog dialog = new OrderFilterDialog(activity, itemIdFilter, items) {
            @Override
            public void onItemPicked(MenuItem2 item) {
                itemIdText.setText(item.getItemName());
                itemIdFilter = item.getItemId();
                reload();
                updateClearItemVisibility();
                dismiss();
            }
        };
        dialog.show();

    }

    private void openOrderDetail(SaleOrder saleOrder, boolean isPayment) {
        // Passes isPayment through to SaleDetailDialog.newInstanceWithPayments; the supplied
        // callback does nothing.
        SaleDetailDialog.newInstanceWithPayments(saleOrder, () -> {
            noop();

        }, isPayment).show(activity.getSupportFragmentManager(), tag);

    }

    private void showTablePopup() {
        PopupMenu popup = new PopupMenu(activity, tableText, Gravity.TOP);
        popup.getMenu().add(0, 0, 0, App.getInstance().getResourceText(R.string.tat_ca));
        for (int i = 0; i < tables.size(); i++) {
            popup.getMenu().add(i, i, i, tables.get(i).getName());
        }
        popup.setOnMenuItemClickListener(item -> onTableMenuItem(item));
        popup.show();
    }

    /**
     * Reprinting is delegated to ReprintUtils; detail is null when a whole reprint-log row is
     * tapped.
     */
    private void openSaleDetail(SaleOrder saleOrder, DmSaleDetail detail) {
        ReprintUtils.reprintItem(activity, saleOrder, detail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the views on the view the base class returns; the search bar is hidden from the
        // start.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        backButton = (ImageView) v.findViewById(R.id.btn_icon1);
        headerText = (TextView) v.findViewById(R.id.header_text);
        headerLayout = (View) v.findViewById(R.id.relativeLayout_header);
        orderList = (RecyclerView) v.findViewById(R.id.listRecyle);
        orderList.setLayoutManager(new LinearLayoutManager(activity));
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refesh);
        dateText = (TextView) v.findViewById(R.id.date);
        errorText = (TextView) v.findViewById(R.id.error);
        progressBar = (ProgressBar) v.findViewById(R.id.loading);
        searchView = (View) v.findViewById(R.id.search);
        searchView.setVisibility(View.GONE);
        employeeText = (TextView) v.findViewById(R.id.employee);
        tableText = (TextView) v.findViewById(R.id.table);
        tranIdInput = (EditText) v.findViewById(R.id.tran_id);
        itemIdText = (TextView) v.findViewById(R.id.item_id);
        itemLayout = (View) v.findViewById(R.id.layout_item);
        clearItemButton = (View) v.findViewById(R.id.clear_item);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: setupHeader sets the dates and issues the first loadOrders. Both adapters
        // are then built so that showOrders and showItemDetails each have one to notify, with the
        // order adapter attached last so that order mode is what appears.
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
        setupHeader();
        setupItemAdapter();
        setupOrderAdapter();
    }

    @Override
    protected int getLayoutId() {
        // Relies on userConfig, which onCreate sets.
        return userConfig.isEnableUiPhone() ? R.layout.fragment_order_history_phone : R.layout.fragment_order_history;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Gets the table and item caches, the POS API client and the device config that
        // getLayoutId reads.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        tableCache = TableDao.getInstance(activity);
        employeeCache = ItemDatabase.getInstance(activity);
        apiService = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
        userConfig = App.getInstance().getDevice().getConfig();
    }


}
