/*
 * Drives a tablet order screen that pairs a product catalog with the current order and sends the
 * order to a sync service. On the left, a category list and a sectioned product grid support
 * search and category-to-grid scrolling. On the right, the order's lines appear under two tabs,
 * already-ordered items and new items, with a price summary footer for discounts, voucher, service
 * charge, VAT, ship fee and note. The order, its CartManager and its CartRuleChecker are created
 * in onCreate and shared by every handler, so views must be found in onCreateView before
 * onActivityCreated builds the adapters and binds listeners. Save, merge, split and cancel go to
 * SyncService one at a time, guarded by pendingRequest. Local broadcasts can reload or reset the
 * cart, or show a session notice when the table is locked elsewhere.
 */
package com.norrevik.fabipda.fragment.posclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.app.ActionLog;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.app.AppConstants;
import com.norrevik.fabipda.customview.CartSummaryView;
import com.norrevik.fabipda.customview.SectionAdapter;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.fragment.dialog.DiscountDialog;
import com.norrevik.fabipda.fragment.dialog.ItemEditDialog;
import com.norrevik.fabipda.fragment.dialog.ItemPickerDialog;
import com.norrevik.fabipda.fragment.dialog.PeopleCountDialog;
import com.norrevik.fabipda.fragment.dialog.ShipFeeDialog;
import com.norrevik.fabipda.fragment.payment.QrPaymentDialog;
import com.norrevik.fabipda.fragment.payment.QrPaymentPicker;
import com.norrevik.fabipda.fragment.posclient.dialog.KdsSendDialog;
import com.norrevik.fabipda.fragment.posclient.dialog.MergeTableDialog;
import com.norrevik.fabipda.fragment.posclient.dialog.SplitOrderDialog;
import com.norrevik.fabipda.fragment.posclient.dialog.TableActionDialog;
import com.norrevik.fabipda.fragment.product.ItemDetailDialog;
import com.norrevik.fabipda.service.local.ConnectionChecker;
import com.norrevik.fabipda.service.local.sync.SyncService;

import com.pos.core.adapter.CategoryAdapter;
import com.pos.core.adapter.ProductAdapter;
import com.pos.core.adapter.SaleDetailAdapter;
import com.pos.core.adapter.SaleItemAdapter;
import com.pos.core.base.BaseProductAdapter;
import com.pos.core.base.sale.BaseSaleItemAdapter;
import com.pos.core.cart.CartManager;
import com.pos.core.cart.CartRuleChecker;
import com.pos.core.cart.CartSaver;
import com.pos.core.cart.OrderSender;
import com.pos.core.cart.SaleChangeChecker;
import com.pos.core.dialog.CancelReasonDialog;
import com.pos.core.dialog.ConfirmDialog;
import com.pos.core.dialog.DiscountInputDialog;
import com.pos.core.dialog.ErrorDialog;
import com.pos.core.dialog.NoteDialog;
import com.pos.core.dialog.TokenDialog;
import com.pos.core.dialog.option.RemoveOptionDialog;
import com.pos.core.model.CartPolicy;
import com.pos.core.model.PosMode;
import com.pos.core.model.ShipFee;
import com.pos.core.model.TokenItem;
import com.pos.core.model.TokenResult;
import com.pos.core.model.auth.AuthState;
import com.pos.core.model.discount.Discount;
import com.pos.core.model.option.ItemOption;
import com.pos.core.model.order.Order;
import com.pos.core.model.order.OrderItem;
import com.pos.core.model.order.OrderTable;
import com.pos.core.model.payment.PaymentQr;
import com.pos.core.model.paymethod.PaymentMethod;
import com.pos.core.model.product.CartItem;
import com.pos.core.model.product.Category;
import com.pos.core.model.setting.AppSettings;
import com.pos.core.model.sync.SyncRequest;
import com.pos.core.model.table.AreaInfo;
import com.pos.core.model.table.LockedTable;
import com.pos.core.model.table.TableInfo;
import com.pos.core.network.ServerError;
import com.pos.core.repository.AreaRepository;
import com.pos.core.repository.ItemRepository;
import com.pos.core.repository.OrderRepository;
import com.pos.core.repository.PaymentRepository;
import com.pos.core.repository.TableRepository;
import com.pos.core.util.BackgroundThread;
import com.pos.core.util.CartToOrderAdapter;
import com.pos.core.util.DateFormats;
import com.pos.core.util.DateUtil;
import com.pos.core.util.Logger;
import com.pos.core.util.Messages;
import com.pos.core.util.MoneyFormatter;
import com.pos.core.util.TextChecker;
import com.pos.core.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderTaTabletClientFragment  extends BaseFragment {

    /**
     * Mode tags passed to TableActionDialog; the switch-table mode acts only in onTableSelected
     * and the merge mode only in onOrderSelected.
     */
    private static final String TYPE_SWITCH_TABLE = "TYPE_SWITCH_TABLE";
    private static final String TYPE_MERGE_ORDER = "TYPE_MERGE_ORDER";

    /**
     * Only newInstance sets this to true; setupViews reads it to decide whether the header bar is
     * shown.
     */
    private boolean readOnly = false;

    //region adapter of sale ==> order
    private TextView allTab;
    /**
     * Both tab labels carry item-quantity counts written by refreshTotals; their highlight comes
     * from selectTab.
     */
    private TextView newItemsTab;

    /**
     * Shows the order's check-in time, and only for table orders that resolve to a known table and
     * area.
     */
    private TextView startDateText;

    /**
     * The two adapters are built around these same list objects, so they are cleared and refilled
     * in place by refreshTotals rather than replaced.
     */
    protected ArrayList<OrderItem> newItems = new ArrayList<>();
    protected ArrayList<OrderItem> orderedItems = new ArrayList<>();

    /**
     * Adapter for the new-items tab; it is null until showNewItemsList first runs, which is why
     * refreshTotals checks it.
     */
    private SaleItemAdapter saleItemAdapter;
    /**
     * Adapter for the ordered tab; refreshOrderUi and refreshTotals call it without a null check,
     * so showOrderedItemsList must run before either of them.
     */
    private SaleDetailAdapter saleDetailAdapter;
    /**
     * Stays null unless the table has at least one sale; see initPricing.
     */
    private SaleChangeChecker saleChangeChecker;

    /**
     * Taken from the system service in onCreate; onCreateView uses its own parameter of the same
     * name instead.
     */
    protected LayoutInflater inflater;

    protected TextView cartPriceText;
    protected TextView cartPriceTextPlaceholder;
    private View priceControl;

    protected TextView noteText;

    private TextView vatText;
    private View vatLayout;

    private View noteLayout;

    protected TextView shipFeeLabel;
    protected TextView subtotalLabel;

    protected TextView discountLabel;
    protected TextView evoucherLabel;
    protected TextView serviceChargeLabel;


    protected TextView discountAmountText;
    protected TextView evoucherAmountText;
    protected TextView serviceChargeAmountText;
    protected TextView shipFeeAmountText;

    protected View discountPaymentLayout;
    protected View evoucherLayout;
    protected View serviceChargeLayout;


    private ListView saleListView;

    /**
     * The cart's own sale-item list from getSaleItems; a successful split clears and refills it
     * with the remaining items.
     */
    protected ArrayList<OrderItem> saleItems;
    /**
     * Filled by reloadCatalog; a category's index in this list is added to its start position to
     * get its grid position.
     */
    private ArrayList<Category> categories = new ArrayList();

    //endregion

    protected Order order;
    /**
     * allProducts holds the whole loaded catalog, and filteredProducts is the list the product
     * adapter displays.
     */
    protected ItemRepository productRepo;
    protected ProductAdapter productAdapter;
    protected ArrayList<CartItem> allProducts = new ArrayList<>();
    protected ArrayList<CartItem> filteredProducts = new ArrayList<>();

    /**
     * Repository singletons obtained in onCreate; customerRepo resolves the order's area and
     * tableManager resolves its table.
     */
    private OrderRepository orderStore;
    private AreaRepository customerRepo;
    private TableRepository tableManager;
    private AppSettings session;
    /**
     * Shared by every handler; the order field is kept pointing at this cart's order after each
     * reset that swaps it.
     */
    private CartManager orderCart;
    private CartRuleChecker pricingRules;
    private PosMode settings;
    /**
     * Read once in onCreate from the PosMode singleton; it governs the people-count prompt and
     * cancel reasons.
     */
    private CartPolicy cartPolicy;

    private View rootView;
    private View customerView;
    private View priceSummaryView;
    protected TextView orderTokenButton;
    protected View shipFeeLayout;

    private CategoryAdapter categoryAdapter;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager categoryLayoutManager;
    private RecyclerView categoryRecycler;
    /**
     * Rebuilt on each reloadCatalog; gridSmoothScroller drives the product grid and
     * linearSmoothScroller drives the category list.
     */
    private RecyclerView.SmoothScroller gridSmoothScroller;
    private RecyclerView.SmoothScroller linearSmoothScroller;

    private TextView cartTotalText;
    private CartSummaryView cartSummary;
    private EditText searchEdit;
    private ImageView clearSearchButton;
    private ImageView clearCartButton;
    private ImageView confirmButton;
    private View headerView;
    private TextView headerText;
    private ImageView printButton;
    private ImageView addItemButton;
    private ImageView requestDeleteButton;
    private View qrShowLayout;
    private View countPeopleLayout;
    private TextView numberPersonText;
    private TextView cancelOrderText;
    private View commissionLayout;
    private TextView commissionText;
    private View partnerMarketLayout;
    private TextView partnerAmountText;

    /**
     * One RemoveOptionDialog is shared by the voucher, discount, service charge, VAT and ship fee
     * rows; each opener dismisses the previous one before creating its own.
     */
    private RemoveOptionDialog priceDialog;
    /**
     * Kept so a second open can dismiss a picker that is still added before showing a new one.
     */
    private ItemPickerDialog customItemDialog;
    /**
     * Background loader for the product catalog; startLoadingProducts interrupts a live one before
     * starting the next.
     */
    private BackgroundThread syncThread;
    private ListItemInOrderTaTabletBroadcast broadcastReceiver;

    /**
     * Last text handed to scheduleSearch; searchRunnable reads it when the delay expires.
     */
    public String searchText = "";

    // Runs the product search once typing has paused
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Non-empty text swaps the grid to the plain product adapter and filters allProducts.
            // Empty text hides the keyboard, restores every product into filteredProducts, and
            // rebuilds the sectioned catalog.
            if (searchText.length() > 0) {
                clearSearchButton.setVisibility(View.VISIBLE);
                resetProductGrid();
                productAdapter.createFilter(allProducts).filter(searchText);
            } else {
                UiUtils.hideKeyboard(rootView, baseActivity);
                clearSearchButton.setVisibility(View.GONE);
                filteredProducts.clear();
                filteredProducts.addAll(allProducts);
                reloadCatalog();
            }
        }
    };

    /**
     * The order is stored straight on the field rather than in arguments, and onCreate builds the
     * cart from it, so the fragment must be created through this factory.
     */
    public static OrderTaTabletClientFragment newInstance(Order order) {
        OrderTaTabletClientFragment orderFragment = new OrderTaTabletClientFragment();
        orderFragment.order = order;
        orderFragment.readOnly = true;

        return orderFragment;
    }


    //region Init()
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the shared cart state before any view exists: the cart wraps the given order, and
        // the order field is then re-pointed to the cart's order so that both refer to one object.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // A retained instance keeps these fields, including the cart and order, across activity
        // re-creation.
        setRetainInstance(true);

        orderStore = OrderRepository.getInstance(baseActivity);
        customerRepo = AreaRepository.getInstance(baseActivity);
        tableManager = TableRepository.getInstance(baseActivity);
        productRepo = ItemRepository.getInstance(baseActivity);
        session = AppSettings.getInstance();

        orderCart = new CartManager(order);
        // From here on, the order field is the cart's order, so edits made through either one are
        // seen by both.
        order = (orderCart.getOrder());
        order.prepare();

        // initPricing must come before splitItems because it creates pricingRules.
        initPricing();

        saleItems = orderCart.getSaleItems();
        Logger.info(TAG, "List sale detail: " + saleItems.size());

        // Runs the first split of the order's lines into the ordered and new lists before any
        // adapter exists.
        pricingRules.splitItems(order, orderedItems, newItems);

        inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CartSaver cartSaver = new CartSaver();
        // The saver is loaded for the order's price list and then discarded; only the load call's
        // effect is kept.
        cartSaver.load(order.getPriceListId());

        settings = PosMode.getInstance();
        // settings is the PosMode singleton here, while loadProducts uses a local AppSettings of
        // the same name.
        cartPolicy = settings.getCartPolicy();
    }

    /**
     * Layout resource inflated by the base fragment's onCreateView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_ta_tablet;
    }

    /**
     * Only looks up views; listeners and adapters come later in onActivityCreated, once onCreate
     * has built the cart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        customerView = rootView.findViewById(R.id.customer);

        // Inflated with no parent because it is attached later as the footer of whichever
        // sale-list adapter is active.
        priceSummaryView = inflater.inflate(R.layout.include_sub_price_ship_view_cart, null);

        saleListView = (ListView) rootView.findViewById(R.id.listview);
        priceControl = rootView.findViewById(R.id.control_price);
        cartPriceTextPlaceholder = (TextView) rootView.findViewById(R.id.create_custome_sale);
        cartPriceText = (TextView) rootView.findViewById(R.id.cart_price);
        orderTokenButton = (TextView) rootView.findViewById(R.id.order_token);

        discountLabel = (TextView) priceSummaryView.findViewById(R.id.discount_label);
        evoucherLabel = (TextView) priceSummaryView.findViewById(R.id.evoucher_label);
        serviceChargeLabel = (TextView) priceSummaryView.findViewById(R.id.service_charge_label);
        shipFeeLabel = (TextView) priceSummaryView.findViewById(R.id.ship_fee_label);
        subtotalLabel = (TextView) priceSummaryView.findViewById(R.id.amount_subtotal_label);

        discountAmountText = (TextView) priceSummaryView.findViewById(R.id.amount_discountpayment_values);
        evoucherAmountText = (TextView) priceSummaryView.findViewById(R.id.amount_evoucher);
        serviceChargeAmountText = (TextView) priceSummaryView.findViewById(R.id.amount_service_charge_label);
        shipFeeAmountText = (TextView) priceSummaryView.findViewById(R.id.amount_ship_fee_label);

        evoucherLayout = priceSummaryView.findViewById(R.id.layout_evoucher);
        discountPaymentLayout = priceSummaryView.findViewById(R.id.layout_discount_payment);
        serviceChargeLayout = priceSummaryView.findViewById(R.id.layout_service_charge);

        vatText = (TextView) priceSummaryView.findViewById(R.id.amount_vat_label);
        vatLayout = priceSummaryView.findViewById(R.id.layout_vat);

        shipFeeLayout = priceSummaryView.findViewById(R.id.layout_ship_fee);

        noteLayout = priceSummaryView.findViewById(R.id.layout_note_sale);
        noteText = (TextView) priceSummaryView.findViewById(R.id.note_sale);

        //region GridView items
        gridLayoutManager = new GridLayoutManager(baseActivity, 4);
        // productRecycler comes from the base fragment; four columns here, and resetProductGrid
        // uses the same count.
        productRecycler.setLayoutManager(gridLayoutManager);

        cartTotalText = (TextView) rootView.findViewById(R.id.cart_total_label);
        // Binds the customer panel to the order's current customer; broadcast handling later swaps
        // the customer shown.
        cartSummary = new CartSummaryView(baseActivity, customerView, order.getCustomer(), orderCart);

        categoryRecycler = (RecyclerView) rootView.findViewById(R.id.recyle_category);

        categoryLayoutManager = new LinearLayoutManager(baseActivity);
        categoryRecycler.setLayoutManager(categoryLayoutManager);

        searchEdit = (EditText) rootView.findViewById(R.id.search);
        clearSearchButton = (ImageView) rootView.findViewById(R.id.clear);

        clearCartButton = (ImageView) rootView.findViewById(R.id.clear_cart_button);
        confirmButton = (ImageView) rootView.findViewById(R.id.btn_icon1);

        headerView = rootView.findViewById(R.id.header);
        headerText = (TextView) rootView.findViewById(R.id.header_text);

        printButton = (ImageView) rootView.findViewById(R.id.print_sale_test);
        addItemButton = (ImageView) rootView.findViewById(R.id.add_item);
        requestDeleteButton = (ImageView) rootView.findViewById(R.id.request_delete);

        qrShowLayout = rootView.findViewById(R.id.qr_show);
        countPeopleLayout = rootView.findViewById(R.id.count_people);
        numberPersonText = (TextView) rootView.findViewById(R.id.number_person);

        cancelOrderText = (TextView) rootView.findViewById(R.id.huy_order);

        commissionLayout = priceSummaryView.findViewById(R.id.layout_commission);
        commissionText = (TextView) priceSummaryView.findViewById(R.id.amount_commission);

        partnerMarketLayout = priceSummaryView.findViewById(R.id.layout_partner_market);
        partnerAmountText = (TextView) priceSummaryView.findViewById(R.id.amount_partner);

        allTab = (TextView) rootView.findViewById(R.id.all);
        newItemsTab = (TextView) rootView.findViewById(R.id.new_id);
        startDateText = (TextView) rootView.findViewById(R.id.start_date);

        return rootView;
    }

    /**
     * Applied once from onActivityCreated after the views exist; it starts with the new-items tab
     * highlighted.
     */
    private void setupViews() {

        selectTab(1);

        updateVatVisibility();

        // The header bar is visible only for read-only fragments built by newInstance.
        if(readOnly) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

        // The ship fee row appears only when the setting allows it and the order is not a table
        // order.
        if(session.isShipFeeEnabled() && !order.isTableOrder()) {
            shipFeeLayout.setVisibility(View.VISIBLE);
        } else {
            shipFeeLayout.setVisibility(View.GONE);
        }

        OrderTable table = order.getTable();

        // The people count is written only when it is positive; otherwise the label keeps its
        // layout text.
        if(table != null && table.getPeopleCount() > 0) {
            numberPersonText.setText(
                    App.getInstance().getLocalizedString(R.string.so_nguoi) + ": " + table.getPeopleCount());
        }

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the search delay instead of filtering on every keystroke.
                scheduleSearch(s.toString());
            }
        });

        // Tapping the price bar submits the order the same way the back action does.
        priceControl.setOnClickListener(this::onPriceControlClick);

        //show evoucher
        evoucherLayout.setVisibility(View.VISIBLE);
        // The voucher row is forced visible here, but updateEvoucherRow can hide it again when the
        // order is using a voucher.
        evoucherLayout.setOnLongClickListener(this::onEvoucherLongClick);
        evoucherLayout.setOnClickListener(this::onEvoucherClick);

        // A tap on the VAT row opens the input whose submitted value becomes the VAT percent; a
        // long press offers to clear it.
        vatLayout.setOnClickListener(this::onDiscountInputClick);
        vatLayout.setOnLongClickListener(this::onVatLongClick);

        discountPaymentLayout.setOnLongClickListener(this::onPaymentDiscountLongClick);
        discountPaymentLayout.setOnClickListener(this::openDiscountPicker);

        serviceChargeLayout.setOnLongClickListener(this::onServiceChargeLongClick);

        // A tap on the ship fee row opens the ship fee picker; a long press offers to zero the
        // fee.
        shipFeeLayout.setOnClickListener(this::openCustomerSelector);
        shipFeeLayout.setOnLongClickListener(this::onShipFeeLongClick);

        noteLayout.setOnClickListener(this::onNoteClick);
    }

    /**
     * Reads the VAT flag from the app-wide PosMode rather than the cartPolicy field; both come
     * from PosMode.
     */
    private void updateVatVisibility() {
        if(App.getInstance().getPosMode().getCartPolicy().isVatEnabled()) {
            vatLayout.setVisibility(View.VISIBLE);
        } else {
            vatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Bound last in onActivityCreated, after the lists and totals have been drawn once.
     */
    private void bindClickListeners() {
        //region  Event ==================
        clearSearchButton.setOnClickListener(this::clearSearch);
        // The clear button only empties the search box; the text watcher then runs the
        // empty-search branch.
        clearCartButton.setOnClickListener(this::onClearCartClick);

        cartPriceTextPlaceholder.setOnClickListener(this::onCustomerClick);
        orderTokenButton.setOnClickListener(this::onOrderTokenClick);
        cancelOrderText.setOnClickListener(this::onCancelOrderClick);
        confirmButton.setOnClickListener(this::onConfirmClick);

        printButton.setOnClickListener(this::onPrintTestClick);
        countPeopleLayout.setOnClickListener(this::onPeopleCountClick);

        addItemButton.setOnClickListener(this::onAddItemClick);

        requestDeleteButton.setOnClickListener(this::onSplitClick);

        newItemsTab.setOnClickListener(this::onNewItemsTabClick);
        allTab.setOnClickListener(this::onOrderedTabClick);
        qrShowLayout.setOnClickListener(this::onQrShowClick);
    }

    /**
     * Order matters here. reloadCatalog creates the product adapter that the delayed loader
     * refreshes. showOrderedItemsList creates saleDetailAdapter before any refreshOrderUi call.
     * showNewItemsList runs last, so the list shows new items to match the highlighted tab.
     * disableActionButtons runs after setupViews has attached the row listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();

        reloadCatalog();
        showOrderedItemsList();
        showNewItemsList();

        refreshAfterDelay();
        registerBroadcast();

        refreshOrderUi();

        bindClickListeners();

        updateTableHeader();
        disableActionButtons();
    }

    /**
     * Saving and printing run before the receiver is removed, so a broadcast can still arrive
     * while the receiver is being torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        saveOnLeave();
        unregisterBroadcast();
    }

    //endregion

    //region Process

    private void updateTableHeader() {
        // For table orders, the header and saved display name become "table - area" only when both
        // lookups succeed; either lookup failing leaves them as they were. Non-table orders hide
        // the print button and show a quick-sale title with the table name.
        if(order.isTableOrder()) {
            TableInfo tableInfo = tableManager.findById(order.getTableId());
            AreaInfo area = customerRepo.findById(order.getAreaId());

            requestDeleteButton.setVisibility(View.VISIBLE);
            qrShowLayout.setVisibility(View.VISIBLE);

            if(area != null && tableInfo != null) {
                countPeopleLayout.setVisibility(View.VISIBLE);
                headerText.setText(tableInfo.getName() + " - " + area.getName());
                order.setDisplayName(tableInfo.getName() + " - " + area.getName());
                // The new display name is saved immediately, so this method also persists the cart
                // each time it runs, including after a table switch.
                orderCart.save();

                addItemButton.setVisibility(View.VISIBLE);
                addItemButton.setImageResource(R.drawable.filter);

                startDateText.setText(App.getInstance().getLocalizedString(R.string.gio_vao) + ": "
                        + DateFormats.TIME_FORMAT.format(Long.valueOf(order.getCheckInTime())));

                // A server id of 0 marks an order not yet on the server; with the policy on, the
                // people count is then requested with forced input.
                if(cartPolicy.requirePeopleCount() && order.getServerId() == 0L) {
                    showPeopleCountDialog(true);
                }
            }
        } else {
            printButton.setVisibility(View.GONE);
            headerText.setText(App.getInstance().getLocalizedString(R.string.ban_hang_nhanh) + " - " + order.getTableName());
        }
    }

    private void onQrShowClick(View view) {
        showQrPayment();
    }

    /**
     * The split button sends to the kitchen display, and it is blocked while the order is in edit
     * mode.
     */
    private void onSplitClick(View view) {
        if(pricingRules.isEditOrder(order)) {
            Messages.show(baseActivity, R.string.not_modify_if_edit);
        } else {
            showSplitDialog();
        }
    }

    /**
     * The menu opens only outside edit mode and when the cart has items; either check failing
     * shows a message instead.
     */
    private void onAddItemClick(View view) {
        if(pricingRules.isEditOrder(order)) {
            Messages.show(baseActivity, R.string.not_modify_if_edit);
            return;
        }
        if(!orderCart.hasItems()) {
            Messages.show(baseActivity, R.string.cart_not_empty);
            return;
        }

        showAddItemMenu();
    }

    /**
     * The grid position is the category's start position plus its list index, the same formula
     * findCategoryAt uses. For example, index 2 with start 10 gives 12. The scroll-to-grid setting
     * chooses a smooth scroll; otherwise the grid jumps there and the category is highlighted.
     */
    private void handleCategoryClick(boolean scrollToGrid, Category category) {
        int mark = categories.indexOf(category);
        int value = category.getStartPosition() + mark;
        Logger.debug(TAG, "Value " + value);

        if (scrollToGrid) {
            scrollGridTo(value);
        } else {
            highlightCategory(value, category);
        }
    }

    /**
     * A product without option items is added at once, as an open-price line when it came from the
     * price-input button. A product with options opens the detail dialog, unless a dialog was
     * opened within the last 500 ms.
     */
    private void handleProductClick(CartItem item, boolean frominputPrice) {
        ItemOption itemOption = item.getOption();
        if (itemOption == null || itemOption.getItems() == null) {
            if (frominputPrice) {
                orderCart.addItem(CartManager.createOpenPriceItem(item, order.getStoreId(), order.getPriceListId()));
            } else {
                orderCart.addProduct(item);
            }
            refreshOrderUi();
        } else if (!voucherDialogShowing) {
            showProductOptions(item);
        }
    }

    /**
     * Nothing happens on an empty cart, and staff blocked by hasRestrictedItems get a message. On
     * confirm, a cancel reason is requested only when the policy asks for one and items were
     * already ordered; otherwise the sale is reset straight away.
     */
    private void showClearCartDialog() {
        if (!orderCart.hasItems()) {
            return;
        }
        if (hasRestrictedItems()) {
            Messages.show(baseActivity, R.string.not_per_remove_items);
            return;
        }

        new ConfirmDialog(baseActivity) {
            @Override
            public String getTitle() {
                return baseActivity.getString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                return baseActivity.getString(R.string.mess_clear_cart);
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onOkClick() {
                if(cartPolicy.requireCancelReason() && pricingRules.hasOrderedItems()) {
                    showCancelReasonDialog();
                } else {
                    resetSaleAfterSync();
                }
                dismiss();
            }
        }.show();
    }

    /**
     * Menu ids 1 to 4 are matched by onAddItemMenuSelected, so changing an id here needs the same
     * change there.
     */
    private void showAddItemMenu() {
        PopupMenu popupMenu = null;
        //Creating the instance of PopupMenu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(baseActivity, addItemButton, Gravity.TOP);
        }


        popupMenu.getMenu().add(1, 1, 1, R.string.gop_don);
        popupMenu.getMenu().add(2, 2, 2, R.string.tach_don);
        popupMenu.getMenu().add(3, 3, 3, R.string.chuyen_ban);
        popupMenu.getMenu().add(4, 4, 4, R.string.merg_table);

        //registering popup with OnMenuItemClickListener
        popupMenu.setOnMenuItemClickListener(this::onAddItemMenuSelected);
        popupMenu.show();
    }

    /**
     * Returns false after dispatching, reporting the click as not consumed.
     */
    private boolean onAddItemMenuSelected(MenuItem item) {
        if(item.getItemId() == 1) { //gop don
            showMergeTableDialog();
        } else if(item.getItemId() == 2) {//tach don
            showSplitItemsDialog();
        } else if(item.getItemId() == 3) { //chuyen ban
            showTableSwitchDialog();
        } else if(item.getItemId() == 4) {
            showResetTableDialog();
        }

        return false;
    }

    /**
     * An empty note leaves whatever the label already showed; the label is never cleared here.
     */
    private void updateNoteText() {
        if(!TextUtils.isEmpty(order.getNote())) {
            noteText.setText(App.getInstance().getLocalizedString(R.string.note) + ": " + order.getNote());
        }
    }

    /**
     * Merging is refused while a voucher is applied or the cart is empty. Only picking another
     * order in the dialog acts, which sends the merge request.
     */
    private void showMergeTableDialog() {
        if(orderCart.hasVoucher()) {
            Messages.show(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        if(!orderCart.hasItems()) {
            Messages.show(baseActivity, R.string.cart_not_empty);
            return;
        }

        TableActionDialog dialog = TableActionDialog.newInstance(order, TYPE_MERGE_ORDER, new TableActionDialog.Listener() {
            @Override
            public void onTableSelected(TableInfo item) {
            }

            @Override
            public void onOrderSelected(Order item) {
                mergeOrder(item);
            }
        });

        dialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * On confirm, the order's merged-table string is copied onto its table and the cart is saved.
     */
    private void showResetTableDialog() {
        MergeTableDialog dialog = MergeTableDialog.newInstance(order, this::resetSaleTable);
        dialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * The history entry is built in two halves. The first half, with the old table name, is taken
     * before the ids change. The second half is read after updateTableHeader has run for the new
     * table.
     */
    private void showTableSwitchDialog() {

        TableActionDialog dialog = TableActionDialog.newInstance(order, TYPE_SWITCH_TABLE, new TableActionDialog.Listener() {
            @Override
            public void onTableSelected(TableInfo item) {
                OrderTable orderTable = order.getTable();

                String change = baseActivity.getString(R.string.move_from) + " "
                        + order.getTableName() + " " + baseActivity.getString(R.string.to);
                String oldId = order.getTableId();

                order.setAreaId(item.getAreaId());
                order.setTableId(item.getId());

                // Only the exact comma-separated old id in the merged-table string is swapped for
                // the new one.
                if(!TextUtils.isEmpty(order.getMergedTables())) {
                    // Wrapping in commas stops partial matches. For example, merged "T1,T2,T3"
                    // with old id "T2" and new id "T9" becomes ",T1,T9,T3," and then "T1,T9,T3",
                    // while an id like "T22" is left alone.
                    String tableId = ("," + order.getMergedTables() + ",").replace("," + oldId + ",", "," + item.getId() + ",");
                    order.setMergedTables(tableId.substring(1, tableId.length() - 1));
                }

                updateTableHeader();
                change = change + " " + order.getTableName();

                if(orderTable != null) {
                    orderTable.setHistory(orderTable.getHistory() + change);
                }

                orderCart.save();

                // The cart is saved before leaving, so the switched table is stored even though
                // the screen closes straight away.
                baseActivity.onBackPressed();
            }

            @Override
            public void onOrderSelected(Order item) {
            }
        });

        dialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * With at least one sale item, the kitchen-send dialog gets the cart's list; after sending,
     * sendKdsRequest submits the order through onBackAction.
     */
    private void showSplitDialog() {
        if(saleItems.size() > 0) {

            KdsSendDialog sendDialog = KdsSendDialog.newInstance(order, saleItems, this::sendKdsRequest);

            sendDialog.show(baseActivity.getSupportFragmentManager(), TAG);
        } else {
            Messages.showText(baseActivity, App.getInstance().getLocalizedString(R.string.mess_tach_don));
        }
    }

    /**
     * Splitting is refused while a voucher is applied; the split dialog returns the chosen and
     * remaining items to onSplitConfirmed.
     */
    private void showSplitItemsDialog() {
        if(orderCart.hasVoucher()) {
            Messages.show(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        if(saleItems.size() > 0) {
            SplitOrderDialog dialog = SplitOrderDialog.newInstance(saleItems, this::onSplitConfirmed);
            dialog.show(baseActivity.getSupportFragmentManager(), TAG);
        } else {
            Messages.showText(baseActivity, App.getInstance().getLocalizedString(R.string.mess_tach_don));
        }
    }

    /**
     * The raw lists from the dialog are passed on as the split items and the remaining items, in
     * that order.
     */
    private void onSplitConfirmed(ArrayList res1, ArrayList res2) {
        splitSelectedItems(res1, res2);
    }

    /**
     * After a kitchen send, the order is also submitted and the screen closed through
     * onBackAction.
     */
    private void sendKdsRequest() {
        Messages.show(baseActivity, R.string.send_kds_request);
        onBackAction();
    }

    /**
     * The merged order comes back as JSON in the response data, and its sale id is taken from the
     * response meta. It is saved locally and the current order is reset. This activity is then
     * replaced by a fresh OrderActivity on the merged order.
     */
    private void handleMergeResult(SyncRequest data) {
        Messages.show(baseActivity, R.string.merger_order_succ);

        Order savingOrder = App.getInstance().getJsonHelper().fromJson(
                data.getData().toString(), Order.class);
        savingOrder.setSaleId(data.getMeta().getSaleId());

        orderStore.save(savingOrder);

        order.reset();

        baseActivity.finish();
        OrderActivity.start(baseActivity, savingOrder);

    }

    /**
     * Empty placeholder that the print-test button is routed to.
     */
    private void noOpAction() {
    }

    /**
     * The print button does nothing beyond calling the empty placeholder.
     */
    private void onPrintTestClick(View view) {
        noOpAction();
    }

    /**
     * Opens the count dialog without forced input, so the user may cancel.
     */
    private void onPeopleCountClick(View view) {
        showPeopleCountDialog(false);
    }

    private void onCancelOrderClick(View view) {
        showCancelOrderDialog();
    }

    private void onClearCartClick(View view) {
        showClearCartDialog();
    }

    /**
     * In edit mode, the user must first confirm or cancel the order; otherwise the order is
     * submitted directly.
     */
    private void onConfirmClick(View view) {
        if (isOrderLocked()) {
            showConfirmOrderDialog();
        } else {
            onBackAction();
        }
    }

    private void onOrderTokenClick(View view) {
        showTokenDialog();
    }

    /**
     * Items loaded from a token are merged into the cart by applyTokenResult before the dialog
     * closes.
     */
    private void showTokenDialog() {
        new TokenDialog(baseActivity) {
            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onTokenLoaded(TokenResult result) {
                applyTokenResult(result);
                dismiss();
            }
        }.show();
    }

    /**
     * The price placeholder opens the custom-item picker.
     */
    private void onCustomerClick(View view) {
        showCustomerPicker();
    }

    /**
     * Refused while a voucher is applied or when the store is restricted. An earlier picker that
     * is still added is dismissed, so only one shows at a time.
     */
    public void showCustomerPicker() {
        if(orderCart.hasVoucher()) {
            Messages.show(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        if(PosMode.getInstance().getCartPolicy().isStoreRestricted()) {
            Messages.show(App.getInstance(), R.string.store_permission);
            return;
        }

        Fragment dialog = customItemDialog;
        if(dialog != null && dialog.isAdded()) {
            customItemDialog.dismiss();
        }

        customItemDialog = ItemPickerDialog.newInstance(this::onCustomItemCreated);
        customItemDialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * A custom line from the picker is added to the cart and the totals are redrawn.
     */
    private void onCustomItemCreated(OrderItem orderItem) {
        orderCart.addCustomItem(orderItem);
        refreshOrderUi();
    }

    /**
     * Re-splits the lines before showing them, so the ordered tab reflects the latest cart
     * contents.
     */
    private void onOrderedTabClick(View view) {
        pricingRules.splitItems(order, orderedItems, newItems);
        selectTab(0);
        showOrderedItemsList();
    }

    /**
     * Same as the ordered tab, but it highlights and lists the new items.
     */
    private void onNewItemsTabClick(View view) {
        pricingRules.splitItems(order, orderedItems, newItems);

        selectTab(1);
        showNewItemsList();
    }

    private void clearSearch(View view) {
        searchEdit.setText("");
    }

    /**
     * Debounces the search by 700 ms. Typing "a" and then "ab" within 700 ms cancels the first
     * run, so only "ab" is searched, 700 ms after the last key.
     */
    private void scheduleSearch(String text) {
        searchHandler.removeCallbacks(searchRunnable);
        searchText = text;
        searchHandler.postDelayed(searchRunnable, 700);
    }

    /**
     * Returns true so the long press is consumed.
     */
    private boolean onShipFeeLongClick(View view) {
        editShipFee();
        return true;
    }

    private void onNoteClick(View view) {
        showNoteDialog();
    }

    private boolean onVatLongClick(View view) {
        showVatDialog();
        return true;
    }

    /**
     * The first product load is delayed by 200 ms, giving reloadCatalog time to set up the product
     * adapter that the loader will refresh.
     */
    private void refreshAfterDelay() {
        uiHandler.postDelayed(this::refreshLists, 200);
    }

    /**
     * Only reloads the product catalog; the sale lists are not touched.
     */
    private void refreshLists() {
        startLoadingProducts();
    }

    /**
     * When the split leaves no new items, the ordered tab is highlighted and the catalog is
     * rebuilt; otherwise the new-items list is rebuilt and shown.
     */
    private void refreshNewItemsTab() {
        selectTab(1);

        pricingRules.splitItems(order, orderedItems, newItems);
        if(newItems.size() == 0) {
            selectTab(0);
            reloadCatalog();
        } else {
            showNewItemsList();
        }
    }

    /**
     * Both tabs are first reset to plain style. Only 0 (ordered) or 1 (new) then gets the
     * highlight; any other value leaves both plain.
     */
    private void selectTab(int i) {
        allTab.setBackgroundResource(android.R.color.transparent);
        newItemsTab.setBackgroundResource(android.R.color.transparent);

        allTab.setTextColor(baseActivity.getResources().getColor(R.color.black_title));
        newItemsTab.setTextColor(baseActivity.getResources().getColor(R.color.black_title));

        if(i == 0) {
            allTab.setBackgroundColor(baseActivity.getResources().getColor(R.color.trans_4D005EA5));
            allTab.setTextColor(baseActivity.getResources().getColor(R.color.O05EA5));
        }

        if(i == 1) {
            newItemsTab.setBackgroundColor(baseActivity.getResources().getColor(R.color.trans_4D005EA5));
            newItemsTab.setTextColor(baseActivity.getResources().getColor(R.color.O05EA5));

        }
    }

    /**
     * Runs 500 ms after a product's detail dialog opens, allowing product taps again.
     */
    private void clearVoucherPrompt() {
        voucherDialogShowing = false;
    }

    /**
     * A running loader is interrupted before the next one starts; the two threads may still
     * overlap briefly, since this only requests interruption.
     */
    protected void startLoadingProducts() {
        if (syncThread != null && syncThread.isAlive()) {
            syncThread.interrupt();
        }

        syncThread = new BackgroundThread(this::loadProducts);

        syncThread.start();
    }

    private void loadProducts() {
        // Runs on the background thread. The catalog is read from the store-specific items when
        // the store has its own categories, otherwise from the full menu. Both lists are emptied
        // and refilled, and the adapter refreshed, on the UI thread.
        AppSettings settings = AppSettings.getInstance();
        // The local settings here is AppSettings, used for the menu type; it shadows the PosMode
        // field of the same name.
        ArrayList<CartItem> catalog;

        PosMode posMode = App.getInstance().getPosMode();
        if (posMode.isStoreMenu()) {
            String storeId = order.getStoreId();
            if (Category.hasStoreCategories(baseActivity, storeId)) {
                catalog = productRepo.getItemsByStore(settings.getMenuType(), storeId);
            } else {
                catalog = productRepo.getItems(settings.getMenuType());
            }
        } else {
            catalog = productRepo.getItems(settings.getMenuType());
        }

        // The lists and adapter are touched only on the UI thread, as Android views require.
        baseActivity.runOnUiThread(() -> applyLoadedProducts(catalog));
    }

    /**
     * Both lists are cleared and refilled in place because the adapters hold these list objects;
     * any search filter in effect is dropped.
     */
    private void applyLoadedProducts(ArrayList<CartItem> catalog) {
        allProducts.clear();
        filteredProducts.clear();
        allProducts.addAll(catalog);
        filteredProducts.addAll(catalog);
        refreshProductAdapter();
    }

    /**
     * Refreshes whichever product adapter is current, sectioned or plain.
     */
    private void refreshProductAdapter() {
        productAdapter.notifyDataSetChanged();
    }

    /**
     * An empty id reloads the catalog and products. An id equal to the cart's transaction id acts
     * on action 2 by reloading the cart and its customer, or on action 4 by resetting the cart and
     * taking its new order. Any other id is ignored.
     */
    private void handleBroadcast(int action, String tableId) {
        Logger.info(TAG, "Run broadcast " + action + "/" + tableId + " / " + orderCart.getTransactionId());
        if (TextUtils.isEmpty(tableId)) {
            reloadCatalog();
            startLoadingProducts();
        } else if (tableId.equals(orderCart.getTransactionId())) {
            Logger.debug(TAG, "broadcast action true tranid");
            if (action == 2) {
                orderCart.reload();
                refreshOrderUi();
                // addNewItems receives the new list that refreshOrderUi has just rebuilt.
                orderCart.addNewItems(newItems);
                cartSummary.setCustomer(orderCart.getOrder().getCustomer());
            } else if (action == 4) {
                orderCart.reset(order.isTableOrder());
                // After a reset, the cart may hold a new order object, so the field is re-pointed
                // to it.
                order = orderCart.getOrder();
                refreshOrderUi();
                cartSummary.setCustomer(null);
            }
        }
    }

    /**
     * Each token item is turned into an order line and added to the cart. When the result carries
     * a table, only its valid code and name overwrite the order's table, and the cart is saved.
     * Totals are redrawn in every case.
     */
    public void applyTokenResult(TokenResult resultItems) {

        for (TokenItem tokenItem : resultItems.getItems()) {
            OrderItem orderItem = CartToOrderAdapter.convert(tokenItem);
            orderCart.addCustomItem(orderItem);
        }

        if(resultItems.getTable() != null) {
            OrderTable orderTable = order.getTable();

            if(TextChecker.isValid(resultItems.getTable().getCode())) {
                orderTable.setCode(resultItems.getTable().getCode());
            }

            if(TextChecker.isValid(resultItems.getTable().getName())) {
                orderTable.setName(resultItems.getTable().getName());
            }

            orderCart.save();

        }

        refreshOrderUi();
    }

    /**
     * The chosen reason is recorded against every sale item's id before the sale is reset.
     */
    private void showCancelReasonDialog() {
        new CancelReasonDialog(baseActivity) {
            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onReasonSelected(String item) {
                for(OrderItem it : saleItems) {
                    pricingRules.setCancelReason(it.getId(), item);
                }
                resetSaleAfterSync();
                dismiss();
            }
        }.show();
    }

    /**
     * Shows only after the fourth error in a row and beyond, since both server callbacks increment
     * lostConnectCount before calling this. For example, the fourth failure raises the count to 4
     * and the dialog appears. OK releases the order and closes the activity.
     */
    private void showLocalServerLostDialog() {
        if(lostConnectCount > 3) {
            ErrorDialog dialog = new ErrorDialog(baseActivity) {
                @Override
                public String getTitle() {
                    return null;
                }

                @Override
                public String getMessage() {
                    return App.getInstance().getLocalizedString(R.string.local_server_lost_connect);
                }

                @Override
                public void onCancelClick() {
                    // Cancelling restarts the count, so three more failures pass before the dialog
                    // returns.
                    lostConnectCount = 0;
                    dismiss();
                }

                @Override
                public void onOkClick() {
                    pricingRules.release(order);
                    baseActivity.finish();
                    dismiss();
                }
            };
            dialog.hideCancelButton();

            dialog.show();
        }
    }

    /**
     * Skipped once the activity is finishing or destroyed. An empty message falls back to the
     * revision-failure text. The dialog cannot be dismissed by touch or back, so OK is the way
     * out.
     */
    private void showErrorDialog(String message) {
        if(baseActivity.isDestroyed() || baseActivity.isFinishing()) {
            return;
        }

        ErrorDialog dialog = new ErrorDialog(baseActivity) {
            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getMessage() {
                if(TextUtils.isEmpty(message)) {
                    return App.getInstance().getLocalizedString(R.string.mess_revision_fail);
                }
                return message;
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onOkClick() {
                // OK releases the order, prints it, and closes the activity only when hosted by
                // OrderActivity.
                pricingRules.release(order);

                new OrderSender(baseActivity).print(order);
                if(baseActivity instanceof OrderActivity) {
                    baseActivity.finish();
                }

                dismiss();
            }
        };

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.hideCancelButton();

        dialog.show();
    }

    //endregion

    private boolean voucherDialogShowing = false;
    /**
     * Counts failed server calls; error messages show it as "n/3" before it is incremented.
     */
    private int lostConnectCount = 0;
    /**
     * Counted in onBackAction when no connection is reported, and reset when its dialog is
     * cancelled.
     */
    private int connectFailCount = 0;// failed local server checks; more than 3 offers to leave the screen

    //region Init Catelog grid
    private void reloadCatalog() {
        // Rebuilds the category list and the product grid from scratch. The scroll-to-grid setting
        // is read once here and captured by the category click handler, so a change to it takes
        // effect on the next rebuild.
        final boolean scrollToGrid = session.isScrollToGrid();

        gridSmoothScroller = new LinearSmoothScroller(baseActivity) {

            // Milliseconds per pixel are 25 divided by the screen density; at 320 dpi, that is
            // about 0.078 ms for each pixel scrolled.
            private final float scrollSpeed = 25f;

            @Override
            protected int getVerticalSnapPreference() {
                // Snapping to start lands the target category's first row at the top of the grid.
                return LinearSmoothScroller.SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return scrollSpeed / displayMetrics.densityDpi;
            }

        };

        // Scrolls the category list so that the selected category comes to the start.
        linearSmoothScroller = new LinearSmoothScroller(baseActivity) {
            @Override
            protected int getHorizontalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        // The adapter is built around the categories list, which is cleared and refilled just
        // below before notifyDataSetChanged.
        categoryAdapter = new CategoryAdapter(baseActivity, categories, category -> handleCategoryClick(scrollToGrid, category));
        categoryRecycler.setAdapter(categoryAdapter);

        List<SectionAdapter.Section> sections = new ArrayList<>();

        ArrayList<Category> catalog;

        // Same store-menu rule as loadProducts: store-specific categories when the store has them,
        // otherwise all categories.
        if(settings.isStoreMenu()) {
            String storeId = order.getStoreId();
            if(Category.hasStoreCategories(baseActivity, storeId)) {
                catalog = Category.getByStore(baseActivity, storeId);
            } else {
                catalog = Category.getAll(baseActivity);
            }
        } else {
            catalog = Category.getAll(baseActivity);
        }

        categories.clear();
        categories.addAll(catalog);

        Logger.info(TAG, "List categorys: " + categories.size());

        //set sections
        for (Category category : catalog) {
            // One section header is placed at each category's start position in the product grid.
            sections.add(new SectionAdapter.Section(category.getStartPosition(), category.getName()));
        }

        // The first category is preselected, and the grid scrolls to position 0, the index of the
        // first entry.
        if(categories.size() > 0) {
            categoryAdapter.selected = categories.get(0);
            scrollGridTo(categories.indexOf(categories.get(0)));
        }

        // A fresh product adapter over filteredProducts replaces the plain one that a search may
        // have installed.
        productAdapter = new ProductAdapter(baseActivity, filteredProducts, order.getStoreId());

        //Add your adapter to the sectionAdapter
        SectionAdapter.Section[] dummy = new SectionAdapter.Section[sections.size()];
        // The section adapter wraps the product adapter, and it is what the recycler displays.
        SectionAdapter sectionAdapter = new SectionAdapter(getActivity(),
                R.layout.section, R.id.section_text, productRecycler, productAdapter);
        sectionAdapter.setSections(sections.toArray(dummy));

        // A normal tap adds the product, while the price-input tap adds it as an open-price line.
        productAdapter.setOnProductClickListener(new BaseProductAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(CartItem item) {
                handleProductClick(item, false);
            }

            @Override
            public void onPriceInputClick(CartItem item) {
                handleProductClick(item, true);
            }
        });

        productRecycler.setAdapter(sectionAdapter);
        productAdapter.notifyDataSetChanged();
        //endregion

        //=============
        productRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Every call to reloadCatalog adds one more listener of this kind to the same
            // recycler.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // State 0 is RecyclerView's idle state, so the category selection follows the grid
                // only after scrolling stops.
                if (newState == 0) {
                    syncCategorySelection();
                }
            }
        });

        // Redraws the category list with the first category marked as selected.
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Search results are shown with the plain product adapter and a new four-column layout, with
     * no section headers. reloadCatalog restores the sectioned grid once the search text is empty.
     */
    private void resetProductGrid() {
        gridLayoutManager = new GridLayoutManager(baseActivity, 4);
        productRecycler.setLayoutManager(gridLayoutManager);

        productAdapter = new ProductAdapter(baseActivity, filteredProducts, order.getStoreId());
        productAdapter.setOnProductClickListener(new BaseProductAdapter.OnProductClickListener() {
            @Override
            public void onPriceInputClick(CartItem item) {
                handleProductClick(item, true);
            }

            @Override
            public void onProductClick(CartItem item) {
                handleProductClick(item, false);
            }
        });
        productAdapter.notifyDataSetChanged();
        productRecycler.setAdapter(productAdapter);
    }

    /**
     * Smooth-scrolls the category list; it needs the scroller created by reloadCatalog.
     */
    public void scrollCategoryTo(int i) {
        linearSmoothScroller.setTargetPosition(i);
        categoryLayoutManager.startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Smooth-scrolls the grid using the scroller built in reloadCatalog, which snaps the target to
     * the top.
     */
    public void scrollGridTo(int i) {
        gridSmoothScroller.setTargetPosition(i);
        gridLayoutManager.startSmoothScroll(gridSmoothScroller);
    }

    /**
     * Jumps the grid with no animation, placing the position at offset 0, then marks the category
     * as selected.
     */
    private void highlightCategory(int value, Category category) {
        gridLayoutManager.scrollToPositionWithOffset(value, 0);
        categoryAdapter.selected = category;
        categoryAdapter.notifyDataSetChanged();
    }

    //endregion

    private void syncCategorySelection() {
        // Maps the grid's first visible row to its category, then scrolls the category list to it;
        // the visible category position is only logged.
        int totalPosition = gridLayoutManager.findFirstVisibleItemPosition();
        Category foundCategory = findCategoryAt(totalPosition);

        categoryAdapter.selected = foundCategory;
        categoryAdapter.notifyDataSetChanged();

        Category mSelectedCategory = categoryAdapter.selected;

        if (mSelectedCategory != null) {
            int position = categories.indexOf(mSelectedCategory);
            int visiblePosition = categoryLayoutManager.findFirstVisibleItemPosition();

            Logger.debug(TAG, "Pos cate " + position + "/ " + visiblePosition);
            scrollCategoryTo(position);
        }
    }

    // Last category whose section starts at or before the given grid position
    private Category findCategoryAt(int position) {
        // The scan runs from the last category backwards, so the first match is the nearest
        // category starting at or before the position.
        Category result = null;

        for (int i = categories.size() - 1; i >= 0; i--) {
            Category category = categories.get(i);
            // For example, A (start 0, index 0) maps to 0, B (start 5, index 1) maps to 6, and C
            // (start 9, index 2) maps to 11. Position 8 skips C and returns B. A position below 0
            // returns null, and syncCategorySelection then skips scrolling.
            int aliasPosition = category.getStartPosition() + i;

            if (aliasPosition <= position) {
                result = category;
                break;
            }
        }
        return result;
    }

    /**
     * The six summary rows are disabled and dimmed to half opacity; disabled views do not deliver
     * the taps and long presses bound in setupViews.
     */
    private void disableActionButtons() {

        vatLayout.setEnabled(false);
        vatLayout.setAlpha(0.5f);

        discountPaymentLayout.setEnabled(false);
        discountPaymentLayout.setAlpha(0.5f);

        evoucherLayout.setEnabled(false);
        evoucherLayout.setAlpha(0.5f);

        serviceChargeLayout.setEnabled(false);
        serviceChargeLayout.setAlpha(0.5f);

        commissionLayout.setEnabled(false);
        commissionLayout.setAlpha(0.5f);

        partnerMarketLayout.setEnabled(false);
        partnerMarketLayout.setAlpha(0.5f);
    }


    /**
     * Table orders, and any host other than OrderActivity, must have a connection before the order
     * is submitted. Each offline attempt raises connectFailCount: attempts one to three show a
     * message, and the fourth and later open the leave dialog. A non-table order in OrderActivity
     * just closes the screen.
     */
    @Override
    public void onBackAction() {
        ActionLog.logBack();

        if(order.isTableOrder() || !(baseActivity instanceof OrderActivity)) {
            if(!ConnectionChecker.isConnected()) {
                connectFailCount ++;
                if(connectFailCount > 3) {
                    showConnectionLostDialog();
                } else {
                    Messages.show(baseActivity, R.string.local_server_lost_connect);
                }
                return;
            }

            submitOrder();
        } else {
            baseActivity.onBackPressFinishHidenKey(null);
        }
    }

    /**
     * Cancel resets the offline count and stays on the screen, while OK closes the activity
     * without submitting.
     */
    private void showConnectionLostDialog() {
        ErrorDialog dialog = new ErrorDialog(baseActivity) {
            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getMessage() {
                return App.getInstance().getLocalizedString(R.string.back_mess_lost_connect);
            }

            @Override
            public void onCancelClick() {
                connectFailCount = 0;
                dismiss();
            }

            @Override
            public void onOkClick() {
                baseActivity.finish();
                dismiss();
            }
        };

        dialog.show();
    }

    /**
     * Copies the order's merged-table string onto its table and saves the cart.
     */
    private void resetSaleTable() {
        order.getTable().setMergedTables(order.getMergedTables());
        orderCart.save();
    }

    private void unregisterBroadcast() {
        Logger.info(TAG, "UNRegister broad cast");
        // Any exception from unregistering is printed and swallowed, so onDestroy carries on.
        try {
            LocalBroadcastManager.getInstance(baseActivity).unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void registerBroadcast() {
        // A new receiver is created each time; unregisterBroadcast removes whichever one the field
        // holds, so any earlier receiver is removed first.
        if (broadcastReceiver != null) {
            unregisterBroadcast();
        }
        broadcastReceiver = new ListItemInOrderTaTabletBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        // The same receiver listens for order-change broadcasts and for table-lock broadcasts.
        intentFilter.addAction(AppConstants.ACTION_ORDER_CHANGED);
        intentFilter.addAction("BROAD_LOCKTABLE");
        LocalBroadcastManager.getInstance(baseActivity)
                .registerReceiver(broadcastReceiver, intentFilter);

    }

    /**
     * Lock broadcasts are handled as such only inside OrderActivity. Everything else, including a
     * lock broadcast in another host, goes to handleBroadcast.
     */
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        Logger.debug(TAG, "Acction ==> " + action);

        if("BROAD_LOCKTABLE".equals(action) && baseActivity instanceof OrderActivity) {
            String tableId = intent.getStringExtra("KEY_DATA");
            handleLockTableBroadcast(tableId);
        } else {
            // A missing action extra defaults to 1, which handleBroadcast treats like neither 2
            // nor 4, so only an empty id has an effect.
            int actionCode = intent.getIntExtra("KEY_ACTION", 1);
            String transactionId = intent.getStringExtra("KEY_DATA");

            handleBroadcast(actionCode, transactionId);
        }
    }

    private void handleLockTableBroadcast(String data) {
        // Data that cannot be parsed gives null, and the broadcast is then ignored.
        LockedTable lockedTable = findOrderLock(data);
        String mergeTable = order.getMergedTables();

        if (lockedTable != null) {
            Logger.debug(TAG, "Broadk lock table " + lockedTable + "/");

            String action = App.getInstance().getLocalizedString(R.string.device_kick_user_sesion);
            // The localized template's "#name" and "#device" placeholders are filled from the
            // lock's user and device.
            action = action.replace("#name", lockedTable.getUserName())
                    .replace("#device", lockedTable.getDevice());

            // The session notice is shown when the lock is for this same table at this order's
            // revision or later. It is also shown when the locked table id is one of the
            // comma-separated merged-table ids; every other lock is ignored.
            if(lockedTable.getRevision() >= order.getRevision()
                    && lockedTable.getTableId().equals(order.getTableId())) {

                Logger.debug(TAG, "Same table id " + lockedTable.getTableId() + "/ " + order.getTableId());

            } else if(TextUtils.isEmpty(mergeTable) || !("," + mergeTable + ",").contains("," + lockedTable.getTableId() + ",")) {
                // For example, with merged tables "T1,T2", a lock on "T2" is found in ",T1,T2,"
                // and shows the notice, while a lock on "T" is not found and returns here.
                return;
            } else {
                Logger.debug(TAG, "Broad merge table " + mergeTable + "/ " + lockedTable.getTableId() + "/ " + order.getTableId());

            }

            // The notice uses the error dialog, whose OK releases the order and prints it.
            showErrorDialog(action);
        }
    }

    /**
     * Returns null for any parse failure, so callers need only a null check.
     */
    private LockedTable findOrderLock(String jsonData) {
        try {
            return App.getInstance().getJsonHelper().fromJson(jsonData, LockedTable.class);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The ship fee picker opens with the order's current fee id and amount plus the cart's
     * customer; the chosen fee comes back through applyCustomerSelection.
     */
    private void openCustomerSelector(View view) {
        ShipFee customer = new ShipFee(orderCart.getOrder().getShipFeeId(), orderCart.getOrder().getShipFee());
        ShipFeeDialog dialog = ShipFeeDialog.newInstance(
                customer,
                orderCart.getCustomer(),
                this::applyCustomerSelection);

        dialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * The ship fee goes through the cart, and only the totals area is redrawn.
     */
    private void applyCustomerSelection(ShipFee customer) {
        orderCart.setShipFee(customer);
        refreshTotals();
    }

    /**
     * Discounts are refused while the order uses a voucher; the picker receives the cart total to
     * size the discount.
     */
    private void openDiscountPicker(View view) {
        if(order.isUsingVoucher()) {
            Messages.show(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        DiscountDialog.newInstance(this::applyDiscount, orderCart.getTotal()).show(baseActivity.getSupportFragmentManager(), TAG);
        Logger.info(TAG, "Layout Discount On Click");
    }

    /**
     * Hands the chosen discount to the cart; redrawing is left to the next refresh.
     */
    private void applyDiscount(Discount discount) {
        orderCart.applyDiscount(discount);
    }

    /**
     * Depends on the order field being set. The change checker exists only when the table already
     * has at least one sale; otherwise notifySaleModified does nothing.
     */
    private void initPricing() {
        pricingRules = new CartRuleChecker(order);
        if(order.getTable().getSaleCount() >= 1) {
            if(saleChangeChecker == null) {
                saleChangeChecker = new SaleChangeChecker(order);
            }
        }
    }

    /**
     * Only the first change is recorded and reported, so repeated calls notify the checker once
     * per unchanged-to-changed transition.
     */
    private void markSaleModified() {
        if(!pricingRules.isChanged()) {
            pricingRules.markChanged(order, true);
            notifySaleModified();
        }
    }

    private void notifySaleModified() {
        Logger.debug(TAG, "Check Sale change " + saleChangeChecker);
        if(saleChangeChecker != null) {
            saleChangeChecker.check(order);
        }
    }

    /**
     * When the cart has items in edit mode, the price bar and cancel are active and QR payment is
     * dimmed; in every other case it is the reverse. Totals are redrawn afterwards.
     */
    protected void refreshOrderUi() {
        saleDetailAdapter.notifyDataSetChanged();

        if(orderCart.hasItems() && isOrderLocked()) {
            priceControl.setAlpha(1);
            priceControl.setEnabled(true);

            cancelOrderText.setAlpha(1);
            cancelOrderText.setEnabled(true);

            qrShowLayout.setAlpha(0.5f);
            qrShowLayout.setEnabled(false);
        } else {
            priceControl.setAlpha(0.5f);
            priceControl.setEnabled(false);

            cancelOrderText.setAlpha(0.5f);
            cancelOrderText.setEnabled(false);

            qrShowLayout.setAlpha(1f);
            qrShowLayout.setEnabled(true);
        }

        refreshTotals();
    }

    //region Refresh Ship fee and service fee
    protected void refreshTotals() {
        // Both lists are emptied first; in the empty branch below, they stay empty.
        newItems.clear();
        orderedItems.clear();

        // An empty cart outside edit mode hides the price summary and shows zero counts and a zero
        // price.
        if(!orderCart.hasItems() && !isOrderLocked()) {
            priceSummaryView.setVisibility(View.GONE);

            allTab.setText(App.getInstance().getLocalizedString(R.string.ordered_item) + " (0) ");
            newItemsTab.setText(App.getInstance().getLocalizedString(R.string.news_items) + " (0) ");

            cartPriceText.setText("0");

        } else {
            // The split refills both lists, and the tab counts are then the summed quantities of
            // each list.
            pricingRules.splitItems(order, orderedItems, newItems);

            //refresh total items

            allTab.setText(App.getInstance().getLocalizedString(R.string.ordered_item)
                    + " (" + MoneyFormatter.formatQuantity(orderCart.countQuantity(orderedItems)) + ") ");
            newItemsTab.setText(App.getInstance().getLocalizedString(R.string.news_items)
                    + " (" + MoneyFormatter.formatQuantity(orderCart.countQuantity(newItems)) + ") ");

            cartPriceText.setText(MoneyFormatter.format(orderCart.getTotal()));
            priceSummaryView.setVisibility(View.VISIBLE);
        }

        // The new-items adapter may not exist yet on the first pass from showOrderedItemsList.
        if(saleItemAdapter != null) {
            saleItemAdapter.notifyDataSetChanged();
        }

        saleDetailAdapter.notifyDataSetChanged();

        // These row updates read the order's fields before orderCart.calculate runs below.
        updateDiscountRow();

        showServiceCharge();
        updateEvoucherRow();
        updateShipFeeView();
        updateVatRow();
        updateNoteText();

        updateCommissionView();
        updatePartnerMarket();

        orderCart.calculate();

        // Partner orders always hide the service charge row, whatever showServiceCharge wrote into
        // it.
        if(order.isPartnerOrder()) {
            serviceChargeLayout.setVisibility(View.GONE);
        } else {
            serviceChargeLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The row's icons are cleared, and it always shows the VAT amount, even when that is zero.
     */
    private void updateVatRow() {
        vatText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        vatText.setText(MoneyFormatter.format(order.getVatAmount()));
    }
    /**
     * Commission appears as " - amount" only when it is above zero; otherwise the row is hidden.
     */
    private void updateCommissionView() {
        if(order.getCommission() > 0.00) {
            commissionLayout.setVisibility(View.VISIBLE);
            commissionText.setText(" - " + MoneyFormatter.format(order.getCommission()));
        } else {
            commissionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The partner row appears only when the partner amount is above zero.
     */
    private void updatePartnerMarket() {
        if(order.getPartnerAmount() > 0.00) {
            partnerMarketLayout.setVisibility(View.VISIBLE);
            partnerAmountText.setText(MoneyFormatter.format(order.getPartnerAmount()));
        } else {
            partnerMarketLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A positive discount shows its name, or the default label, with a negated amount. Zero or
     * below shows the add icon and an empty amount.
     */
    private void updateDiscountRow() {
        if(order.getDiscountAmount() > 0) {
            if (TextUtils.isEmpty(order.getDiscountName())) {
                discountLabel.setText(R.string.payment_discount);
            } else {
                discountLabel.setText(order.getDiscountName());
            }
            discountAmountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            discountAmountText.setText(MoneyFormatter.format(-order.getDiscountAmount()));
        } else {
            discountAmountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
            discountAmountText.setText("");
            discountLabel.setText(R.string.payment_discount);
        }
    }

    /**
     * The add icon shows only when both amount and percent are zero. A custom name is appended in
     * brackets unless it is empty or equals the default label; for example, "Night" gives
     * "<default> (Night)".
     */
    private void showServiceCharge() {
        if(order.getServiceChargeAmount() == 0 && order.getServiceChargePercent() == 0) {
            serviceChargeAmountText.setText("");
            serviceChargeAmountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
            serviceChargeLabel.setText(baseActivity.getString(R.string.phi_dich_vu));
        } else {
            serviceChargeAmountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            serviceChargeAmountText.setText(MoneyFormatter.format(order.getServiceChargeAmount()));

            String serviceName = baseActivity.getString(R.string.phi_dich_vu);

            if(TextUtils.isEmpty(order.getServiceChargeName()) || serviceName.equals(order.getServiceChargeName())) {
                serviceChargeLabel.setText(serviceName);
            } else {
                serviceName += " (" + order.getServiceChargeName() + ")";
                serviceChargeLabel.setText(serviceName);
            }
        }
    }

    /**
     * An amount of zero or less shows the add icon, and the row hides while the order uses a
     * voucher. A positive amount shows the voucher name, or the default label, with a negated
     * amount.
     */
    private void updateEvoucherRow() {

        if (order.getVoucherAmount() <= 0.0) {
            evoucherAmountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
            evoucherAmountText.setText("");
            evoucherLabel.setText(R.string.the_giam_gia);

            if(order.isUsingVoucher()) {
                evoucherLayout.setVisibility(View.GONE);
            } else {
                evoucherLayout.setVisibility(View.VISIBLE);
            }

        } else {
            if (TextUtils.isEmpty(order.getVoucherName())) {
                evoucherLabel.setText(R.string.the_giam_gia);
            } else {
                evoucherLabel.setText(order.getVoucherName());
            }

            evoucherAmountText.setText(MoneyFormatter.format(-order.getVoucherAmount()));
            evoucherAmountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * A zero fee shows the add icon with no text; any other value, even a negative one, shows the
     * formatted fee.
     */
    private void updateShipFeeView() {
        if (order.getShipFee() == 0) {
            shipFeeAmountText.setText("");
            shipFeeAmountText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
        } else {
            shipFeeAmountText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            shipFeeAmountText.setText(MoneyFormatter.format(order.getShipFee()));
        }
    }
    //endregion

    //region Product options

    private void onDiscountInputClick(View view) {
        // Despite its name, the dialog opened here sets the VAT percent.
        showDiscountInputDialog();
    }

    /**
     * The submitted text is parsed and divided by 100 before being stored as the VAT percent; a
     * parsed 10 becomes 0.1. The keyboard is hidden 100 ms after the dialog closes.
     */
    private void showDiscountInputDialog() {
        DiscountInputDialog dialog = new DiscountInputDialog(baseActivity, order) {

            @Override
            public void onSubmit(String price) {

                double discount = MoneyFormatter.parse(price) / 100.0;

                OrderTaTabletClientFragment.this.order.setVatPercent(discount);
                orderCart.save();

                refreshTotals();

                dismiss();
                uiHandler.postDelayed(this::hideKeyboardOnSave, 100);
            }

            @Override
            public void onCancelClick() {
                dismiss();
                uiHandler.postDelayed(this::hideKeyboardOnCancel, 100);
            }

            private void hideKeyboardOnCancel() {
                UiUtils.hideKeyboard(evoucherLayout, baseActivity);
            }

            private void hideKeyboardOnSave() {
                UiUtils.hideKeyboard(evoucherLayout, baseActivity);
            }
        };

        dialog.show();

    }

    /**
     * A tap on the voucher row does nothing; a long press opens the remove option.
     */
    private void onEvoucherClick(View view) {
        noOpRefresh();
    }

    private void noOpRefresh() {
    }

    /**
     * Opens only for a nonzero voucher amount on an order not marked as using a voucher; action 1
     * clears the voucher.
     */
    private void showEvoucherDialog() {
        if(order.getVoucherAmount() == 0 || order.isUsingVoucher()) {
            return;
        }

        if(priceDialog != null) {
            priceDialog.dismiss();
        }
        priceDialog = new RemoveOptionDialog(true, false);

        String name = order.getVoucherName();
        String title;
        if(TextUtils.isEmpty(name)) {
            title = getString(R.string.the_giam_gia);
        } else {
            title = order.getVoucherName();
        }

        priceDialog.setHeader(title);
        priceDialog.setOnOptionClickListener(this::clearItemDiscount);

        priceDialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    private boolean onEvoucherLongClick(View view) {
        showEvoucherDialog();

        return true;
    }

    /**
     * Only action 1 clears the voucher; other actions leave the order unchanged.
     */
    private void clearItemDiscount(int position, int action) {
        if(action == 1) {
            order.clearVoucher();
            orderCart.save();
            refreshTotals();
        }
    }

    /**
     * The price bar's tap submits the order.
     */
    private void onPriceControlClick(View view) {
        onBackAction();
    }

    /**
     * Action 1 clears the order discount, saves the cart and redraws; other actions are ignored.
     */
    private void clearCartDiscount(int position, int action) {
        if(action == 1) {
            order.clearDiscount();
            orderCart.save();
            refreshTotals();
        }
    }

    /**
     * Always returns true, so the long press counts as consumed even when it only shows the
     * voucher message.
     */
    private boolean onPaymentDiscountLongClick(View view) {
        if(order.isUsingVoucher()) {
            Messages.show(App.getInstance(), R.string.dang_su_dung_voucher);
            return true;
        }

        showPaymentDiscountDialog();
        return true;
    }

    /**
     * Opens only when a discount amount is set, titled with the discount's name or the default
     * label.
     */
    private void showPaymentDiscountDialog() {
        if(order.getDiscountAmount() == 0) {
            return;
        }

        if(priceDialog != null) {
            priceDialog.dismiss();
        }
        priceDialog = new RemoveOptionDialog(true, false);

        String name = order.getDiscountName();
        String title;
        if(TextUtils.isEmpty(name)) {
            title = baseActivity.getString(R.string.chiet_khau);
        } else {
            title = name;
        }

        priceDialog.setHeader(title);
        priceDialog.setOnOptionClickListener(this::clearCartDiscount);

        priceDialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * Returns false, so the long press is reported as not consumed.
     */
    private boolean onServiceChargeLongClick(View view) {
        editServiceCharge();
        return false;
    }

    /**
     * Opens only for a nonzero service charge amount; a percent with a zero amount does not open
     * it.
     */
    private void editServiceCharge() {
        if(order.getServiceChargeAmount() == 0) {
            return;
        }

        if(priceDialog != null) {
            priceDialog.dismiss();
        }
        priceDialog = new RemoveOptionDialog(true, false);

        String name = order.getServiceChargeName();
        String title;
        if(TextUtils.isEmpty(name)) {
            title = baseActivity.getString(R.string.phi_dich_vu);
        } else {
            title = name;
        }

        priceDialog.setHeader(title);
        priceDialog.setOnOptionClickListener(this::resetServiceCharge);

        priceDialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * Action 1 zeroes the amount, name and percent together, so showServiceCharge falls back to
     * the add icon.
     */
    private void resetServiceCharge(int index, int action) {
        if(action == 1) {
            order.setServiceChargeAmount(0.0);
            order.setServiceChargeName("");
            order.setServiceChargePercent(0.0);

            orderCart.save();
            refreshTotals();
        }
    }

    /**
     * Opens only when a VAT percent is set; action 1 sets it back to zero.
     */
    private void showVatDialog() {
        if(order.getVatPercent() == 0) {
            return;
        }

        if(priceDialog != null) {
            priceDialog.dismiss();
        }
        priceDialog = new RemoveOptionDialog(true, false);

        String title = baseActivity.getString(R.string.vat);

        priceDialog.setHeader(title);
        priceDialog.setOnOptionClickListener(this::clearVat);

        priceDialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    private void clearVat(int index, int action) {
        if(action == 1) {
            order.setVatPercent(0.0);
            orderCart.save();
            refreshTotals();
        }
    }

    /**
     * Opens only for a nonzero ship fee, with a fixed title.
     */
    private void editShipFee() {
        if(order.getShipFee() == 0) {
            return;
        }

        if(priceDialog != null) {
            priceDialog.dismiss();
        }
        priceDialog = new RemoveOptionDialog(true, false);

        String title = baseActivity.getString(R.string.phi_van_chuyen);

        priceDialog.setHeader(title);
        priceDialog.setOnOptionClickListener(this::applyShipFeeResult);

        priceDialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    private void applyShipFeeResult(int index, int action) {
        if(action == 1) {
            // The fee is zeroed through the cart with id "0" and amount 0.
            orderCart.setShipFee(new ShipFee("0", 0.0));

            refreshTotals();
        }
    }

    /**
     * Opening the detail dialog blocks further product taps for 500 ms, measured from the header
     * view's post.
     */
    private void showProductOptions(CartItem product) {
        ItemDetailDialog.newInstance(product, order.getStoreId(), this::addItemFromDialog).show(baseActivity.getSupportFragmentManager(), TAG);
        voucherDialogShowing = true;
        headerView.postDelayed(this::clearVoucherPrompt, 500);
    }

    /**
     * The configured line from the detail dialog is added and the totals are redrawn.
     */
    private void addItemFromDialog(OrderItem orderItem) {
        orderCart.addItem(orderItem);
        refreshOrderUi();
    }
    //endregion

    protected void resetSaleAfterSync() {

        // Online and pre-orders reset the cart in place and keep the same order reference. Other
        // orders reset and take the cart's new order. The second screen is then told to go
        // full-screen video.
        if(order.isOnlineOrder() || order.isPreOrder()) {
            orderCart.reset(true);
        } else {
            orderCart.reset(false);
            order = (orderCart.getOrder());
        }

        refreshOrderUi();

        UiUtils.sendBroadcast(AppConstants.ACTION_SECOND_SCREEN, "VIDEO_FULLSCREEN");
    }

    /**
     * A new adapter is built on each call, around the shared newItems list. It carries the price
     * summary footer and replaces the list's current adapter.
     */
    private void showNewItemsList() {

        saleItemAdapter = new SaleItemAdapter(baseActivity, newItems,
                new BaseSaleItemAdapter.OnItemActionListener() {
                    @Override
                    public void onItemClick(OrderItem item) {
                        showItemOptions(item);
                    }

                    @Override
                    public void onRemoveClick(OrderItem item) {
                        showRemoveItemDialog(item);
                    }
                });

        saleItemAdapter.setFooter(priceSummaryView);

        saleListView.setAdapter(saleItemAdapter);
        saleItemAdapter.notifyDataSetChanged();

        refreshOrderUi();
    }

    /**
     * Rebuilds the ordered-items adapter; the cart and rule checker are passed so that it can
     * judge each line.
     */
    private void showOrderedItemsList() {
        Logger.info(TAG, "List sale detail: " + saleItems.size());

        saleDetailAdapter = new SaleDetailAdapter(baseActivity, orderedItems, orderCart, pricingRules);
        saleDetailAdapter.setFooter(priceSummaryView);
        saleListView.setAdapter(saleDetailAdapter);
        saleDetailAdapter.notifyDataSetChanged();

        refreshOrderUi();
    }

    /**
     * The message depends on quantity: a positive quantity asks to remove the line, while zero or
     * negative asks to restore it.
     */
    private void showRemoveItemDialog(OrderItem orderItem) {
        ConfirmDialog removeDialog = new ConfirmDialog(baseActivity) {
            @Override
            public String getTitle() {
                return baseActivity.getString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                if(orderItem.getQuantity() > 0) {
                    return baseActivity.getString(R.string.remove_item);
                }
                return baseActivity.getString(R.string.restore_item);
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onOkClick() {
                decreaseItemQuantity(orderItem);
                dismiss();
            }
        };

        removeDialog.show();
    }

    /**
     * A line whose id is in the order is reduced by the tapped quantity. For example, a stored 5
     * minus 2 leaves 3, marked changed, and a stored 3 minus 3 hits 0 and is removed. With no
     * match, the tapped line is negated and added, so a quantity of 2 becomes -2.
     */
    private void decreaseItemQuantity(OrderItem orderItem) {

        boolean isDiffCard = true;

        for(OrderItem st : order.getItems()) {
            if(st.getId().equals(orderItem.getId())) {
                double value = st.getQuantity();
                st.setQuantity((orderItem.getQuantity() * -1) + value);
                st.setNote(orderItem.getNote());
                st.calculate();

                if(st.getQuantity() == 0) {
                    orderCart.removeItem(st);
                } else {
                    st.markChanged();
                    orderCart.updateItem(st);
                }
                orderCart.refresh();
                isDiffCard = false;
                break;
            }
        }

        if(isDiffCard) {
            orderItem.setQuantity(orderItem.getQuantity() * -1);
            orderItem.calculate();
            Logger.debug(TAG, "Size1.1 " + saleItems.size());
            orderCart.addItem(orderItem);
            Logger.debug(TAG, "Size1.2 " + saleItems.size());

        }


        refreshOrderUi();

        // After 300 ms, the new-items tab is re-split and shown, or the view falls back to the
        // ordered tab when none are left.
        uiHandler.postDelayed(this::reloadNewItemsTab, 300);
    }

    /**
     * Same steps as refreshNewItemsTab, used after a quantity decrease.
     */
    private void reloadNewItemsTab() {
        selectTab(1);

        pricingRules.splitItems(order, orderedItems, newItems);
        if(newItems.size() == 0) {
            selectTab(0);
            reloadCatalog();
        } else {
            showNewItemsList();
        }
    }

    /**
     * Edit mode is defined entirely by the rule checker's judgement of the order.
     */
    private boolean isOrderLocked() {
        return pricingRules.isEditOrder(order);
    }

    /**
     * The first check forces an answer before the dialog can close. The entered count is written
     * to the order's table and the label, and the cart is saved.
     */
    private void showPeopleCountDialog(boolean isFirstCheck) {
        PeopleCountDialog dialog = new PeopleCountDialog(baseActivity) {
            @Override
            public String getTitle() {
                return App.getInstance().getLocalizedString(R.string.mess_people_in_table);
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onNumberEntered(int input) {
                order.getTable().setPeopleCount(input);
                numberPersonText.setText(
                        App.getInstance().getLocalizedString(R.string.so_nguoi) + ": " + input);

                orderCart.save();

                dismiss();
            }
        };
        if(isFirstCheck) {
            dialog.setForceInput();
        }

        dialog.show();
    }

    /**
     * The cancel button here is labelled to cancel the order on the server; OK confirms and
     * submits.
     */
    private void showConfirmOrderDialog() {
        ConfirmDialog dialog = new ConfirmDialog(baseActivity) {
            @Override
            public String getTitle() {
                return App.getInstance().getLocalizedString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                return App.getInstance().getLocalizedString(R.string.xac_nhan_don_hang);
            }

            @Override
            public void onCancelClick() {
                cancelOrderOnServer();
                dismiss();
            }

            @Override
            public void onOkClick() {
                onBackAction();
                dismiss();
            }
        };
        dialog.setCancelText(R.string.btn_cancel_order);
        dialog.setOkText(R.string.btn_xacnhan);

        dialog.show();
    }

    //==== Cancel order
    private void showCancelOrderDialog() {
        // On confirm, the dialog closes first and the cancel request is then sent.
        ConfirmDialog dialog = new ConfirmDialog(baseActivity) {
            @Override
            public String getTitle() {
                return App.getInstance().getLocalizedString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                return App.getInstance().getLocalizedString(R.string.cancel_order);
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onOkClick() {
                dismiss();
                cancelOrderOnServer();
            }
        };
        dialog.setCancelText(R.string.btn_cancel);
        dialog.show();
    }

    /**
     * Admins and managers are never restricted. Permission mode 0 restricts nothing. Mode 1
     * restricts when the table status is nonzero and any item was sent. Mode 2 restricts when any
     * item was printed. Any other mode restricts nothing.
     */
    private boolean hasRestrictedItems() {
        AuthState authState = App.getInstance().getAuthState();
        if (authState.isAdmin()
                || authState.isManager()) {
            return false;
        }

        OrderTable table = orderCart.getOrder().getTable();

        PosMode posMode = App.getInstance().getPosMode();
        if(posMode.getPermissionMode() == 0) {
            return false;
        } else if(posMode.getPermissionMode() == 1) {
            if (table.getStatus() == 0) {
                return false;
            }

            if (pricingRules == null) {
                return false;
            }

            for (OrderItem item : saleItems) {
                if (pricingRules.isSentItem(item, true)) {
                    return true;
                }
            }
        } else if(posMode.getPermissionMode() == 2) {
            if (pricingRules == null) {
                return false;
            }
            for (OrderItem item : saleItems) {
                if (pricingRules.isPrintedItem(item, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Marks the sale changed, then prints it.
     */
    private void saveOnLeave() {
        markSaleModified();
        printSaleReceipt();
    }

    /**
     * Prints the order and refreshes the display.
     */
    private void printSaleReceipt() {
        new OrderSender(baseActivity).print(order);
        UiUtils.refreshDisplay();
    }

    /**
     * Sends the whole order as a save request and does nothing while another request is pending.
     * Totals are calculated, changed items become the print data, and the current payment methods
     * and the revision go along. On success, the order is printed and the screen closed; an
     * unsuccessful response shows the error dialog.
     */
    private void submitOrder() {
        if (pendingRequest) {
            return;
        }

        order.calculateTotals();

        SyncService syncService = App.getInstance().getSyncService();

        final SyncRequest request = new SyncRequest();
        request.setType(SyncRequest.TYPE_SAVE_ORDER);

        ArrayList<PaymentMethod> payments = PaymentRepository.getInstance(App.getInstance()).getAll();
        order.calculateTotals();

        request.setPrintData(pricingRules.getChangedItems(order));
        request.setPayments(payments);
        request.getMeta().setRevision(order.getRevision());

        //=========Encoding order

        OrderSender.encode(order);
        // The order is encoded before being turned into a JSON tree, so the tree carries the
        // encoded form.
        request.setData(App.getInstance().getJsonHelper().toJsonTree(order));

        showLoading(baseActivity);
        // The flag is set only after the request is built; each callback clears it.
        pendingRequest = true;

        syncService.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                pendingRequest = false;

                if(baseActivity.isDestroyed()) {
                    return;
                }

                // The count shown is the value before incrementing; the first failure reads "0/3",
                // and the fourth reads "3/3" and then opens the lost-server dialog.
                String mess = baseActivity.getString(R.string.lost_connect_local_pos_timeout)
                        .replace("#count", lostConnectCount + "/3");
                mess += " " + error.getMessage();
                Messages.showText(baseActivity, mess);

                leaveScreen();

                lostConnectCount += 1;
                showLocalServerLostDialog();
            }

            @Override
            public void onResponse(SyncRequest result) {
                pendingRequest = false;
                leaveScreen();
                if (result.isSuccess()) {
                    new OrderSender(baseActivity).print(order);
                    baseActivity.onBackPressFinishHidenKey(null);
                } else {
                    showErrorDialog("");
                }
            }
        }, 30000);
    }

    /**
     * True from sending a request until its callback clears it; submit, merge, split and cancel
     * all return early while it is set.
     */
    private boolean pendingRequest;

    /**
     * Needs a connection and no pending request. The current order and the picked order are sent
     * together, in that order. Success goes to handleMergeResult; a failure shows the error dialog
     * on conflict, a voucher message, or the raw response data.
     */
    private void mergeOrder(Order orderList) {

        if(!ConnectionChecker.isConnected()) {
            Messages.show(baseActivity, R.string.local_server_lost_connect);
            return;
        }

        if (pendingRequest) {
            return;
        }

        SyncService syncService = App.getInstance().getSyncService();

        final SyncRequest request = new SyncRequest();
        request.setType(SyncRequest.TYPE_MERGE_ORDER);
        request.getMeta().setRevision(order.getRevision());

        ArrayList<Order> list = new ArrayList<>();
        list.add(order);
        list.add(orderList);

        //=========Encoding order

        request.setData(App.getInstance().getJsonHelper().toJsonTree(list));

        showLoadingDialog(baseActivity, false);
        pendingRequest = true;

        syncService.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                pendingRequest = false;

                leaveScreen();

                Messages.showText(baseActivity, error.getMessage());

            }

            @Override
            public void onResponse(SyncRequest result) {
                pendingRequest = false;
                leaveScreen();

                if (result.isSuccess()) {
                    handleMergeResult(result);
                } else {

                    if (result.isConflict()) {
                        showErrorDialog("");
                    } else if(result.hasVoucher()) {
                        Messages.showText(baseActivity, "Sale have voucher");
                    } else {
                        Messages.showText(baseActivity, result.getData() + " M_M");
                    }
                }
            }
        }, 30000);
    }

    /**
     * Needs a connection and no pending request. The split copy gets the current time, the chosen
     * items and a reset; the other copy keeps the remaining items. The list sent holds the
     * remaining order first, then the split order.
     */
    private void splitSelectedItems(ArrayList<OrderItem> splitItems, ArrayList<OrderItem> remainingItems) {
        if(!ConnectionChecker.isConnected()) {
            Messages.show(baseActivity, R.string.local_server_lost_connect);
            return;
        }

        if (pendingRequest) {
            return;
        }

        Order splitOrder = new Order(order);
        splitOrder.setCreatedTime(DateUtil.now());
        splitOrder.setItems(splitItems);
        splitOrder.reset();

        Order remainOrder = new Order(order);
        remainOrder.setItems(remainingItems);

        SyncService syncService = App.getInstance().getSyncService();

        final SyncRequest request = new SyncRequest();
        request.setType(SyncRequest.TYPE_SPLIT_ORDER);
        request.getMeta().setRevision(order.getRevision());

        //=========Encoding order

        OrderSender.encode(splitOrder);
        OrderSender.encode(remainOrder);

        ArrayList<Order> orderList = new ArrayList<>();
        orderList.add(remainOrder);
        orderList.add(splitOrder);
        request.setData(App.getInstance().getJsonHelper().toJsonTree(orderList));

        showLoading(baseActivity);
        pendingRequest = true;

        syncService.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                pendingRequest = false;

                leaveScreen();

                Messages.showText(baseActivity, error.getMessage());

            }

            @Override
            public void onResponse(SyncRequest result) {
                pendingRequest = false;
                leaveScreen();

                if (result.isSuccess()) {

                    // On success, only the remaining items stay in the cart's list. The order
                    // takes the new sale id, is marked synced, saved and released, and then
                    // redrawn.
                    saleItems.clear();
                    saleItems.addAll(remainingItems);

                    order.setSaleId(result.getMeta().getSaleId());
                    order.markSynced();

                    orderStore.save(order);
                    pricingRules.release(order);
                    refreshOrderUi();

                    Messages.show(baseActivity, R.string.split_order_succss);
                } else {

                    if (result.isConflict()) {
                        showErrorDialog("");

                    } else {
                        Messages.showText(baseActivity, "M_M");
                    }
                }
            }
        }, 30000);
    }

    /**
     * The request carries the revision and the table id as a query. Any response closes the
     * screen, whether or not it reports success.
     */
    private void cancelOrderOnServer() {
        if (pendingRequest) {
            return;
        }

        SyncService syncService = App.getInstance().getSyncService();
        final SyncRequest request = new SyncRequest();
        request.setType(SyncRequest.TYPE_CANCEL_ORDER);
        request.getMeta().setRevision(order.getRevision());

        request.setQuery("table=" + order.getTableId());

        showLoading(baseActivity);
        pendingRequest = true;

        syncService.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                pendingRequest = false;

                if(baseActivity.isDestroyed()) {
                    return;
                }

                String mess = baseActivity.getString(R.string.lost_connect_local_pos_timeout)
                        .replace("#count", lostConnectCount + "/3");
                mess += " " + error.getMessage();
                Messages.showText(baseActivity, mess);

                leaveScreen();

                lostConnectCount += 1;
                showLocalServerLostDialog();
            }

            @Override
            public void onResponse(SyncRequest result) {
                baseActivity.onBackPressFinishHidenKey(null);
            }
        }, 30000);
    }

    /**
     * The quantity callback passes the original line together with the changed line and the
     * amount, and only the original line's id and note are used.
     */
    private void showItemOptions(OrderItem orderItem) {
        ItemEditDialog dialog = ItemEditDialog.newInstance(
                orderItem,
                orderCart,
                pricingRules);
        dialog.setOnQuantityChangedListener((itemChanged, oldAmount) -> applyItemChange(orderItem, itemChanged, oldAmount));

        dialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    private void applyItemChange(OrderItem originalItem, OrderItem updatedItem, double previousQty) {
        applyItemAmount(originalItem, previousQty);
    }

    /**
     * The amount is added to the stored quantity of the line with the same id; a stored 3 plus 2
     * gives 5. The new-items tab is rebuilt 500 ms later.
     */
    private void applyItemAmount(OrderItem orderItem, double oldAmount) {

        for(OrderItem st : order.getItems()) {
            if(st.getId().equals(orderItem.getId())) {
                st.setQuantity(oldAmount + st.getQuantity());
                st.setNote(orderItem.getNote());
                st.calculate();

                orderCart.updateItem(st);
                orderCart.refresh();
                break;
            }
        }

        refreshOrderUi();

        uiHandler.postDelayed(this::refreshNewItemsTab, 500);
    }

    /**
     * The saved note goes to the label, the order and the cart; the keyboard is hidden 100 ms
     * after the dialog closes.
     */
    private void showNoteDialog() {
        NoteDialog dialog = new NoteDialog(baseActivity) {
            @Override
            public void onCancelClick() {
                dismiss();
                uiHandler.postDelayed(this::hideKeyboardOnCancel, 100);
            }

            @Override
            public void onSave(String input) {
                noteText.setText(App.getInstance().getLocalizedString(R.string.note) + ": " + input);
                order.setNote(input);
                orderCart.save();

                dismiss();
                uiHandler.postDelayed(this::hideKeyboardOnSave, 100);
            }

            private void hideKeyboardOnCancel() {
                UiUtils.hideKeyboard(evoucherLayout, baseActivity);
            }

            private void hideKeyboardOnSave() {
                UiUtils.hideKeyboard(evoucherLayout, baseActivity);
            }
        };

        dialog.show();
    }

    /**
     * The chosen QR payment type is passed to handleQrPayment.
     */
    private void showQrPayment() {
        QrPaymentPicker dialog = QrPaymentPicker.newInstance(
                this::handleQrPayment);

        dialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * QR payment is refused in edit mode; otherwise it is logged and the QR dialog opens.
     */
    private void handleQrPayment(PaymentQr paymentQr) {

        if(pricingRules.isEditOrder(order)) {
            Messages.show(baseActivity, R.string.not_modify_if_edit);
        } else {
            ActionLog.logQrPayment();
            openPaymentQr(paymentQr);
        }

    }

    /**
     * A completed payment only shows a message; nothing on the order is changed here.
     */
    private void openPaymentQr(PaymentQr paymentQr) {
        QrPaymentDialog dialog = QrPaymentDialog.newInstance(
                order.getStoreId(),
                order,
                paymentQr,
                new QrPaymentDialog.Listener() {
                    @Override
                    public void onPaid(PaymentQr qrImage, String key, String platform) {
                        Messages.show(baseActivity, R.string.pay_qr_succ_print_pos);

                    }
                });

        dialog.show(baseActivity.getSupportFragmentManager(), TAG);
    }



    //region Class
    public class ListItemInOrderTaTabletBroadcast extends BroadcastReceiver {

        /**
         * An inner class, so each received intent is routed to the fragment instance that
         * registered it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    }
    //endregion
}
