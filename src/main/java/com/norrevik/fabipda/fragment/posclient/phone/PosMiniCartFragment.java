/*
 * Runs the phone point-of-sale cart screen. It shows a grid of menu items with an optional
 * category list and a search box, plus a bar with the cart's item count and total. A tap on an
 * item goes to a customization, unit, detail or direct-add path into orderManager, and each change
 * ends in onItemsChanged, which refreshes the cart bar. onCreate builds the data access objects
 * and the sale wrapper, onCreateView binds the views, and onActivityCreated wires listeners and
 * builds the grid, in that order. Saving goes through finishOrderFlow after actionMode is set,
 * using either the POS API path or the local server path.
 */
package com.norrevik.fabipda.fragment.posclient.phone;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleChangeTracker;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.bussiness.SaleService;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.ExtraVatDialog;
import com.norrevik.fabipda.dialog.TextAlertDialog;
import com.norrevik.fabipda.fragment.dialog.CountPeopleDialog;
import com.norrevik.fabipda.fragment.dialog.CustomSaleDialog;
import com.norrevik.fabipda.fragment.dialog.InputUnitDialog;
import com.norrevik.fabipda.fragment.dialog.SaleChangeLogDialog;
import com.norrevik.fabipda.fragment.order.ItemDetailFragment;
import com.norrevik.fabipda.fragment.order.ToppingDescDialog;
import com.norrevik.fabipda.fragment.order.ToppingSelectFragment;
import com.norrevik.fabipda.fragment.posclient.base.BaseMergeOrderFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.RequestDeleteFragment;
import com.norrevik.fabipda.model.customization.CustomizationOptions;
import com.norrevik.fabipda.model.item.DmSectionItemType;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.sale.VatInvoiceInfo;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.model.table.AreaInfo;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ItemRemovalUtils;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import network.KdsWebSocketClient;
import app.device.DeviceConfig;
import common.Analytics;
import broadcast.BroadcastActions;

/**
 * Fields used without a declaration here, such as orderManager, orderService, actionMode,
 * itemAdapter, handler, gridManager, sectionTypes, itemList, allItemsCache and gridInitialized,
 * are inherited from BaseMergeOrderFragment and shared with it.
 */
public class PosMiniCartFragment extends BaseMergeOrderFragment {


    private View rootView, countPeopleView, headerView;
    protected LayoutInflater inflater;
    private TextView createSaleButton, countCartText, headerText, numberPersonText, bookingCodeText;
    protected TextView cartText;
    /**
     * This field hides the base class's tableDao, which has a different type. Area lookups use
     * this AreaDataSource, and table lookups go through super.tableDao, which onCreate sets to the
     * TableDao.
     */
    private AreaDataSource tableDao;
    private EditText searchEdit;
    private LinearLayoutManager linearLayoutManager;
    private View controlCartView;
    private ImageView clearButton, deleteCartButton, btnIcon1, requestDeleteButton, addItemButton;
    protected ImageView orderHistoryButton, statusPrintIcon;
    /**
     * Kept so that opening the custom sale dialog again can first dismiss a copy that is still
     * added.
     */
    private CustomSaleDialog customizationFragment;
    /**
     * Stays null unless the sale had been printed at least once when initBusiness ran;
     * logSaleChange skips the check while it is null.
     */
    private SaleChangeTracker saleChangeChecker;
    /**
     * Set for 500 ms after a customization dialog opens, so that a second quick tap on an item
     * with options does not open another dialog.
     */
    private boolean addingItem = false;
    /**
     * Counts failed server checks since the last reset. The first three failures show a toast, and
     * from the fourth on the lost-connection dialog appears. Only that dialog's cancel button sets
     * the count back to zero.
     */
    private int failedConnectCount = 0;
    /**
     * Holds the latest query passed to scheduleSearch. Both searchRunnable and onMergeLoaded read
     * it, so a query typed before the grid is ready is still applied.
     */
    public String searchText = "";
    /**
     * Posted with a delay by scheduleSearch. An empty query hides the keyboard and the clear icon,
     * and puts the full cached item list back into the grid.
     */
    protected Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            if (searchText.length() > 0) {
                applySearchFilter();
            } else {
                Utilities.hideKeyboard(rootView, activity);
                clearButton.setVisibility(View.GONE);
                itemList.clear();
                itemList.addAll(allItemsCache);
                refreshItemList();
                // refreshItemList clears this flag as well. It is cleared again after that call so
                // the next non-empty search rebuilds the grid before filtering.
                gridInitialized = false;
            }
        }

    };

    /**
     * Walks the sections from last to first and returns the first one whose own index plus
     * startIndex is at or below pos. For example, if section 1 has startIndex 4, its position is
     * 5: pos 5 maps to section 1, and pos 4 falls through to section 0. The method returns null
     * for an empty list or a position before the first section.
     */
    private DmSectionItemType findSectionAt(int pos) {

        for (int i = sectionTypes.size() - 1; i >= 0; --i) {
            DmSectionItemType section = (DmSectionItemType) sectionTypes.get(i);
            int count = i + section.getStartIndex();
            if (count <= pos) {
                return section;
            }
        }
        return null;
    }

    /**
     * The layout depends on isShowCategory, the same flag refreshItemList checks before building
     * sections.
     */
    @Override
    protected int getLayoutId() {
        DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
        // refreshItemList checks the same flag, so section setup only happens with this layout.
        if (deviceConfig.isShowCategory()) {
            return R.layout.fragment_ta_posmini;
        } else {
            return R.layout.fragment_ta_posmini_no_cate;
        }

    }

    /**
     * Sections and the category list are built only when categories are not hidden and
     * isShowCategory is on; any other setting gets the plain item recycler.
     */
    protected void refreshItemList() {
        DeviceConfig deviceConf = App.getInstance().getDevice().getDeviceConfig();
        if (deviceConf.isCategoryHidden()) {
            setupRecycler();
        } else {
            if (!deviceConf.isShowCategory()) {
                setupRecycler();
            } else {
                setupSections();
                scheduleCheck();
            }
        }
        gridInitialized = false;
    }

    /**
     * Adds the detail from the item detail picker through addDiscount, the same call the other
     * detail callbacks use, and then refreshes the cart bar.
     */
    private void addDetailFromPicker(DmSaleDetail itemDetail1) {
        orderManager.addDiscount(itemDetail1);
        onItemsChanged();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadingView = view.findViewById(R.id.loading);
        controlCartView = view.findViewById(R.id.controlcart);
        createSaleButton = (TextView) view.findViewById(R.id.create_custome_sale);
        cartText = (TextView) view.findViewById(R.id.cart);
        // spanCount is set in onCreate, from the device column count with 3 as the fallback, so
        // this grid relies on onCreate having run first.
        gridManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(gridManager);
        countCartText = (TextView) view.findViewById(R.id.count_cart);
        sectionList = (RecyclerView) view.findViewById(R.id.recyle_category);
        linearLayoutManager = new LinearLayoutManager(activity);
        sectionList.setLayoutManager(linearLayoutManager);
        searchEdit = (EditText) view.findViewById(R.id.search);
        clearButton = (ImageView) view.findViewById(R.id.clear);
        deleteCartButton = (ImageView) view.findViewById(R.id.delete_cart);
        btnIcon1 = (ImageView) view.findViewById(R.id.btn_icon1);
        headerView = view.findViewById(R.id.header);
        headerText = (TextView) view.findViewById(R.id.header_text);
        requestDeleteButton = (ImageView) view.findViewById(R.id.request_delete);
        addItemButton = (ImageView) view.findViewById(R.id.add_item);
        rootView = view;
        countPeopleView = view.findViewById(R.id.count_people);
        numberPersonText = (TextView) view.findViewById(R.id.number_person);
        orderHistoryButton = (ImageView) view.findViewById(R.id.order_history);
        bookingCodeText = (TextView) view.findViewById(R.id.booking_code);
        statusPrintIcon = (ImageView) view.findViewById(R.id.status_print);
        return view;
    }

    /**
     * When mustShow is true the dialog cannot be cancelled and has no close icon, so a count must
     * be entered. The count goes into the sale info. The label prefix is left out only when a
     * custom people label is on and categories are not shown; then it reads ": 4" instead of, for
     * example, "label: 4".
     */
    private void showPeopleCountDialog(boolean mustShow) {
        CountPeopleDialog peopleDialog = new CountPeopleDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.mess_people_in_table);
            }

            @Override
            public void onCountConfirmed(int count) {
                orderManager.getSale().getSaleInfo().setPeopleCount(count);
                DeviceConfig deviceConf = App.getInstance().getDevice().getDeviceConfig();
                if (!deviceConf.isCustomPeopleLabel()) {
                    numberPersonText.setText(App.getInstance().getResourceText(R.string.so_nguoi) + ": " + count);
                } else {

                    if (deviceConf.isShowCategory()) {
                        numberPersonText.setText(App.getInstance().getResourceText(R.string.so_nguoi) + ": " + count);
                    } else {
                        numberPersonText.setText("" + ": " + count);
                    }

                }
                dismiss();
            }

            @Override
            public void onCloseClicked() {
                dismiss();
            }

        };
        if (mustShow) {
            peopleDialog.setCancelable(false);
            peopleDialog.hideCloseIcon();
        }
        peopleDialog.show();
    }

    /**
     * Requires the EXPORT_VAT.EXPORT permission. Confirming stores the customer's VAT info on the
     * sale, sets actionMode 3 and runs the save flow.
     */
    @Override
    protected void onInvoiceRequested() {
        if (App.getInstance().getConfigManager().hasPermission("EXPORT_VAT.EXPORT")) {
            ExtraVatDialog extraDlg = new ExtraVatDialog(activity, orderManager.getSale().getVatInfo(), null) {
                @Override
                public void onCustomerConfirmed(VatInvoiceInfo customer) {
                    actionMode = 3;
                    orderManager.getSale().setVatInfo(customer);
                    finishOrderFlow();
                }
            };
            extraDlg.setExportVatText(R.string.save_information);
            extraDlg.setNoVatText(R.string.no_receipt);
            extraDlg.show();
        } else {
            ToastUtils.showToast(R.string.mess_permission);
        }

    }

    /**
     * On destroy the sale is brought up to date with its changes if none are recorded yet, then
     * saved and announced with a refresh broadcast.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshData();
    }

    private void refreshData() {
        ensureSaleLoaded();
        syncSaleData();
    }

    /**
     * Jumps the grid to the section's position without animation and marks that section in the
     * category list.
     */
    @Override
    protected void onSectionUnselected(int position, DmSectionItemType section) {
        gridManager.scrollToPositionWithOffset(position, 0);
        sectionAdapter.selectedItem = section;
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Smooth-scrolls the item grid so that the chosen index moves to the top, using topScroller.
     */
    @Override
    protected void onSectionIndexSelected(int index) {
        topScroller.setTargetPosition(index);
        gridManager.startSmoothScroll(topScroller);
    }

    /**
     * Keeps the category list in step with the grid: the section of the first visible grid item
     * becomes the selected one, and the category list scrolls to it.
     */
    @Override
    protected void onScrolledToTop() {
        int itemPos = gridManager.findFirstVisibleItemPosition();
        sectionAdapter.selectedItem = findSectionAt(itemPos);
        sectionAdapter.notifyDataSetChanged();
        DmSectionItemType section = sectionAdapter.selectedItem;
        if (section != null) {
            int catPos = sectionTypes.indexOf(section);
            int catPos2 = linearLayoutManager.findFirstVisibleItemPosition();
            DebugLog.logDebug(tag, "Pos cate " + catPos + "/ " + catPos2);
            scrollToCategory(catPos);
        }
    }

    /**
     * Saves the current sale through SaleService and then broadcasts a refresh.
     */
    private void syncSaleData() {
        new SaleService(activity).saveSale(orderManager.getSale());
        Utilities.broadcastRefresh();
    }


    private void bindClickListeners() {
        clearButton.setOnClickListener(this::onClearSearchClick);
        deleteCartButton.setOnClickListener(this::onDeleteCartClick);
        createSaleButton.setOnClickListener(this::onCustomSaleClick);
        btnIcon1.setOnClickListener(this::onConfirmOrderClick);
        addItemButton.setOnClickListener(this::onAddItemClick);
        requestDeleteButton.setOnClickListener(this::onRequestDeleteClick);
        countPeopleView.setOnClickListener(this::onCountPeopleClick);
    }


    /**
     * Smooth-scrolls the category list, not the grid, to the given category using bottomScroller.
     */
    public void scrollToCategory(int index) {
        bottomScroller.setTargetPosition(index);
        linearLayoutManager.startSmoothScroll(bottomScroller);
    }

    /**
     * orderService is built from the sale as it stands at this point, and the unsaved-change
     * checks later ask it whether the sale differs. The change tracker is created only once, and
     * only for a sale printed at least once.
     */
    private void initBusiness() {
        orderService = new SaleDetailTracker(orderManager.getSale());
        if (orderManager.getSale().getSaleInfo().getPrintCount() >= 1 && this.saleChangeChecker == null) {
            this.saleChangeChecker = new SaleChangeTracker(orderManager.getSale());
        }
    }

    /**
     * bindCartInfo and bindClickListeners need the views found in onCreateView. onItemsChanged
     * sets the initial enabled state of the cart bar, and onTableMoved fills in the header for
     * table or quick sales.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindCartInfo();
        createHandler();
        refreshItemList();
        scheduleCheck();
        registerBroadcast();
        onItemsChanged();
        bindClickListeners();
        onTableMoved();
        applyCoupons();
        showBuffetChoice();
    }

    /**
     * setRetainInstance keeps this instance across configuration changes, so the saleOrder given
     * to newInstance and the objects built from it stay in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        orderDao = SaleDao.getInstance(activity);
        tableDao = AreaDataSource.getInstance(activity);
        super.tableDao = TableDao.getInstance(activity);
        itemRepository = ItemDatabase.getInstance(activity);
        // Wraps the saleOrder that newInstance put on the fragment, which must be set before
        // onCreate runs.
        orderManager = new SaleBussiness(saleOrder);
        initBusiness();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        spanCount = App.getInstance().getDevice().getDeviceConfig().getColumnCount();
        if (spanCount == 0) {
            spanCount = 3;
        }
    }

    private void bindCartInfo() {
        headerView.setVisibility(View.VISIBLE);
        SaleInfo orderInfo = orderManager.getSale().getSaleInfo();
        // The people count is shown only when the sale info exists and the count is above zero.
        // The prefix rule here differs from the dialog's: only isShowCategory decides it.
        if (orderInfo != null && orderInfo.getPeopleCount() > 0) {
            DeviceConfig deviceConf = App.getInstance().getDevice().getDeviceConfig();
            if (deviceConf.isShowCategory()) {
                numberPersonText.setText(App.getInstance().getResourceText(R.string.so_nguoi) + ": " + orderInfo.getPeopleCount());
            } else {
                numberPersonText.setText("" + ": " + orderInfo.getPeopleCount());
            }

        }
        StoreSettings storeConfig = App.getInstance().getDataStore().getStoreSettings();
        // The custom sale button is hidden when the store locks custom items or has sale option 0.
        if (storeConfig.isLockCustomItem() || storeConfig.hasSaleOption(0)) {
            createSaleButton.setVisibility(View.GONE);
        } else {
            createSaleButton.setVisibility(View.VISIBLE);
        }
        // Each edit forwards the full text to scheduleSearch, which debounces it.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                scheduleSearch(s.toString());
            }
        });

        controlCartView.setOnClickListener(this::onPayClick);

        orderHistoryButton.setOnClickListener(this::onOrderHistoryClick);

        if (!TextUtils.isEmpty(orderManager.getSale().getSaleInfo().getBookingCode())) {
            bookingCodeText.setVisibility(View.VISIBLE);
            bookingCodeText.setText(App.getInstance().getResourceText(R.string.booking_code) + " " + orderManager.getSale().getSaleInfo().getBookingCode());
            // The cast requires the booking code view to sit in a RelativeLayout. Its start margin
            // is cleared once the code is shown.
            ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) bookingCodeText.getLayoutParams();
            params.setMarginStart(0);
            bookingCodeText.setLayoutParams(params);
        }
        // The print status icon appears only after at least one print, with one image for print
        // type 0 and another for any other type.
        if (orderInfo.getPrintCount() > 0) {
            if (orderInfo.getPrintType() == 0) {
                statusPrintIcon.setImageResource(R.drawable.icon_print_food_check);
            } else {
                statusPrintIcon.setImageResource(R.drawable.icon_print_temprice);
            }
            statusPrintIcon.setVisibility(View.VISIBLE);
        } else {
            statusPrintIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the tracker sees any difference from the sale it was built with.
     */
    private boolean isOrderLocked() {
        return orderService.hasAnyChange(orderManager.getSale());
    }


    //-------------------------
    // ACTION HANDLERS
    //-------------------------

    private void onClearSearchClick(View v) {
        searchEdit.setText("");
    }

    private void onDeleteCartClick(View v) {
        confirmClearCart();
    }

    private void onCustomSaleClick(View v) {
        onDetailSelectedAction();
    }

    /**
     * actionMode 0 marks a plain confirm. A changed sale asks for confirmation first, and an
     * unchanged one leaves at once.
     */
    private void onConfirmOrderClick(View v) {
        actionMode = 0;
        if (isOrderLocked()) {
            confirmSubmitOrder();
        } else {
            leaveScreen();
        }
    }

    private void onAddItemClick(View v) {
        // Adding items through the popup menu is refused while there are unsaved changes, and also
        // when the cart has no items.
        if (orderService.hasAnyChange(orderManager.getSale())) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_modify_if_edit);
        } else if (orderManager.hasItems()) {
            showPopupMenu(addItemButton);
        } else {
            ToastUtils.showResourceToast(App.getInstance(), R.string.cart_not_empty);
        }
    }

    private void onRequestDeleteClick(View v) {
        // Request-delete is refused while there are unsaved changes.
        if (orderService.hasAnyChange(orderManager.getSale())) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_modify_if_edit);
        } else {
            showMoreItemsDialog();
        }
    }

    private void onCountPeopleClick(View v) {
        showPeopleCountDialog(false);
    }

    private void onPayClick(View v) {
        // Payment is refused above 1E09. A total of 1,000,000,001 shows the toast, while exactly
        // 1,000,000,000 still opens the cart dialog.
        if (orderManager.getSale().getTotalAmount() > 1E09) {
            ToastUtils.showToast(R.string.max_amount_not_pay);
        } else {
            onAfterBind();
        }
    }

    private void onOrderHistoryClick(View v) {
        showOrderHistory();
    }

    private void showOrderHistory() {
        // Viewing the history needs the POS_HISTORY.VIEW permission. The dialog's callback does
        // nothing.
        if (App.getInstance().getConfigManager().hasPermission("POS_HISTORY.VIEW")) {
            SaleChangeLogDialog.newInstance(orderManager.getSale(),
                    () -> doNothing()).show(activity.getSupportFragmentManager(), tag);
        } else {
            ToastUtils.showToast(R.string.mess_permission);
        }
    }

    private static void doNothing() {
    }

    //-------------------------
    // DATA PROCESSING
    //-------------------------

    protected void scheduleSearch(String query) {
        // Removes the pending search before reposting it, so a run of keystrokes less than 700 ms
        // apart causes one search with the final text.
        handler.removeCallbacks(searchRunnable);
        searchText = query;
        handler.postDelayed(searchRunnable, 700);
    }

    private void applySearchFilter() {
        clearButton.setVisibility(View.VISIBLE);
        // setupItemGrid may not set gridInitialized straight away. The filter then runs only after
        // onMergeLoaded, which applies the current searchText once the grid is ready.
        if (!gridInitialized) {
            setupItemGrid();
        }
        if (gridInitialized) {
            // Filtering starts from allItemsCache, so each query runs against the full item list
            // rather than the result of the previous filter.
            itemAdapter.getFilter(allItemsCache).filter(searchText);
        }
    }

    /**
     * The sale is set on the field before the fragment is attached, so onCreate can wrap it in
     * orderManager.
     */
    public static PosMiniCartFragment newInstance(SaleOrder removeSale) {
        PosMiniCartFragment fragment = new PosMiniCartFragment();
        fragment.saleOrder = removeSale;
        return fragment;
    }

    private boolean checkServerConnection() {
        // A successful check leaves failedConnectCount unchanged; only a failure raises it.
        if (KdsWebSocketClient.isConnected()) {
            return true;
        } else {
            if (++failedConnectCount > 3) {
                showConnectionLostDialog3();
            } else {
                ToastUtils.showResourceToast(App.getInstance(), R.string.local_server_lost_connect);
            }
            return false;
        }
    }

    /**
     * CONFIRM_ORDER leaves with actionMode 0, DELETE_ORDER unlocks the order, and BACK only
     * refreshes the cart bar. PAYMENT_SALE (actionMode 1, also logged to analytics) and
     * PROCESS_VOUCHER (actionMode 2) are the only events that reach finishOrderFlow. Any other
     * event is ignored.
     */
    private void handleCartAction(String event) {
        if ("CONFIRM_ORDER".equals(event)) {
            actionMode = 0;
            leaveScreen();
            return;
        }

        if ("DELETE_ORDER".equals(event)) {
            unlockOrder();
            return;
        }

        if ("PAYMENT_SALE".equals(event)) {
            actionMode = 1;
            Analytics.logPayment();
        } else if ("BACK".equals(event)) {
            onItemsChanged();
            return;
        } else if ("PROCESS_VOUCHER".equals(event)) {
            actionMode = 2;
        } else {
            return;
        }
        finishOrderFlow();
    }

    /**
     * Runs the change check only when a change tracker exists, that is, for sales printed at least
     * once.
     */
    private void logSaleChange() {
        DebugLog.logDebug(tag, "Check Sale change " + saleChangeChecker);
        if (saleChangeChecker != null) {
            saleChangeChecker.checkChanges(orderManager.getSale());
        }
    }

    private void ensureSaleLoaded() {
        // Changes are computed only if the tracker does not already report the sale as changed, so
        // a sale already marked changed is not reprocessed.
        if (!orderService.isChanged()) {
            orderService.computeChanges(orderManager.getSale(), true);
            logSaleChange();
        }
    }

    //-------------------------
    // DIALOG UTILITIES
    //-------------------------

    private void showConnectionLostDialog3() {
        // OK finishes the host activity. Cancel resets the failure counter, so the next three
        // failures show toasts again before this dialog returns.
        TextAlertDialog alertDlg = new TextAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public String getMessage() {
                return App.getInstance().getResourceText(R.string.back_mess_lost_connect);
            }

            @Override
            public void onCancel() {
                failedConnectCount = 0;
                dismiss();
            }

            @Override
            public void onOk() {
                activity.finish(); // exit
                dismiss();
            }
        };
        // The dialog is not shown while the activity is already finishing.
        if (!activity.isFinishing()) {
            alertDlg.show();
        }
    }

    private void confirmClearCart() {
        // Clearing an empty cart does nothing.
        if (!orderManager.hasItems()) {
            return;
        }
        // When canRemoveSale returns true, the clear is refused with a not-permitted toast and no
        // dialog opens.
        if (ItemRemovalUtils.canRemoveSale(orderManager, orderService)) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_per_remove_items);
            return;
        }

        new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return activity.getString(R.string.mess_clear_cart);
            }

            @Override
            public void onOk() {
                // With strict delete on and items already submitted, the base class's delete-all
                // dialog is used instead of clearing at once.
                if (App.getInstance().getDataStore().getStoreSettings().isStrictDelete() && orderService.hasSubmittedItems()) {
                    showDeleteAllDialog();
                } else {
                    clearCart();
                }
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }

        }.show();
    }

    /**
     * OK leaves the screen, which may save through leaveScreen. The cancel button, relabelled as
     * cancel order, unlocks the order instead.
     */
    private void confirmSubmitOrder() {
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.xac_nhan_don_hang);
            }

            @Override
            public void onOk() {
                leaveScreen();
                dismiss();
            }

            @Override
            public void onCancel() {
                unlockOrder();
                dismiss();
            }
        };
        dialog.setOkText(R.string.btn_xacnhan);
        dialog.setCancelText(R.string.btn_cancel_order);
        dialog.show();
    }

    /**
     * isShowToppingDesc picks between the topping description dialog and the topping selector.
     * addingItem is cleared 500 ms later through a post on headerView, and until then
     * onItemClicked ignores taps on items with options.
     */
    private void showCustomizationDialog(MenuItem2 menuItem) {
        DeviceConfig deviceConf = App.getInstance().getDevice().getDeviceConfig();
        DialogFragment topToast;
        boolean isUseTopToast = deviceConf.isShowToppingDesc();

        if (!isUseTopToast) {
            topToast = ToppingSelectFragment.newInstance(menuItem,
                    orderManager.getSale().getSourceDeli(), this::onDetailSelected);
        } else {
            topToast = ToppingDescDialog.newInstance(menuItem,
                    orderManager.getSale().getSourceDeli(), this::onDetailEdited);
        }
        topToast.show(activity.getSupportFragmentManager(), tag);
        addingItem = true;
        headerView.postDelayed(this::resetAddingFlag, 500);
    }

    /**
     * Both topping dialog callbacks add the built detail through addDiscount and refresh the cart
     * bar.
     */
    private void onDetailSelected(DmSaleDetail detail) {
        orderManager.addDiscount(detail);
        onItemsChanged();
    }

    private void onDetailEdited(DmSaleDetail detail) {
        orderManager.addDiscount(detail);
        onItemsChanged();
    }

    private void resetAddingFlag() {
        addingItem = false;
    }

    /**
     * Needs the SALE_ITEM.CUSTOM permission. It is refused while a voucher is in use or when the
     * store locks custom items. The result goes through addCustomDetail, unlike the other detail
     * callbacks, which use addDiscount.
     */
    public void onDetailSelectedAction() {
        if (App.getInstance().getConfigManager().hasPermission("SALE_ITEM.CUSTOM")) {
            if (orderManager.isUsingVoucher()) {
                ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            } else {
                PosStore store = PosStore.getInstance();
                if (store.getStoreSettings().isLockCustomItem()) {

                    ToastUtils.showResourceToast(App.getInstance(), R.string.store_permission);
                    return;
                }
                if (customizationFragment != null && customizationFragment.isAdded()) {
                    customizationFragment.dismiss();
                }
                customizationFragment = CustomSaleDialog.newInstance(this::onSaleDetailUpdated);
                customizationFragment.show(activity.getSupportFragmentManager(), tag);
            }
        } else {
            ToastUtils.showToast(R.string.mess_permission);
        }
    }

    private void onSaleDetailAdded(DmSaleDetail detail) {
        orderManager.addDiscount(detail);
        onItemsChanged();
    }

    private void onSaleDetailUpdated(DmSaleDetail detail) {
        orderManager.addCustomDetail(detail);
        onItemsChanged();
    }

    /**
     * The reset keeps the sale itself when it is marked keep-sale or comes from a booking. The
     * cart bar is refreshed before the customer is cleared, and a broadcast then asks for the
     * video to go fullscreen.
     */
    @Override
    protected void clearCart() {
        orderManager.reset(orderManager.getSale().isKeepSale() || orderManager.getSale().isFromBooking());
        onItemsChanged();
        orderManager.clearCustomer();
        Utilities.sendBroadcast(BroadcastActions.VIDEO_SETTING, "VIDEO_FULLSCREEN");
    }

    /**
     * With no items, the pay bar is dimmed to half opacity and disabled, and the delete-cart
     * button is hidden.
     */
    @Override
    protected void onItemsChanged() {
        if (orderManager.hasItems()) {
            controlCartView.setAlpha(1);
            controlCartView.setEnabled(true);
            deleteCartButton.setVisibility(View.VISIBLE);
        } else {
            controlCartView.setAlpha(0.5f);
            controlCartView.setEnabled(false);
            deleteCartButton.setVisibility(View.GONE);
        }
        updateTotals();
    }

    @Override
    protected void onItemClicked(final MenuItem2 mItem, boolean isItemClick) {
        CustomizationOptions customOptions = mItem.getCustomization();
        // Items with customization options always go to the topping dialog. If addingItem is still
        // set, the tap is dropped.
        if (customOptions != null && customOptions.getOptions() != null) {
            if (!addingItem) {
                showCustomizationDialog(mItem);
            }
        } else {
            // A unit name or a unit code sends the item to the unit dialog on both tap paths.
            boolean allowConfigUnit = !TextUtils.isEmpty(mItem.getUnitName()) || !TextUtils.isEmpty(mItem.getUnitCode());
            // For a full item click with no unit set, an item with a description opens the detail
            // picker. Otherwise a detail is built from the sale's delivery source and price type
            // and added directly.
            if (isItemClick) {
                if (allowConfigUnit) {
                    addItemWithDialog(mItem);
                } else {
                    if (!TextUtils.isEmpty(mItem.getDescription())) {
                        ItemDetailFragment.newInstance(mItem, orderManager.getSale().getSourceDeli(),
                                (itemDetail1) -> {
                                    addDetailFromPicker(itemDetail1);
                                }).show(activity.getSupportFragmentManager(), tag);
                    } else {
                        DmSaleDetail itemDetail = SaleBussiness.createDetail(mItem, orderManager.getSale().getSourceDeli(),
                                orderManager.getSale().getPriceType());
                        orderManager.addDiscount(itemDetail);
                        onItemsChanged();
                    }
                }
            } else {
                if (allowConfigUnit) {
                    addItemWithDialog(mItem);
                } else {
                    // For the other tap path, an item with no unit is added as is through addItem.
                    orderManager.addItem(mItem);
                    onItemsChanged();
                }
            }
        }
    }

    /**
     * Here the unit-config flag comes from the unit name alone and the group flag from the unit
     * code. For example, an item with only a unit code opens the dialog with unit config off and
     * group on.
     */
    protected void addItemWithDialog(MenuItem2 mItem) {
        DmSaleDetail itemDetail = SaleBussiness.createDetail(mItem,
                orderManager.getSale().getSourceDeli(), orderManager.getSale().getPriceType());
        boolean allowConfigUnit = !TextUtils.isEmpty(mItem.getUnitName());
        boolean groupItem = !TextUtils.isEmpty(mItem.getUnitCode());
        InputUnitDialog.newInstance(orderManager.getSale(), itemDetail,
                false, allowConfigUnit, groupItem,
                (detail) -> onSaleDetailAdded(detail)).show(activity.getSupportFragmentManager(), tag);
    }

    protected void updateTotals() {
        // Both branches show the total. Only the count differs: a formatted item count when there
        // are items, and a fixed "0" otherwise. The buffet check runs after either branch.
        if (orderManager.hasItems()) {
            countCartText.setText(MoneyFormat.formatPreciseNumber(orderManager.getItemCount()));
            cartText.setText(MoneyFormat.formatCurrency(orderManager.getTotalAmount()));
        } else {
            // When the cart is empty the item count is set to "0" and the total is refreshed.
            countCartText.setText("0");
            cartText.setText(MoneyFormat.formatCurrency(orderManager.getTotalAmount()));
        }
        runBuffetCheck();
    }

    @Override
    protected void onMergeLoaded() {
        itemAdapter.notifyDataSetChanged();
        itemAdapter.getFilter(allItemsCache).filter(searchText);
        gridInitialized = true;
    }

    /**
     * The POS API path is used when Utilities.isConfigured returns true. Otherwise the local
     * server path is used, but only after a successful connection check. The ORDER_UPDATED
     * broadcast is sent whether or not a save was started.
     */
    protected void finishOrderFlow() {
        if (Utilities.isConfigured()) {
            saveOrder();
        } else {
            if (checkServerConnection()) {
                saveOrderLocal();
            }
        }
        BroadcastSender.broadcastValue(BroadcastActions.ORDER_UPDATED, "");
    }

    protected void showMoreItemsDialog() {
        // Opens the request-delete dialog only when the sale has delete-request items. A sent
        // request shows a toast and leaves the screen.
        if (orderManager.getDeleteRequestItems().size() > 0) {
            RequestDeleteFragment.newInstance(orderManager.getSale(),
                    orderManager.getDeleteRequestItems(), new RequestDeleteFragment.RequestDeleteListener() {
                        @Override
                        public void onDeleteRequestSent() {
                            ToastUtils.showResourceToast(App.getInstance(), R.string.send_kds_request);
                            leaveScreen();
                        }

                        @Override
                        public void onItemsConfirmed() {

                        }
                    }).show(activity.getSupportFragmentManager(), tag);
        } else {
            ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.mess_tach_don));
        }
    }

    /**
     * Opens the cart dialog. Plain actions go to handleCartAction, and actions that carry a sale
     * switch to that sale and save it on the path isConfigured selects.
     */
    @Override
    protected void onAfterBind() {
        PhoneCartDialogFragment.createInstance(orderManager.getSale(), orderManager, orderService,
                new PhoneCartDialogFragment.CartActionListener() {
                    @Override
                    public void onAction(String action) {
                        handleCartAction(action);
                    }

                    @Override
                    public void onActionWithSale(String action, SaleOrder sale) {
                        if (Utilities.isConfigured()) {
                            moveToSale(sale);
                        } else if (checkServerConnection()) {
                            moveToSaleLocal(sale);
                        }
                    }
                }).show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * The voucher screen hands back the sale it stored. The cart continues from that sale and
     * saves it with actionMode 2, through the POS API or the local server.
     */
    private void moveToSale(SaleOrder sale) {
        // Only orderManager is replaced here. orderService keeps the tracker built from the
        // earlier sale in initBusiness.
        orderManager = new SaleBussiness(sale);
        actionMode = 2;
        saveOrder();
    }

    /**
     * Same as moveToSale but saves through the local server. The caller has already checked the
     * connection.
     */
    private void moveToSaleLocal(SaleOrder sale) {
        orderManager = new SaleBussiness(sale);
        actionMode = 2;
        saveOrderLocal();
    }

    /**
     * After every line got its cancel reason, the cart is cleared; the removals are sent with the
     * next save.
     */
    @Override
    protected void onDeleteConfirmed() {
        clearCart();
    }

    /**
     * For a table sale, the header shows "table - area" and the sale takes that name, but only
     * when both records are found. People entry is forced when table option 0 is set and the guest
     * count is zero, and the count view is hidden under table option 2. A configured POS API hides
     * request-delete in every case.
     */
    @Override
    protected void onTableMoved() {
        if (orderManager.getSale().isTableSale()) {
            orderHistoryButton.setVisibility(View.VISIBLE);
            DiningTable table = super.tableDao.findById(orderManager.getSale().getTableId());
            AreaInfo area = tableDao.getArea(orderManager.getSale().getAreaId());
            if (App.getInstance().getConfigManager().canRequestDelete()) {
                requestDeleteButton.setVisibility(View.VISIBLE);
            } else {
                requestDeleteButton.setVisibility(View.GONE);
            }

            if (area != null && table != null) {
                headerText.setText(table.getName() + " - " + area.getName());
                orderManager.getSale().setTableName(table.getName() + " - " + area.getName());
                addItemButton.setVisibility(View.VISIBLE);
                addItemButton.setImageResource(R.drawable.filter);
            }

            StoreSettings storeConfig = App.getInstance().getDataStore().getStoreSettings();
            if (storeConfig.hasTableOption(0) && orderManager.getSale().getGuestCount() == 0) {
                showPeopleCountDialog(true);
            }
            if (storeConfig.hasTableOption(2)) {
                countPeopleView.setVisibility(View.GONE);
            } else {
                countPeopleView.setVisibility(View.VISIBLE);
            }
        } else {
            headerText.setText(App.getInstance().getResourceText(R.string.ban_hang_nhanh) + " - " + orderManager.getSale().getSaleNumber());
        }
        if (Utilities.isConfigured()) {
            requestDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Table sales, and any host other than OrderActivity, save through finishOrderFlow. A quick
     * sale inside OrderActivity goes back through the activity without a save from here.
     */
    @Override
    public void leaveScreen() {
        if (orderManager.getSale().isTableSale()
                || !(activity instanceof OrderActivity)) {
            finishOrderFlow();
        } else {
            activity.onBackPressFinishHidenKey(null);
        }
    }

}
