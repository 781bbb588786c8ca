/*
 * Runs a phone ordering screen. It shows menu categories and items in a grid, edits a cart held by
 * a CartManager, and sends saves, splits, merges and deletions of the order to the sync service.
 * onCreate builds the cart manager, rule checkers and repositories from the order given to
 * newInstance. onCreateView binds the views, and onActivityCreated fills the header, categories
 * and items and registers a local broadcast receiver. The four server calls share the isBusy flag,
 * so none starts while another is pending, and repeated failures raise a dialog that can close the
 * activity. On destroy the cart rules are applied if not yet applied, the order is sent and the
 * receiver is unregistered.
 */
package com.norrevik.fabipda.fragment.posclient.phone;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

import core.pos.lib.adapter.CategoryAdapter;
import core.pos.lib.adapter.ItemAdapter;
import core.pos.lib.cart.CartManager;
import core.pos.lib.cart.CartRuleChecker;
import core.pos.lib.cart.OrderSender;
import core.pos.lib.cart.OrderSetup;
import core.pos.lib.cart.SaleChangeChecker;
import core.pos.lib.repository.AreaRepository;
import core.pos.lib.repository.ItemRepository;
import core.pos.lib.repository.OrderRepository;
import core.pos.lib.repository.PaymentRepository;
import core.pos.lib.repository.TableRepository;
import core.pos.lib.dialog.ConfirmDialog;
import core.pos.lib.dialog.ErrorDialog;
import core.pos.lib.view.CategoryMapper;
import core.pos.lib.model.PosMode;
import core.pos.lib.model.session.AuthState;
import core.pos.lib.model.session.PrinterConfig;
import core.pos.lib.model.item.CartItem;
import core.pos.lib.model.item.Category;
import core.pos.lib.model.sync.SyncRequest;
import core.pos.lib.model.payment.PaymentItem;
import core.pos.lib.model.order.Order;
import core.pos.lib.model.order.OrderItem;
import core.pos.lib.model.order.OrderTable;
import core.pos.lib.model.table.AreaInfo;
import core.pos.lib.model.table.LockedTable;
import core.pos.lib.model.table.TableInfo;
import core.pos.lib.model.option.ItemOption;
import core.pos.lib.model.setting.AppSettings;
import core.pos.lib.network.ServerError;
import core.pos.lib.util.DateUtil;
import core.pos.lib.util.Logger;
import core.pos.lib.util.Messages;
import core.pos.lib.util.MoneyFormatter;
import core.pos.lib.util.UiUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.activities.phone.OrderPhoneActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.app.AppConstants;
import com.norrevik.fabipda.customview.SectionedAdapter;
import com.norrevik.fabipda.fragment.BaseOrderFragment;
import com.norrevik.fabipda.fragment.dialog.ItemPickerDialog;
import com.norrevik.fabipda.fragment.dialog.PeopleCountDialog;
import com.norrevik.fabipda.fragment.detail.ItemDetailDialog;
import com.norrevik.fabipda.fragment.posclient.dialog.KdsSendDialog;
import com.norrevik.fabipda.fragment.posclient.dialog.MergeTableDialog;
import com.norrevik.fabipda.fragment.posclient.dialog.SplitOrderDialog;
import com.norrevik.fabipda.fragment.posclient.dialog.TableActionDialog;
import com.norrevik.fabipda.service.local.ConnectionChecker;
import com.norrevik.fabipda.service.local.sync.SyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * The order must be set through newInstance before onCreate runs, because onCreate builds the
 * CartManager, the rule checkers and the layout choice from it.
 */
public class OrderPhoneClientFragment extends BaseOrderFragment {


    /**
     * Inner, non-static receiver, so it can reach the fragment's state. Every intent it gets is
     * passed unchanged to onBroadcastReceived, which is where the handling lives.
     */
    public class ListItemInOrderTaTabletBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }

    }

    private RecyclerView recyclerCategory;
    private EditText searchItem;
    private ImageView clearIcon, deleteCart, btnAdd, btnRequest, btnLock;
    private TextView cartCount, confirmSale;
    protected TextView priceText;
    private View detailCart, people;
    private View loadingView;
    private TextView numberPerson, headerText;
    private View rootView;
    protected Order order;
    protected ArrayList<OrderItem> splitItems;
    protected LayoutInflater inflater;
    private boolean isBusy;
    private SaleChangeChecker saleChangeChecker;
    private View orderHeader;
    private CartRuleChecker cartRuleChecker;

    private LinearLayoutManager categoryLayoutManager;
    private GridLayoutManager gridLayoutManager;
    protected ItemRepository itemRepository;
    private TableRepository tableRepository;
    private AreaRepository areaRepository;
    private ListItemInOrderTaTabletBroadcast orderBroadcastReceiver;
    protected ItemAdapter orderItemAdapter;
    protected ArrayList<CartItem> allItems = new ArrayList<>();
    protected ArrayList<CartItem> filteredItems = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();
    private CategoryAdapter categoryAdapter;
    private RecyclerView.SmoothScroller smoothScroller;
    private RecyclerView.SmoothScroller categoryScroller;
    private int retryCount = 0;

    private OrderRepository orderRepository;

    private ItemPickerDialog itemPickerDialog;
    private boolean itemDetailOpen = false;

    private int lostConnectCount = 0;
    private PrinterConfig printerConfig;
    private int countColumn = 3;
    private CartManager cartManager;
    private AppSettings appSettings;

    /**
     * The order is stored in the field rather than in a Bundle of arguments.
     * setRetainInstance(true) in onCreate keeps this instance, and so the field, across
     * configuration changes.
     */
    public static OrderPhoneClientFragment newInstance(Order order) {
        OrderPhoneClientFragment fragment = new OrderPhoneClientFragment();
        fragment.order = order;
        return fragment;
    }

    /**
     * Lock-table broadcasts are handled as such only when the host is an OrderActivity. On any
     * other host they fall to the else branch and are read as an ordinary cart broadcast.
     */
    protected void onBroadcastReceived(Intent intent) {
        String intentAction = intent.getAction();
        Logger.debug(TAG, "Acction ==> " + intentAction);
        if ("BROAD_LOCKTABLE".equals(intentAction) && (activity instanceof OrderActivity)) {
            handleLockTableBroadcast(intent.getStringExtra("KEY_DATA"));
        } else {
            // A missing KEY_ACTION defaults to 1, which matches neither 2 nor 4 in
            // handleBroadcast. Such a broadcast therefore only has an effect when its data is
            // empty.
            int action = intent.getIntExtra("KEY_ACTION", 1);
            String data = intent.getStringExtra("KEY_DATA");
            handleBroadcast(action, data);
        }
    }

    /**
     * Empty or null data means the menu changed for everyone, so categories and items are rebuilt.
     * Otherwise the broadcast is acted on only when its data equals this cart's transaction id.
     * Action 2 refreshes the items and reapplies the rules, action 4 reloads the order, and any
     * other action does nothing.
     */
    private void handleBroadcast(int action, String data) {
        Logger.info(TAG, "Run broadcast " + action + "/" + data + " / " + cartManager.getTranId());

        if (TextUtils.isEmpty(data)) {
            setupCategories();
            loadItems();
            return;
        }
        if (data.equals(cartManager.getTranId())) {
            Logger.debug(TAG, "broadcast action true tranid");
            if (action == 2) {
                cartManager.refreshItems();
                updateCartUi();

                // Rules are taken from the current order after the item refresh, so they are
                // checked against the refreshed lines.
                cartManager.applyRules(cartRuleChecker.getRules(order));
            } else if (action == 4) { // reload order
                // The order field is read again from the manager after the reset, so the fragment
                // and the manager refer to the same order object.
                cartManager.reset(order.isTableOrder());

                order = cartManager.getOrder();
                updateCartUi();
            }
        }
    }

    /**
     * A kick message is shown in two cases. The first is when the lock is for this order's table
     * with a revision at least the order's own. The second is when the table id appears in the
     * linked-tables string, matched as a whole comma-separated id. Any other lock is ignored, as is a
     * body that fails to parse.
     */
    private void handleLockTableBroadcast(String content) {
        LockedTable lockedTable = parseLockedTable(content);
        String sessionId = order.getLinkedTables();
        if (lockedTable != null) {
            Logger.debug(TAG, "Broadk lock table " + lockedTable);
            // The message is built before the decision below. #name and #device are replaced with
            // the lock holder's user and device names.
            String mess = App.getInstance().getResString(R.string.device_kick_user_sesion).replace("#name", lockedTable.getUserName())
                                                                      .replace("#device", lockedTable.getDeviceName());
            // Example: a lock with revision 5 on this order's table, where the order's revision is
            // 5, shows the message. The same lock with revision 4 is not enough here and falls
            // through to the linked-tables check.
            if (lockedTable.getRevision() >= order.getRevision() && lockedTable.getTableId().equals(order.getTableId())) {
                Logger.debug(TAG, "Same table id " + lockedTable.getTableId() + "/ " + order.getTableId());
            } else if (TextUtils.isEmpty(sessionId) || !("," + sessionId + ",").contains("," + lockedTable.getTableId() + ",")) {
                return;
            } else {
                Logger.debug(TAG, "Broad merge table " + sessionId + "/ " + lockedTable.getTableId() + "/ " + order.getTableId());
            }

            showErrorDialog(mess);
        }
    }

    /**
     * Any exception thrown while parsing is swallowed and turned into null.
     * handleLockTableBroadcast then does nothing for that body.
     */
    private LockedTable parseLockedTable(String body) {
        try {
            LockedTable lockedTable = App.getInstance().getGson().fromJson(body, LockedTable.class);
            return lockedTable;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * appSettings is assigned in onCreate, so this method must not run before onCreate. When
     * categories are hidden, the layout without the category list is used.
     */
    @Override
    protected int getLayoutId() {
        if (appSettings.isShowCategory()) {
            return R.layout.fragment_ta_posmini;
        } else {
            return R.layout.fragment_ta_posmini_no_cate;
        }
    }

    /**
     * An empty cart makes the cart button half transparent and unclickable and hides the delete
     * icon. The count and total are refreshed in both cases.
     */
    protected void updateCartUi() {
        boolean cartHasItem = cartManager.hasItems();

        if (cartHasItem) {
            detailCart.setAlpha(1.0f);
            detailCart.setEnabled(true);
            deleteCart.setVisibility(View.VISIBLE);
        } else {
            detailCart.setAlpha(0.5f);
            detailCart.setEnabled(false);
            deleteCart.setVisibility(View.GONE);
        }
        updateCartCount();
    }

    /**
     * priceText is refreshed whether or not the cart has items, so an empty cart shows its current
     * total.
     */
    protected void updateCartCount() {
        if (cartManager.hasItems()) {
            // Quantity goes through formatQuantity while the total goes through formatMoney. Only
            // the empty branch hard-codes "0" for the count.
            cartCount.setText(MoneyFormatter.formatQuantity(cartManager.getQuantity()));
            priceText.setText(MoneyFormatter.formatMoney(cartManager.getTotal()));
        } else {
            cartCount.setText("0");
            priceText.setText(MoneyFormatter.formatMoney(cartManager.getTotal()));
        }

        // The manager's display is updated after both labels are set, on every refresh.
        cartManager.updateDisplay();
    }

    /**
     * The order of calls matters. setupHeader needs the views bound in onCreateView.
     * setupCategories creates orderItemAdapter, which loadItems notifies, so the delayed load is
     * scheduled only after it. updateCartUi needs the cart manager built in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupHeader();
        setupCategories();
        scheduleInitialLoad();
        registerBroadcast();
        updateCartUi();
        setupClickListeners();
        updateOrderHeader();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained fragment is not destroyed and recreated on configuration changes. The cart,
        // checkers and order survive rotation, and this method is not run again then.
        setRetainInstance(true);
        orderRepository = OrderRepository.getInstance(activity);
        areaRepository = AreaRepository.getInstance(activity);
        tableRepository = TableRepository.getInstance(activity);
        itemRepository = ItemRepository.getInstance(activity);
        appSettings = AppSettings.getInstance();
        // The manager is built from the order passed to newInstance. The field is then read back
        // from the manager, so later code works on the object the manager holds.
        cartManager = new CartManager(order);
        order = cartManager.getOrder();
        // The order's state is initialised before initCartHelpers, because both checkers are
        // constructed from the order.
        order.initState();
        initCartHelpers();
        // splitItems keeps the list reference returned by getItems. splitOrder later clears and
        // refills that same list in place.
        splitItems = cartManager.getItems();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        printerConfig = App.getInstance().getAuthState().getPrinterConfig();
        // Sale setup is applied for this order's sale type once, when the fragment is created.
        new OrderSetup().apply(order.getSaleTypeId());
        // Example: a stored column count of 0 becomes 3 below, while a stored 4 is kept. The value
        // sizes every GridLayoutManager made later.
        countColumn = appSettings.getColumnCount();
        // fall back to the default column count
        if (countColumn == 0) {
            countColumn = 3;
        }
    }

    /**
     * The dialog works on the same order, manager and rule checker as this screen, so its edits
     * show here. Its action string comes back through onConfirmAction.
     */
    private void showCartDialog() {
        PhoneCartDialogFragment.newInstance(order, cartManager, cartRuleChecker, action -> onConfirmAction(action))
                          .show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Only CONFIRM_ORDER and DELETE_ORDER are acted on. Any other action string is ignored.
     */
    private void onConfirmAction(String action) {
        if ("CONFIRM_ORDER".equals(action)) {
            submitOrder();
        } else if ("DELETE_ORDER".equals(action)) {
            deleteOrder();
        }
    }

    /**
     * A sent or closed order is reset with true and the order field is kept. Otherwise the reset
     * uses false and the field takes the manager's order. Either way the UI is refreshed and the
     * customer display is told to go to full-screen video.
     */
    protected void clearCart() {
        if (order.isSent() || order.isClosed()) {
            cartManager.reset(true);
        } else {
            cartManager.reset(false);
            order = cartManager.getOrder();
        }
        updateCartUi();
        UiUtils.sendBroadcast(AppConstants.ACTION_DISPLAY, "VIDEO_FULLSCREEN");
    }

    /**
     * Passes the split choice from SplitOrderDialog straight to splitOrder.
     */
    private void confirmSplit(ArrayList<OrderItem> items, ArrayList<OrderItem> remainingItems) {
        splitOrder(items, remainingItems);
    }

    private void addPickedItem(OrderItem item) {
        cartManager.addCustomItem(item);
        updateCartUi();
    }

    /**
     * Items with option choices never change the cart here, whether added or removed. They open
     * the detail dialog instead, and the line is added from its callback. itemDetailOpen stops a
     * second dialog while one opened less than 500 ms ago, so a double tap opens only one.
     */
    private void addItemToCart(CartItem item, boolean isAdd) {
        ItemOption option = item.getOption();
        if (option != null && option.getChoices() != null) {
            if (!itemDetailOpen) {
                showItemDetail(item);
            }

            return;
        }

        if (isAdd) {
            // A new cart line is built with the order's price list and sale type, so its price
            // follows this order.
            cartManager.addItem(CartManager.createItem(item, order.getPriceListId(), order.getSaleTypeId()));
        } else {
            cartManager.decreaseItem(item);
        }
        updateCartUi();
    }

    /**
     * Builds a save request from the rule checker's changes, every stored payment, the order's
     * revision in the header and the prepared order as JSON. A success sends the order through
     * OrderSender and closes the screen. Any unsuccessful reply opens the error dialog with its
     * default revision message, and transport errors count toward the retry dialog.
     */
    private void saveOrderToServer() {
        if (isBusy) {
            return;
        }
        SyncService service = App.getInstance().getSyncService();

        final SyncRequest<Order> request = new SyncRequest<>();
        request.setType(SyncRequest.TYPE_SAVE_ORDER);
        PaymentRepository paymentRepository = PaymentRepository.getInstance(App.getInstance());
        ArrayList<PaymentItem> pays = paymentRepository.getAll();

        request.setChanges(cartRuleChecker.getChanges(order));
        request.setPayments(pays);

        request.getHeader().setRevision(order.getRevision());
        // prepare runs before serialisation, so the JSON holds the prepared order.
        OrderSender.prepare(order);

        request.setData(App.getInstance().getGson().toJson(order));

        showLoading(activity);
        isBusy = true;
        service.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                // isBusy is cleared before the destroyed check, so a later request is not blocked
                // even if the screen is gone.
                isBusy = false;

                if (activity.isDestroyed()) {
                    return;
                }

                // The count is shown before it is incremented. Four failures in a row show 0/3,
                // 1/3, 2/3 and 3/3; after the fourth, retryCount is 4 and retryConnectionIfNeeded
                // opens its dialog.
                String mess = activity.getString(R.string.lost_connect_local_pos_timeout).replace("#count", retryCount + "/3")
                        + " " + error.getMessage();
                Messages.show(activity, mess);
                leaveScreen();

                retryCount++;

                retryConnectionIfNeeded();
            }

            @Override
            public void onSuccess(SyncRequest successRequest) {
                isBusy = false;
                leaveScreen();

                if (successRequest.isSuccess()) {
                    new OrderSender(activity).send(order);
                    activity.onBackPressFinishHidenKey(null);
                } else {
                    showErrorDialog("");
                }
            }
        }, 30000);
    }

    /**
     * Nothing is shown once the activity is finishing or destroyed. An empty message falls back to
     * the revision-failure text. The dialog cannot be cancelled, so the user must choose a button.
     * Only the positive button resets the rules and resends the order, and it finishes the
     * activity only when it is an OrderActivity.
     */
    private void showErrorDialog(final String message) {
        if (activity.isDestroyed() || activity.isFinishing()) {
            // Do nothing
        } else {
            ErrorDialog dialog = new ErrorDialog(activity) {
                @Override
                public String getTitle() {
                    return null;
                }

                @Override
                public String getMessage() {
                    if (TextUtils.isEmpty(message)) {
                        return App.getInstance().getResString(R.string.mess_revision_fail);
                    } else {
                        return message;
                    }
                }

                @Override
                public void onNegativeClick() {
                    dismiss();
                }

                @Override
                public void onPositiveClick() {
                    cartRuleChecker.reset(order);
                    new OrderSender(activity).send(order);

                    if (activity instanceof OrderActivity) {
                        activity.finish();
                    }
                    dismiss();
                }
            };
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setWarningMode();
            dialog.show();
        }

    }

    /**
     * Two copies of the order are made. newOrder takes the chosen items, a new creation time and a
     * reset status, while orderOld keeps the remaining items. Both are prepared and sent as the
     * list [orderOld, newOrder] with the current revision. The local cart changes only after a
     * successful reply.
     */
    private void splitOrder(final ArrayList<OrderItem> items, final ArrayList<OrderItem> remaining) {
        // The connection is checked here before the busy flag, whereas saveOrderToServer leaves
        // the connection check to submitOrder.
        if (!ConnectionChecker.isConnected()) {
            Messages.showRes(activity, R.string.local_server_lost_connect);
            return;
        }

        if (isBusy) {
            return;
        }

        final Order newOrder = new Order(order);
        newOrder.setCreatedAt(DateUtil.now());
        newOrder.setItems(items);
        newOrder.resetStatus();

        Order orderOld = new Order(order);
        orderOld.setItems(remaining);

        SyncService service = App.getInstance().getSyncService();

        final SyncRequest<ArrayList<Order>> request = new SyncRequest<>();
        request.setType(SyncRequest.TYPE_SPLIT_ORDER);
        request.getHeader().setRevision(order.getRevision());

        OrderSender.prepare(newOrder);
        OrderSender.prepare(orderOld);

        ArrayList<Order> orders = new ArrayList<>();
        orders.add(orderOld);
        orders.add(newOrder);
        request.setData(App.getInstance().getGson().toJson(orders));
        showLoading(activity);
        isBusy = true;
        service.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                isBusy = false;

                leaveScreen();
                Messages.show(activity, error.getMessage());
            }

            @Override
            public void onSuccess(SyncRequest successRequest) {
                isBusy = false;
                leaveScreen();

                if (successRequest.isSuccess()) {
                    // The shared item list is refilled in place with the remaining items, so the
                    // cart now shows only what stayed in this order.
                    splitItems.clear();
                    splitItems.addAll(remaining);

                    // The revision comes from the reply header, so the next request from this
                    // screen carries the server's revision rather than the one from before the
                    // split.
                    order.setRevision(successRequest.getHeader().getRevision());
                    order.markSynced();
                    orderRepository.save(order);

                    cartRuleChecker.reset(order);

                    updateCartUi();
                    Messages.showRes(activity, R.string.split_order_succss);
                } else if (successRequest.isRevisionError()) {
                    showErrorDialog("");
                } else {
                    Messages.show(activity, "M_M");
                }
            }

        }, 30000);
    }

    /**
     * A merge is refused while a voucher is used or when the cart is empty. In the table dialog
     * only choosing an order does anything; choosing a table is ignored.
     */
    private void showMergeOrderDialog() {
        if (cartManager.hasVoucher()) {
            Messages.showRes(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        if (!cartManager.hasItems()) {
            Messages.showRes(activity, R.string.cart_not_empty);
            return;
        }

        TableActionDialog.newInstance(order, "TYPE_MERGE_ORDER", new TableActionDialog.TableActionListener() {
            @Override
            public void onTableSelected(TableInfo table) {
            }

            @Override
            public void onOrderSelected(Order order) {
                mergeOrder(order);
            }
        }).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * When the merge-table dialog finishes, saveTableNote copies the order's linked tables onto
     * its table and saves the cart.
     */
    private void showMergeTableDialog() {
        MergeTableDialog.newInstance(order, () -> saveTableNote()).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Sends the list [this order, chosen order] as a merge request with this order's revision. A
     * reply that is not a success but reports a voucher gets its own message. Other failures show
     * the reply data.
     */
    private void mergeOrder(final Order o) {
        if (!ConnectionChecker.isConnected()) {
            Messages.showRes(activity, R.string.local_server_lost_connect);
            return;
        }

        if (isBusy) {
            return;
        }

        SyncService service = App.getInstance().getSyncService();

        final SyncRequest<ArrayList<Order>> request = new SyncRequest<>();
        request.setType(SyncRequest.TYPE_MERGE_ORDER);
        request.getHeader().setRevision(order.getRevision());

        ArrayList<Order> orders = new ArrayList<>();
        orders.add(order);
        orders.add(o);
        request.setData(App.getInstance().getGson().toJson(orders));

        showLoading(activity, false);
        isBusy = true;
        service.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                isBusy = false;
                leaveScreen();
                Messages.show(activity, error.getMessage());
            }

            @Override
            public void onSuccess(final SyncRequest successRequest) {
                isBusy = false;
                leaveScreen();

                if (successRequest.isSuccess()) {
                    onMergeSuccess(successRequest);
                } else if (successRequest.isRevisionError()) {
                    showErrorDialog("");
                } else if (successRequest.hasVoucher()) {
                    Messages.show(activity, "Sale have voucher");
                } else {
                    Messages.show(activity, successRequest.getData() + " M_M");
                }
            }

        }, 30000);

    }

    private void onMergeSuccess(SyncRequest<ArrayList<Order>> successRequest) {
        Messages.showRes(activity, R.string.merger_order_succ);

        // The reply data is turned back into a string and parsed as the merged order. Its revision
        // is taken from the reply header before it is saved locally.
        Order serverOrder = App.getInstance().getGson().fromJson(successRequest.getData().toString(), Order.class);
        serverOrder.setRevision(successRequest.getHeader().getRevision());
        orderRepository.save(serverOrder);

        order.resetStatus();

        // This screen is finished and a new phone order screen is started on the merged order, so
        // further edits go to the server's merged copy.
        activity.finish();
        OrderPhoneActivity.start(activity, serverOrder);
    }

    /**
     * The delete request carries no order body, only the revision and a table parameter. Example:
     * table id 7 gives "table=7". Transport errors go through the same retry counting as
     * saveOrderToServer.
     */
    private void deleteOrder() {
        if (isBusy) {
            return;
        }

        SyncService service = App.getInstance().getSyncService();

        final SyncRequest<ArrayList<Order>> request = new SyncRequest<>();
        request.setType(SyncRequest.TYPE_DELETE_ORDER);
        request.getHeader().setRevision(order.getRevision());

        request.setParams("table=" + order.getTableId());
        showLoading(activity);
        isBusy = true;
        service.send(request, new SyncService.SyncCallback() {
            @Override
            public void onError(ServerError error) {
                isBusy = false;
                if (activity.isDestroyed()) {
                    return;
                }

                String mess = activity.getString(R.string.lost_connect_local_pos_timeout).replace("#count", retryCount + "/3")
                        + " " + error.getMessage();
                Messages.show(activity, mess);
                leaveScreen();

                retryCount++;

                retryConnectionIfNeeded();
            }

            // Only a successful reply closes the screen.
            @Override
            public void onSuccess(final SyncRequest successRequest) {
                isBusy = false;
                leaveScreen();

                if (successRequest.isSuccess()) {
                    activity.onBackPressFinishHidenKey(null);
                } else if (successRequest.isRevisionError()) {
                    showErrorDialog("");
                } else {
                    Messages.show(activity, "M_M");
                }
            }
        }, 30000);
    }

    /**
     * retryCount is shared by saves and deletes, so any mix of four failures opens this dialog.
     * The negative button sets the count back to 0, so the next three failures only show messages
     * again. The positive button resets the rules and finishes the activity.
     */
    private void retryConnectionIfNeeded() {
        if (retryCount > 3) {
            ErrorDialog dialog = new ErrorDialog(activity) {
                @Override
                public String getTitle() {
                    return null;
                }

                @Override
                public String getMessage() {
                    return App.getInstance().getResString(R.string.local_server_lost_connect);
                }

                @Override
                public void onNegativeClick() {
                    retryCount = 0;
                    dismiss();
                }

                @Override
                public void onPositiveClick() {
                    cartRuleChecker.reset(order);
                    activity.finish();
                    dismiss();
                }
            };
            dialog.setWarningMode();
            dialog.show();
        }
    }

    /**
     * The negative button deletes the order on the server rather than just closing the dialog. The
     * positive button submits the order.
     */
    private void confirmOrder() {
        ConfirmDialog dialog = new ConfirmDialog(activity) {
            @Override
            public String getTitle() {
                return App.getInstance().getResString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                return App.getInstance().getResString(R.string.xac_nhan_don_hang);
            }

            @Override
            public void onNegativeClick() {
                deleteOrder();
                dismiss();
            }

            @Override
            public void onPositiveClick() {
                submitOrder();
                dismiss();
            }
        };
        dialog.setPositiveText(R.string.btn_xacnhan);
        dialog.setNegativeText(R.string.btn_cancel_order);
        dialog.show();
    }

    /**
     * The chosen count is stored on the order's table and saved through the cart manager. Example
     * with 4: the label reads ": 4" only when charging per person and categories are hidden. In
     * every other case it reads the so_nguoi string followed by ": 4".
     */
    private void showPeopleCountDialog() {
        new PeopleCountDialog(activity) {
            @Override
            public String getTitle() {
                return App.getInstance().getResString(R.string.mess_people_in_table);
            }

            @Override
            public void onCancelClick() {
                dismiss();
            }

            @Override
            public void onNumberSelected(int num) {
                order.getTable().setPeopleCount(num);

                if (appSettings.isChargePerPerson()) {
                    if (!appSettings.isShowCategory()) {
                        numberPerson.setText(": " + num);
                    } else {
                        numberPerson.setText(App.getInstance().getResString(R.string.so_nguoi) + ": " + num);
                    }

                } else {
                    numberPerson.setText(App.getInstance().getResString(R.string.so_nguoi) + ": " + num);
                }
                cartManager.save();
                dismiss();
            }
        }.show();

    }

    /**
     * An empty cart does nothing. A cart containing items the user may not remove shows a refusal
     * instead of the confirmation.
     */
    private void confirmClearCart() {
        if (!cartManager.hasItems()) {
            return;
        }

        if (cannotRemoveItems()) {
            Messages.showRes(activity, R.string.not_per_remove_items);
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(activity) {
            @Override
            public String getTitle() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                return activity.getString(R.string.mess_clear_cart);
            }

            @Override
            public void onNegativeClick() {
                dismiss();
            }

            @Override
            public void onPositiveClick() {
                clearCart();
                dismiss();
            }
        };
        dialog.show();
    }

    /**
     * Owners and managers are never restricted. For other users the result depends on the POS
     * mode. Mode 0 is unrestricted. Mode 1 blocks removal only for tables whose type is not 0 when
     * any item is locked. Mode 2 blocks removal when any item is confirmed. Any other mode is
     * unrestricted, and so is a missing rule checker. Example: mode 2 with one confirmed item
     * returns true.
     */
    private boolean cannotRemoveItems() {
        AuthState authState = App.getInstance().getAuthState();

        if (authState.isOwner() || authState.isManager()) {
            // no restriction
        } else {
            OrderTable orderTable = cartManager.getOrder().getTable();

            PosMode posMode = App.getInstance().getPosMode();

            if (posMode.getMode() == 0) {
                return false;
            } else if (posMode.getMode() == 1) {
                if (orderTable.getType() == 0) {
                    return false;
                } else if (cartRuleChecker == null) {
                    return false;
                } else {
                    for (OrderItem it : splitItems) {
                        if (cartRuleChecker.isLocked(it, true)) {
                            return true;
                        }
                    }
                    return false;
                }

            } else if (posMode.getMode() == 2) {
                if (cartRuleChecker == null) {
                    return false;
                } else {
                    for (OrderItem it : splitItems) {
                        if (cartRuleChecker.isConfirmed(it, true)) {
                            return true;
                        }
                    }
                    return false;
                }

            }
        }
        return false;
    }

    private void sendOrderToKitchen() {
        new OrderSender(activity).send(order);
        UiUtils.resetState();
    }

    /**
     * Rules are applied first, if not yet applied, so the order that is sent holds them. onDestroy
     * relies on this.
     */
    private void commitOrder() {
        updateCart();
        sendOrderToKitchen();
    }

    /**
     * saleChangeChecker exists only when initCartHelpers found a table status of at least 1;
     * otherwise nothing is checked.
     */
    private void notifySaleChanged() {
        Logger.debug(TAG, "Check Sale change " + saleChangeChecker);
        if (saleChangeChecker != null) {
            saleChangeChecker.check(order);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recyclerView is inherited and must be ready once super.onCreateView returns, because the
        // grid layout manager is attached to it right away.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        loadingView = view.findViewById(R.id.loading);
        detailCart = view.findViewById(R.id.controlcart);
        confirmSale = view.findViewById(R.id.create_custome_sale);
        priceText = view.findViewById(R.id.cart);
        // countColumn was fixed in onCreate, so the grid has at least one column and defaults to
        // 3.
        gridLayoutManager = new GridLayoutManager(activity, countColumn);
        recyclerView.setLayoutManager(gridLayoutManager);

        cartCount = view.findViewById(R.id.count_cart);

        recyclerCategory = view.findViewById(R.id.recyle_category);
        categoryLayoutManager = new LinearLayoutManager(activity);
        recyclerCategory.setLayoutManager(categoryLayoutManager);

        searchItem = view.findViewById(R.id.search);
        clearIcon = view.findViewById(R.id.clear);
        deleteCart = view.findViewById(R.id.delete_cart);

        btnLock = view.findViewById(R.id.btn_icon1);
        orderHeader = view.findViewById(R.id.header);
        headerText = view.findViewById(R.id.header_text);
        btnRequest = view.findViewById(R.id.request_delete);
        btnAdd = view.findViewById(R.id.add_item);
        rootView = view;
        people = view.findViewById(R.id.count_people);
        numberPerson = view.findViewById(R.id.number_person);
        return view;
    }

    /**
     * The people label is set only when the count is above 0; otherwise the layout's default text
     * stays. The search box is watched with a debounce. Clearing it cancels any pending filter,
     * hides the keyboard and rebuilds the full sectioned list.
     */
    private void setupHeader() {
        orderHeader.setVisibility(View.VISIBLE);

        // check num
        OrderTable orderTable = order.getTable();

        if (orderTable != null) {
            if (orderTable.getPeopleCount() > 0) {
                if (appSettings.isShowCategory()) {
                    numberPerson.setText(App.getInstance().getResString(R.string.so_nguoi) + ": " + orderTable.getPeopleCount());
                } else {
                    numberPerson.setText(": " + orderTable.getPeopleCount());
                }
            }
        }

        searchItem.addTextChangedListener(new TextWatcher() {
            private Runnable mAction;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Searching swaps the sectioned adapter for a plain ItemAdapter over filteredItems,
            // then filters allItems into it. Results therefore show without section headers until
            // the search is cleared and setupCategories runs again.
            private void applyFilter(final Editable editable) {
                setupItemList();
                orderItemAdapter.getFilter(allItems).filter(editable);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Logger.info(TAG, "Length: " + editable.toString().length());

                if (editable.toString().length() > 0) {
                    clearIcon.setVisibility(View.VISIBLE);
                    // debounce the search filter
                    handler.removeCallbacks(mAction);
                    mAction = new Runnable() {
                        public void run() {
                            applyFilter(editable);
                        }
                    };

                    handler.postDelayed(mAction, 900);

                } else {
                    handler.removeCallbacks(mAction);
                    UiUtils.hideKeyboard(rootView, activity);
                    clearIcon.setVisibility(View.GONE);
                    setupCategories();
                    loadItems();
                }
            }
        });

        // The cart button only opens the cart dialog; updateCartUi disables it while the cart is
        // empty.
        detailCart.setOnClickListener(v -> onCartClick(v));
    }

    private void onCartClick(View v) {
        showCartDialog();
    }

    /**
     * Because the instance is retained, this runs when the screen is really closed, not on
     * rotation. The order is committed and sent every time that happens.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        commitOrder();
        unregisterBroadcast();
    }

    /**
     * Both lists are refilled from the menu chosen in settings. The adapter shows filteredItems,
     * so notifying it displays the new items. orderItemAdapter must already exist, so
     * setupCategories has to run first.
     */
    protected void loadItems() {
        allItems.clear();
        filteredItems.clear();

        AppSettings settings = AppSettings.getInstance();

        ArrayList<CartItem> items = itemRepository.getItems(settings.getMenuId());

        allItems.addAll(items);
        filteredItems.addAll(items);
        orderItemAdapter.notifyDataSetChanged();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * A new grid manager and a plain adapter without section headers are made each time a search
     * filter runs.
     */
    private void setupItemList() {
        gridLayoutManager = new GridLayoutManager(activity, countColumn);
        recyclerView.setLayoutManager(gridLayoutManager);
        orderItemAdapter = new ItemAdapter(activity, filteredItems, order.getPriceListId());
        orderItemAdapter.setListener(new CategoryMapper.ItemSelectListener() {
            @Override
            public void onAdd(CartItem itemOption) {
                addItemToCart(itemOption, true);
            }

            @Override
            public void onRemove(CartItem itemOption) {
                addItemToCart(itemOption, false);
            }
        });
        orderItemAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(orderItemAdapter);
    }

    /**
     * Builds two scrollers, fills the category list, and wraps the item adapter in a
     * SectionedAdapter with one header per category. The first category is selected and shown.
     * When item scrolling stops, the highlighted category follows the first visible item. showAll,
     * read from the smooth-scroll setting, picks animated or instant jumps when a category is
     * tapped.
     */
    private void setupCategories() {
        final boolean showAll = appSettings.isSmoothScroll();

        smoothScroller = new LinearSmoothScroller(activity) {
            private final float scrollSpeed = 25f;

            @Override
            protected int getVerticalSnapPreference() {
                // -1 is LinearSmoothScroller.SNAP_TO_START, so the target item ends at the top of
                // the grid.
                return -1;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics marker) {
                // The value is milliseconds per pixel. Example: at 480 dpi it is 25 / 480, about
                // 0.052 ms per pixel.
                return scrollSpeed / marker.densityDpi;
            }

        };
        categoryScroller = new LinearSmoothScroller(activity) {
            @Override
            protected int getHorizontalSnapPreference() {
                // Snaps the target category to the start of the category list.
                return -1;
            }
        };

        categoryAdapter = new CategoryAdapter(activity, categories, category -> onCategoryClicked(showAll, category));
        recyclerCategory.setAdapter(categoryAdapter);

        List<SectionedAdapter.Section> sections = new ArrayList<SectionedAdapter.Section>();
        ArrayList<Category> list = Category.loadAll(activity);
        categories.clear();
        categories.addAll(list);
        Logger.info(TAG, "List categorys: " + categories.size());
        for (Category cate : list) {
            // Each section starts at its category's first position in the item list.
            // findCategoryAt and onCategoryClicked rely on this to map between categories and
            // rows.
            sections.add(new SectionedAdapter.Section(cate.getFirstPosition(), cate.getName()));
        }

        if (categories.size() > 0) {
            categoryAdapter.selected = categories.get(0);
            // indexOf of the first element is 0, so the items scroll to the top.
            scrollItemTo(categories.indexOf(categories.get(0)));
        }

        orderItemAdapter = new ItemAdapter(activity, filteredItems, order.getPriceListId());

        SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];

        // Add your adapter to the sectionAdapter
        SectionedAdapter mSectionedAdapter = new SectionedAdapter(getActivity(), R.layout.section, R.id.section_text, recyclerView, orderItemAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));

        orderItemAdapter.setListener(new CategoryMapper.ItemSelectListener() {
            @Override
            public void onAdd(CartItem itemOption) {
                addItemToCart(itemOption, true);
            }

            @Override
            public void onRemove(CartItem itemOption) {
                addItemToCart(itemOption, false);
            }
        });
        recyclerView.setAdapter(mSectionedAdapter);
        orderItemAdapter.notifyDataSetChanged();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 is RecyclerView.SCROLL_STATE_IDLE, so the category is synced once scrolling
                // stops rather than on every frame.
                if (newState == 0) {
                    syncCategoryPosition();
                }
            }
        });
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the first visible grid row to a category, highlights it, and scrolls the category list
     * to it. When no category matches, the selection becomes null and the category list is not
     * scrolled.
     */
    private void syncCategoryPosition() {
        int value = gridLayoutManager.findFirstVisibleItemPosition();

        categoryAdapter.selected = findCategoryAt(value);
        categoryAdapter.notifyDataSetChanged();

        Category category = categoryAdapter.selected;

        if (category != null) {
            int position = categories.indexOf(category);
            int pos = categoryLayoutManager.findFirstVisibleItemPosition();
            Logger.debug(TAG, "Pos cate " + position + "/ " + pos);
            scrollCategoryTo(position);
        }

    }

    /**
     * Searches from the last category backward for the first one whose start row is at or before
     * the position. Adding i counts one header row for each earlier section. Example: first
     * positions 0, 5 and 9 start at rows 0, 6 and 11, so row 7 maps to the second category.
     */
    private Category findCategoryAt(int position) {
        for (int i = categories.size() - 1; i >= 0; i--) {
            Category cat = categories.get(i);
            int pos = i + cat.getFirstPosition();
            if (pos <= position) {
                return cat;
            }
        }

        return null;
    }

    private void setupClickListeners() {
        clearIcon.setOnClickListener(v -> clearSearch(v));
        deleteCart.setOnClickListener(v -> onDeleteCartClick(v));
        confirmSale.setOnClickListener(v -> onCreateSaleClick(v));
        btnLock.setOnClickListener(v -> onConfirmClick(v));
        btnAdd.setOnClickListener(v -> onAddItemClick(v));
        btnRequest.setOnClickListener(v -> onRequestDeleteClick(v));
        people.setOnClickListener(v -> onPeopleCountClick(v));
    }

    private void clearSearch(View v) {
        searchItem.setText("");
    }

    private void onCreateSaleClick(View v) {
        showItemPicker();
    }

    private void onDeleteCartClick(View v) {
        confirmClearCart();
    }

    /**
     * An order with edits goes through the confirmation, where cancelling deletes the order. An
     * order without edits is submitted directly.
     */
    private void onConfirmClick(View v) {
        if (isEditLocked()) {
            confirmOrder();
        } else {
            submitOrder();
        }
    }

    /**
     * The order actions menu is refused while the order has edits.
     */
    private void onAddItemClick(View v) {
        if (cartRuleChecker.isEdited(order)) {
            Messages.showRes(activity, R.string.not_modify_if_edit);
        } else {
            showPopupMenu();
        }
    }

    private void showPopupMenu() {
        PopupMenu popup = null;
        if (Build.VERSION.SDK_INT >= 19) {
            popup = new PopupMenu(activity, btnAdd, Gravity.TOP);
        }

        // The item ids 1 to 4 given here are the ones matched in onPopupMenuItem.
        popup.getMenu().add(Menu.FIRST, 1, 1, R.string.gop_don);
        popup.getMenu().add(Menu.FIRST + 1, 2, 2, R.string.tach_don);
        popup.getMenu().add(Menu.FIRST + 2, 3, 3, R.string.chuyen_ban);
        popup.getMenu().add(Menu.FIRST + 3, 4, 4, R.string.merg_table);

        // registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(item -> onPopupMenuItem(item));
        popup.show();
    }

    /**
     * Each id opens one dialog. The method returns false for every id.
     */
    private boolean onPopupMenuItem(MenuItem item) {
        if (item.getItemId() == 1) {
            showMergeOrderDialog();
        } else if (item.getItemId() == 2) {
            showSplitOrderDialog();
        } else if (item.getItemId() == 3) {
            showMoveTableDialog();
        } else if (item.getItemId() == 4) {
            showMergeTableDialog();
        }
        return false;
    }

    /**
     * The kitchen request is refused while the order has edits.
     */
    private void onRequestDeleteClick(View v) {
        if (cartRuleChecker.isEdited(order)) {
            Messages.showRes(activity, R.string.not_modify_if_edit);
        } else {
            showSendKdsDialog();
        }
    }

    private void onPeopleCountClick(View v) {
        showPeopleCountDialog();
    }

    private void scheduleInitialLoad() {
        // Items load 200 ms after onActivityCreated, by which time setupCategories has created the
        // adapter that loadItems notifies.
        mainHandler.postDelayed(() -> reloadItems(), 200);
    }

    private void reloadItems() {
        loadItems();
    }

    /**
     * The null check keeps a second call from registering a second receiver. Both the order-items
     * action and the lock-table action arrive on this one receiver through the in-process
     * LocalBroadcastManager.
     */
    protected void registerBroadcast() {
        if (orderBroadcastReceiver != null) {
            return;
        }
        orderBroadcastReceiver = new ListItemInOrderTaTabletBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_ORDER_ITEMS);
        filter.addAction("BROAD_LOCKTABLE");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(orderBroadcastReceiver, filter);
    }

    /**
     * For a table order the title is "table - area", for example "T5 - Floor 1". That text is also
     * stored as the order's display name and saved, and the add button is shown with the filter
     * icon. All of this happens only when both lookups succeed. Other orders get the quick-sale
     * title with the table name.
     */
    private void updateOrderHeader() {
        if (order.isTableOrder()) {
            TableInfo table = tableRepository.findById(order.getTableId());
            AreaInfo area = areaRepository.findById(order.getAreaId());

            btnRequest.setVisibility(View.VISIBLE);

            if (area != null && table != null) {
                people.setVisibility(View.VISIBLE);
                headerText.setText(table.getName() + " - " + area.getName());
                order.setDisplayName((table.getName() + " - " + area.getName()));
                cartManager.save();

                btnAdd.setVisibility(View.VISIBLE);
                btnAdd.setImageResource(R.drawable.filter);
            }
        } else {
            headerText.setText(App.getInstance().getResString(R.string.ban_hang_nhanh) + " - " + order.getTableName());
        }
    }

    private void unregisterBroadcast() {
        Logger.info(TAG, "UNRegister broad cast");
        // Any exception from unregistering is caught and printed, so onDestroy finishes anyway.
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(orderBroadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the order has edits. onConfirmClick then asks for confirmation instead of
     * submitting.
     */
    private boolean isEditLocked() {
        return cartRuleChecker.isEdited(order);
    }

    private void initCartHelpers() {
        cartRuleChecker = new CartRuleChecker(order);

        // The null check keeps an existing SaleChangeChecker instead of replacing it. Table status
        // 0 gets none, and notifySaleChanged then does nothing.
        if (order.getTable().getStatus() >= 1 && saleChangeChecker == null) {
            saleChangeChecker = new SaleChangeChecker(order);
        }
    }

    /**
     * A non-table order inside an OrderActivity just leaves the screen, with no server save.
     * Otherwise each failed connection check adds one to lostConnectCount. The first three show a
     * message, and the fourth and later ones open the lost-connection dialog. A connected check
     * goes on to saveOrderToServer.
     */
    @Override
    public void submitOrder() {
        if (!order.isTableOrder() && activity instanceof OrderActivity) {
            activity.onBackPressFinishHidenKey(null);
            return;
        }

        if (!ConnectionChecker.isConnected()) {
            lostConnectCount++;
            if (lostConnectCount > 3) {
                showLostConnectionDialog();
            } else {
                Messages.showRes(activity, R.string.local_server_lost_connect);
            }
        } else {
            saveOrderToServer();
        }
    }


    /**
     * Choosing to stay sets lostConnectCount back to 0, so three more failed checks only show
     * messages. The positive button finishes the activity.
     */
    private void showLostConnectionDialog() {
        ErrorDialog dialog = new ErrorDialog(activity) {
            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getMessage() {
                return App.getInstance().getResString(R.string.back_mess_lost_connect);
            }

            @Override
            public void onNegativeClick() {
                lostConnectCount = 0;
                dismiss();
            }

            @Override
            public void onPositiveClick() {
                activity.finish();
                dismiss();
            }
        };
        dialog.show();
    }

    /**
     * Rules are applied only once. notifySaleChanged runs only when the rules were applied by this
     * call.
     */
    private void updateCart() {
        if (!cartRuleChecker.isApplied()) {
            cartRuleChecker.apply(order, true);
            notifySaleChanged();
        }
    }

    private void showMoveTableDialog() {
        TableActionDialog.newInstance(order, "TYPE_SWITCH_TABLE", new TableActionDialog.TableActionListener() {
            @Override
            public void onTableSelected(TableInfo table) {
                OrderTable ot = order.getTable();

                if (ot != null) {
                    // A line in the form "Move From <old> to  <new>" is appended to any existing
                    // table note.
                    String note = ot.getNote() + "Move From " + order.getTableName() + " to  " + table.getName() + "\n";
                    ot.setNote(note);
                }

                String oldId = order.getTableId();

                order.setAreaId(table.getAreaId());
                order.setTableId(table.getId());

                if (!TextUtils.isEmpty(order.getLinkedTables())) {
                    // Commas are wrapped around the list so that only the whole old id is
                    // replaced, then the wrapping commas are cut off. Example: linked "3,7" with
                    // old 3 and new 9 gives ",3,7," then ",9,7," then "9,7".
                    String sessionId = ("," + order.getLinkedTables() + ",").replace("," + oldId + ",", "," + table.getId() + ",");
                    order.setLinkedTables(sessionId.substring(1, sessionId.length() - 1));
                }
                updateOrderHeader();
                cartManager.save();

                activity.onBackPressed();
            }

            @Override
            public void onOrderSelected(Order order) {

            }
        }).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Copies the order's linked-tables string onto its table and saves the cart. It is called
     * after the merge-table dialog completes.
     */
    private void saveTableNote() {
        OrderTable ot = order.getTable();
        ot.setLinkedTables(order.getLinkedTables());
        cartManager.save();
    }

    /**
     * A split is refused while a voucher is used or when the cart is empty. The item list must
     * also be non-empty before the split dialog opens.
     */
    private void showSplitOrderDialog() {
        if (cartManager.hasVoucher()) {
            Messages.showRes(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        if (!cartManager.hasItems()) {
            Messages.showRes(activity, R.string.cart_not_empty);
            return;
        }

        if (splitItems.size() > 0) {
            SplitOrderDialog.newInstance(splitItems, (items, remaining) -> confirmSplit(items, remaining))
                    .show(activity.getSupportFragmentManager(), TAG);
        } else {
            Messages.show(activity, App.getInstance().getResString(R.string.mess_tach_don));
        }
    }

    /**
     * The kitchen dialog gets the order and its current items. After a successful send, onKdsSent
     * shows a message and submits the order.
     */
    private void showSendKdsDialog() {
        if (splitItems.size() > 0) {
            KdsSendDialog.newInstance(order, splitItems, () -> onKdsSent()).show(activity.getSupportFragmentManager(), TAG);
        } else {
            Messages.show(activity, App.getInstance().getResString(R.string.mess_tach_don));
        }
    }

    private void onKdsSent() {
        Messages.showRes(activity, R.string.send_kds_request);
        submitOrder();
    }

    /**
     * Refused while a voucher is used or when the store config is restricted. A picker still
     * attached is dismissed first, so only one is shown; the picked line goes to addPickedItem.
     */
    public void showItemPicker() {
        if (cartManager.hasVoucher()) {
            Messages.showRes(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        PosMode posMode = PosMode.getInstance();

        if (posMode.getStoreConfig().isRestricted()) {
            Messages.showRes(App.getInstance(), R.string.store_permission);
            return;
        }

        if (itemPickerDialog != null && itemPickerDialog.isAdded()) {
            itemPickerDialog.dismiss();
        }
        itemPickerDialog = ItemPickerDialog.newInstance(item -> addPickedItem(item));
        itemPickerDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * itemDetailOpen stays true for 500 ms. It is cleared by a callback posted on the header view
     * rather than by the dialog closing.
     */
    private void showItemDetail(CartItem cartItem) {
        ItemDetailDialog.newInstance(cartItem, order.getPriceListId(), item -> addDetailItem(item)).show(activity.getSupportFragmentManager(), TAG);

        itemDetailOpen = true;
        orderHeader.postDelayed(() -> resetItemDetailOpen(), 500);
    }

    private void resetItemDetailOpen() {
        itemDetailOpen = false;
    }

    private void addDetailItem(OrderItem item) {
        cartManager.addItem(item);
        updateCartUi();
    }

    /**
     * Jumps to the row without animation, placing it at the top, and highlights the category. It
     * is used when the smooth-scroll setting is off.
     */
    private void selectCategory(int position, Category category) {
        gridLayoutManager.scrollToPositionWithOffset(position, 0);
        categoryAdapter.selected = category;
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter row is the category index plus its first position, counting one header for each
     * earlier category. Example: index 2 with first position 9 targets row 11, reached by smooth
     * scroll or by a jump depending on showAll.
     */
    private void onCategoryClicked(boolean showAll, Category category) {
        final int index = categories.indexOf(category);
        int value = index + category.getFirstPosition();

        Logger.debug(TAG, "Value " + value);
        if (showAll) {
            scrollItemTo(value);
        } else {
            selectCategory(value, category);
        }
    }

    /**
     * The same scroller object is reused; only its target changes before each scroll starts.
     */
    public void scrollCategoryTo(int position) {
        categoryScroller.setTargetPosition(position);
        categoryLayoutManager.startSmoothScroll(categoryScroller);
    }

    public void scrollItemTo(int position) {
        smoothScroller.setTargetPosition(position);
        gridLayoutManager.startSmoothScroll(smoothScroller);
    }
}
