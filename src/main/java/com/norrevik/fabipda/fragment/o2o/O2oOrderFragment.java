/*
 * Shows the online orders placed for one table and lets staff add menu items to them, confirm them
 * or cancel them. onCreate gets the data sources, onCreateView binds the views, and onViewCreated
 * builds the search box, the category list, the sectioned item grid and the order list before
 * fetching the table's orders. Fetched orders are kept raw in detailItems and converted in
 * orderItems. saleDetails is set to the detail list of the order in focus, and item taps add lines
 * to it. Leaving the screen sends detailItems to the sync service unless a cancel-all was
 * confirmed.
 */
package com.norrevik.fabipda.fragment.o2o;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.IndexedAdapter;
import com.norrevik.fabipda.adapter.SectionItemAdapter;
import com.norrevik.fabipda.adapter.item.ItemListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.NotificationHelper;
import com.norrevik.fabipda.bussiness.SaleProgramProcessor;
import com.norrevik.fabipda.customview.SectionedGridAdapter;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.TextAlertDialog;
import com.norrevik.fabipda.fragment.dialog.CancelMultiRequestDialog;
import com.norrevik.fabipda.fragment.dialog.CancelSingleRequestDialog;
import com.norrevik.fabipda.fragment.order.ToppingSelectFragment;
import com.norrevik.fabipda.holder.RequestServiceHolder;
import com.norrevik.fabipda.model.item.DmSectionItemType;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.DeviceOrderApi;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.SaleHelper2;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import common.Analytics;
import broadcast.BroadcastActions;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.adapter.ItemPriceViewHolder.OnItemActionListener;
import app.order.model.OrderDocument;
import app.order.model.OrderRequest;
import app.order.model.SaleDocument;
import app.response.DmRevisionObjectsAltResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds UI state for a single table's request. customer and buffetOrderCode must be set through
 * newInstance before the view is created.
 */
public class O2oOrderFragment extends BaseFragment {

    private SectionItemAdapter categoryAdapter;
    private ImageView clearButton;
    private ImageView iconButton;
    private TextView headerText;
    private TextView controlTableText;
    private TextView cancelAllText;
    private RecyclerView orderRecycler;
    protected TextView cartPriceText;
    private View cartLayout;
    private View notValidView;
    private View rootView;
    private RecyclerView itemRecycler;
    /**
     * The table request this screen serves. Its table name fills the header and is the key for the
     * order fetch.
     */
    private OrderRequest customer;
    protected LayoutInflater inflater;

    private CartChangeReceiver cartChangeReceiver;
    protected ItemDatabase categoryDao;
    protected ItemListAdapter itemAdapter;
    private LinearLayoutManager categoryLayoutManager;
    private RecyclerView categoryRecycler;
    /**
     * Holds the same items as allItems after reloadItemList. It is the source that search
     * filtering runs over.
     */
    protected ArrayList<MenuItem2> displayedItems = new ArrayList<>();
    /**
     * Backs every ItemListAdapter built here, so clearing and refilling it changes what the grid
     * shows.
     */
    protected ArrayList<MenuItem2> allItems = new ArrayList<>();
    private GridLayoutManager gridLayoutManager;
    /**
     * One grid header per category, built by fillCategories from each category's first item
     * position and title.
     */
    private List<SectionedGridAdapter.GridSection> sectionList = new ArrayList<>();
    private EditText searchInput;
    private SectionedGridAdapter sectionAdapter;
    private RecyclerView.SmoothScroller itemScrollTop;
    private RecyclerView.SmoothScroller categoryScrollTop;
    /**
     * Cart lines. setCurrentOrder replaces this with the focused order's detail list, so item taps
     * add to that order.
     */
    protected ArrayList<DmSaleDetail> saleDetails = new ArrayList<>();
    private ArrayList<DmSectionItemType> categories = new ArrayList<>();
    private DeviceConfig session;

    /**
     * Sets the fields directly rather than through an arguments bundle. onCreate's
     * retained-instance setting keeps them across configuration changes.
     */
    public static O2oOrderFragment newInstance(OrderRequest customer, String buffetOrderCode) {
        O2oOrderFragment fragment = new O2oOrderFragment();
        fragment.customer = customer;
        fragment.buffetOrderCode = buffetOrderCode;
        return fragment;
    }

    /**
     * Delays the item load by 200 ms so it runs after onViewCreated has built the adapters it
     * notifies.
     */
    private void pendingReloadItems() {
        handler.postDelayed(this::reloadItems, 200);
    }

    /**
     * Jumps without animation, placing the header at the top (offset 0), then highlights the
     * tapped category.
     */
    private void scrollCategoryToPosition(int value, DmSectionItemType item) {
        gridLayoutManager.scrollToPositionWithOffset(value, 0);
        categoryAdapter.selectedItem = item;
        categoryAdapter.notifyDataSetChanged();
    }

    private void showConfirmDialogInternal() {
        // Passes every raw order in detailItems. Confirming runs onConfirmed, which marks the
        // screen for reload and leaves it.
        CancelMultiRequestDialog.newInstance(detailItems, () -> onConfirmed()).show(activity.getSupportFragmentManager(), tag);
    }

    private void showDetailDialog(final OrderDocument detail, int position) {
        CancelSingleRequestDialog.newInstance(detail, () -> scrollToDetail(position)).show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Shown by processOrders when an unconfirmed order is met. OK confirms all orders and runs
     * processOrders again.
     */
    private void showProcessOrderDialog() {
        new BaseAlertDialog(activity) {

            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return activity.getString(R.string.mess_process_order_o2o);
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                confirmAllOrders();
                dismiss();
            }
        }.show();
    }

    /**
     * OK cancels the given order at the given position through cancelItem.
     */
    private void showCancelDialog(OrderDocument order, int position) {
        TextAlertDialog dialog = new TextAlertDialog(activity) {

            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                return activity.getString(R.string.mess_cancel_request);
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                cancelItem(order, position);
                dismiss();
            }
        };
        dialog.setSingleButtonMode();
        dialog.show();
    }

    /**
     * Rebuilds the category list, the grid sections and both item lists from the item database.
     * The timeframe flag from the device config filters the query, and item types come from
     * buffetOrderCode. Adapters are notified only when the query returned a list.
     */
    protected void reloadItemList() {
        displayedItems.clear();
        allItems.clear();
        DeviceConfig session = App.getInstance().getDevice().getExtraData();
        ArrayList<MenuItem2> items = categoryDao.getAllItems(session.isConfigOrderTimeframe());
        fillCategories(SaleHelper2.groupItemsBySection(items,
                App.getInstance().getNetBussiness().getItemTypes(buffetOrderCode)));
        if (items != null) {
            SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[sectionList.size()];
            sectionAdapter.setSections(sectionList.toArray(dummy));
            sectionAdapter.notifyDataSetChanged();
            categoryAdapter.notifyDataSetChanged();
            displayedItems.addAll(items);
            allItems.addAll(items);
            itemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The chosen toppings come back as a finished detail, which addCustomizedDetail appends
     * without merging.
     */
    private void showCustomizationDialog(MenuItem2 item) {
        ToppingSelectFragment.newInstance(item, "10000172", detail -> addCustomizedDetail(detail))
                .show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Any exception is ignored, so this can run before any receiver was created or registered.
     */
    private void unregisterCartReceiver() {
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(cartChangeReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Skips a detail already in the cart (by equals). This matters when addItemToCart reuses the
     * last line, which is already present.
     */
    private void addDetail(DmSaleDetail detail) {
        if (saleDetails.indexOf(detail) == -1) {
            saleDetails.add(detail);
        }
    }

    /**
     * Reuses the last cart line when it is the same item in state 0, otherwise starts a new line
     * at quantity 0; either way it then adds one. Example: tapping A twice gives one A line of
     * quantity 2, while A, B, A gives two A lines of 1 and one B line.
     */
    private void addItemToCart(MenuItem2 item) {
        DmSaleDetail selectedDetail = findLastDetail(item.getId());
        if (selectedDetail == null) {
            selectedDetail = createDetail(item);
        }
        addDetail(selectedDetail);
        selectedDetail.setQuantity(selectedDetail.getQuantity() + 1);
    }

    /**
     * Marks every order as confirmed first, so the following processOrders pass finds no
     * unconfirmed order and does not show the prompt again.
     */
    private void confirmAllOrders() {
        for (SaleDocument order : orderItems) {
            if (!order.getStatus()) {
                order.setStatus(true);
            }
        }
        processOrders();
    }

    /**
     * Hands the raw fetched orders to the sync service. onDestroy calls this unless a cancel-all
     * set needReload.
     */
    private void startSync() {
        SynService.sendListMessage(detailItems);
    }

    /**
     * Runs when the grid stops scrolling. It highlights the category whose section holds the first
     * visible grid cell and smooth-scrolls the category list to that category.
     */
    private void syncCategoryScroll() {
        int firstPos = gridLayoutManager.findFirstVisibleItemPosition();
        categoryAdapter.selectedItem = findCategoryAt(firstPos);
        categoryAdapter.notifyDataSetChanged();
        if (categoryAdapter.selectedItem != null) {
            int pos = categories.indexOf(categoryAdapter.selectedItem);
            firstPos = categoryLayoutManager.findFirstVisibleItemPosition();
            DebugLog.logDebug(tag, "Pos cate " + pos + "/ " + firstPos);
            scrollCategoryTo(pos);
        }
    }

    /**
     * Items with customization options open the topping dialog. Other items go straight into the
     * cart. The blocked flag takes the same path.
     */
    private void onItemClicked(MenuItem2 item, boolean isBlocked) {
        com.norrevik.fabipda.model.customization.CustomizationOptions customizations = item.getCustomization();
        if (customizations != null && customizations.getOptions() != null) {
            showCustomizationDialog(item);
        } else {
            addItemToCart(item);
            adapter.notifyDataSetChanged();
        }
    }

    private void setCurrentOrder(SaleDocument order) {
        // The cart becomes the selected order's detail list, so the saleDetails size check in
        // onItemRemoved reflects that order.
        saleDetails = order.getDetails();
    }

    /**
     * Scans the orders in list order. A selected order is marked confirmed and ends the scan. An
     * unselected, unconfirmed order met first opens the confirm prompt and stops here. Example: [A
     * confirmed, B selected] passes A, confirms B and goes on to the table lookup. With no orders,
     * a toast is shown and the screen closes.
     */
    private void processOrders() {
        if (orderItems.size() > 0) {
            for (SaleDocument order : orderItems) {
                if (order.isSelected()) {
                    order.setStatus(true);
                    break;
                } else if (!order.getStatus()) {
                    showProcessOrderDialog();
                    return;
                }
            }
            SaleDocument oneDoc = orderItems.get(0);
            // Only the first order's table name is looked up. Exactly one matching table sends
            // directly; zero or several matches open the table chooser.
            ArrayList<DiningTable> list = orderDao.queryByName(oneDoc.getTableName());
            if (list.size() == 1) {
                confirmAndSend(list.get(0));
            } else {
                showTableChooser(orderItems);
            }
        } else {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_no_order_o2o));
            activity.onBackPressFinishHidenKey(rootView);
        }
    }

    /**
     * Finds the category whose header is at or before the given grid position, searching from the
     * last category back. Example: categories with first item positions 0, 3 and 7 have headers at
     * 0, 4 and 9. Position 5 fails for the last category (7+2=9) and matches the second (3+1=4).
     * With no match, it returns null.
     */
    private DmSectionItemType findCategoryAt(int value) {
        // Each preceding section header shifts grid positions by one
        for (int i = categories.size() - 1; i >= 0; i--) {
            DmSectionItemType item = categories.get(i);
            if (item.getFirstPosition() + i <= value) {
                return item;
            }
        }
        return null;
    }

    /**
     * Looks only at the final cart line. It returns that line when its item id equals the given id
     * and its state is 0, otherwise null. An empty cart gives null.
     */
    private DmSaleDetail findLastDetail(String categoryId) {
        if (saleDetails.size() > 0) {
            DmSaleDetail detail = saleDetails.get(saleDetails.size() - 1);
            if (detail.getItemId().equals(categoryId)) {
                if (detail.getState() == 0) {
                    return detail;
                }
            }
        }
        return null;
    }

    /**
     * Clears pending notifications and shows progress before fetching. Both the success and error
     * callbacks end in onOrdersLoaded, which dismisses the progress.
     */
    private void loadOrders(final OrderRequest customer) {
        NotificationHelper helper = new NotificationHelper(activity);
        helper.cancelNotifications();
        showProgress(activity);
        ApiRequest request = new ApiRequest();
        DeviceOrderApi api = App.getInstance().getPosApi();
        DeviceInfo device = App.getInstance().getDevice();

        request.execute(api.getDeviceOrder(device.getStoreId(), device.getBrandId(), customer.getTableName()), data -> {
            O2oOrderFragment.this.onOrdersResponse(customer, data);
        }, error -> {
            O2oOrderFragment.this.onOrdersError(error);
        });
    }

    /**
     * Builds the scrollers and adapters for the category list, the sectioned item grid and the
     * order list. It reads session, so onCreate must have run. Search clearing calls it again to
     * restore the sectioned grid.
     */
    private void setupLists() {
        boolean isShowPrice = session.isShowPrice();
        itemScrollTop = new LinearSmoothScroller(activity) {
            private final float scrollSpeed = 25f;

            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics metrics) {
                // Returns milliseconds per pixel, so a higher density scrolls each pixel faster.
                // Example: at 480 dpi, 25/480 is about 0.052 ms per pixel.
                return scrollSpeed / metrics.densityDpi;
            }
        };
        categoryScrollTop = new LinearSmoothScroller(activity) {

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        // The price-display setting is passed as scrollOnly. With prices shown, a category tap
        // smooth-scrolls; otherwise it jumps and highlights.
        categoryAdapter = new SectionItemAdapter(activity, categories,
                type -> onCategoryClick(isShowPrice, type));
        categoryRecycler.setAdapter(categoryAdapter);
        if (categories.size() == 0) {
            fillCategories(categories);
        }
        // The first category starts highlighted, and the grid scrolls to position 0.
        if (categories.size() > 0) {
            categoryAdapter.selectedItem = categories.get(0);
            scrollItemTo(categories.indexOf(categories.get(0)));
        }
        SaleOrder order = SaleOrder.create();
        order.getExtraData().setDescription(buffetOrderCode);
        order.setSourceDeli("10000172");
        // The adapter gets a fresh sale order tagged with buffetOrderCode and the same source code
        // used for new details.
        itemAdapter = new ItemListAdapter(activity, allItems, order);
        // Wraps the item adapter so section headers from sectionList sit between item runs. Grid
        // positions therefore count headers as well as items.
        sectionAdapter = new SectionedGridAdapter(getActivity(), R.layout.section, R.id.section_text,
                itemRecycler, itemAdapter);
        SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[sectionList.size()];
        sectionAdapter.setSections(sectionList.toArray(dummy));
        itemAdapter.setListener(new OnItemActionListener() {
            @Override
            public void onItemClick(MenuItem2 item) {
                onItemClicked(item, false);
            }

            @Override
            public void onItemBlocked(MenuItem2 item) {
                onItemClicked(item, true);
            }
        });
        itemRecycler.setAdapter(sectionAdapter);
        itemAdapter.notifyDataSetChanged();
        // Syncing only when the scroll state becomes idle avoids recomputing the highlighted
        // category on every scroll frame.
        itemRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    syncCategoryScroll();
                }
            }
        });
        categoryAdapter.notifyDataSetChanged();
        // Lists the converted orders. Approve marks one confirmed, and finish makes it the focused
        // cart.
        adapter = new IndexedAdapter(activity, orderItems, new RequestServiceHolder.RequestActionListener() {

            @Override
            public void onApprove(SaleDocument order) {
                order.setStatus(true);
                adapter.notifyDataSetChanged();
            }

            // Points saleDetails at this order's details and highlights it, so later item taps add
            // to this order.
            @Override
            public void onFinish(SaleDocument order) {
                setCurrentOrder(order);
                adapter.selectedItem = order;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelItem(SaleDocument order, int position) {
                Analytics.trackClick();
                // The position is passed on reduced by one, the same as in onItemRemoved.
                showDetailDialog(SaleHelper.convertToOrder(order), position - 1);
            }

            // The cancel prompt opens only while the cart is empty. With lines in the cart, the
            // callback only logs the order.
            @Override
            public void onItemRemoved(SaleDocument order, int position) {
                DebugLog.logWarning(tag, "DmO2O: " + App.getInstance().getGson().toJson(order));
                if (saleDetails.size() == 0) {
                    DebugLog.logWarning(tag, "DmO2O: " + App.getInstance().getGson().toJson(SaleHelper.convertToOrder(order)));
                    showCancelDialog(SaleHelper.convertToOrder(order), position - 1);
                }
            }
        });
        orderRecycler.setAdapter(adapter);
    }

    /**
     * Replaces the sectioned grid with a plain four-column adapter over allItems, so filtered
     * results show without section headers.
     */
    private void setupItemGrid() {
        gridLayoutManager = new GridLayoutManager(activity, 4);
        itemRecycler.setLayoutManager(gridLayoutManager);
        SaleOrder order = SaleOrder.create();
        order.getExtraData().setDescription(buffetOrderCode);
        order.setSourceDeli("10000172");
        itemAdapter = new ItemListAdapter(activity, allItems, order);
        itemAdapter.setListener(new OnItemActionListener() {
            @Override
            public void onItemClick(MenuItem2 item) {
                onItemClicked(item, false);
            }

            @Override
            public void onItemBlocked(MenuItem2 item) {
                onItemClicked(item, true);
            }
        });
        itemAdapter.notifyDataSetChanged();
        itemRecycler.setAdapter(itemAdapter);
    }

    private void bindClicks() {
        clearButton.setOnClickListener((v) -> onClearClick(v));
        iconButton.setOnClickListener((v) -> onIconClick(v));
        controlTableText.setOnClickListener((v) -> onControlTableClick(v));
        cancelAllText.setOnClickListener((v) -> onCancelAllClick(v));
        notValidView.setOnClickListener((v) -> onNotValidClick(v));
    }

    /**
     * A null list (fetch error) and an empty list both show a toast and close the screen.
     * Otherwise the raw orders go into detailItems, and a converted copy goes into orderItems. The
     * first order is highlighted and becomes the cart. A lone order is also marked selected, so
     * processOrders confirms it without prompting.
     */
    private void onOrdersLoaded(ArrayList<OrderDocument> orders) {
        dismissProgress();
        if (orders != null) {
            detailItems.clear();
            orderItems.clear();
            detailItems.addAll(orders);
            for (OrderDocument o : orders) {
                orderItems.add(SaleHelper.convertToDocument(activity, o));
            }
            if (orderItems.size() > 0) {
                cartLayout.setVisibility(View.VISIBLE);
                if (orderItems.size() == 1) {
                    orderItems.get(0).setSelected(true);
                }
                adapter.selectedItem = orderItems.get(0);
                setCurrentOrder(orderItems.get(0));
            } else {
                cartLayout.setVisibility(View.GONE);
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_no_order_o2o));
                activity.onBackPressFinishHidenKey(rootView);
            }
            adapter.notifyDataSetChanged();
        } else {
            cartLayout.setVisibility(View.GONE);
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_no_order_o2o));
            activity.onBackPressFinishHidenKey(rootView);
        }
        refreshOrderViews();
        // removeBuffetItems runs before the check. The not-valid bar shows only when it leaves a
        // non-empty removedBuffetItems.
        removeBuffetItems();
        if (TextUtils.isEmpty(removedBuffetItems)) {
            notValidView.setVisibility(View.GONE);
        } else {
            notValidView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies into the field before clearing sectionList, so it must not be given this.categories
     * itself. That call would clear the list it then copies from.
     */
    private void fillCategories(ArrayList<DmSectionItemType> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
        sectionList.clear();
        for (DmSectionItemType section : categories) {
            sectionList.add(new SectionedGridAdapter.GridSection(section.getFirstPosition(), section.getTitle()));
        }
    }

    /**
     * Unregisters any earlier receiver first, so repeated calls never leave two receivers
     * listening.
     */
    private void registerCartReceiver() {
        unregisterCartReceiver();
        cartChangeReceiver = new CartChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_DATA_CHANGED);
        LocalBroadcastManager.getInstance(activity).registerReceiver(cartChangeReceiver, intentFilter);
    }

    /**
     * Sets the header to the table name and debounces search typing.
     */
    private void setupSearch() {
        headerText.setText(customer.getTableName());
        searchInput.addTextChangedListener(new TextWatcher() {
            Runnable pendingFilterTask;

            // Swaps to the plain grid before filtering displayedItems by the typed text.
            private void filterItems(Editable s) {
                setupItemGrid();
                itemAdapter.getFilter(displayedItems).filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Each change cancels the pending filter and schedules a new one 900 ms later, so only
            // the last text is filtered. Example: typing "tea" quickly filters once, about 900 ms
            // after the "a".
            @Override
            public void afterTextChanged(final Editable s) {
                DebugLog.logWarning(tag, "Length: " + s.toString().length());
                if (s.toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(pendingFilterTask);
                    pendingFilterTask = () -> filterItems(s);
                    handler.postDelayed(pendingFilterTask, 900);
                } else {
                    if (pendingFilterTask != null) {
                        handler.removeCallbacks(pendingFilterTask);
                    }
                    Utilities.hideKeyboard(rootView, activity);
                    clearButton.setVisibility(View.GONE);
                    setupLists();
                    reloadItemList();
                }
            }
        });
    }

    /**
     * The orders are stored first, so processO2oOrder sees the loaded orders for this request.
     */
    private void onOrdersResponse(OrderRequest customer, DmRevisionObjectsAltResponse orders) {
        onOrdersLoaded(orders.getData());
        processO2oOrder(customer);
    }

    /**
     * Reuses the null path of onOrdersLoaded to clear progress and close the screen, then shows
     * the server's error message.
     */
    private void onOrdersError(ApiException error) {
        onOrdersLoaded(null);
        error.printStackTrace();
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    /**
     * Converts a category to its header's grid position by adding its index for the headers before
     * it. Example: the third category (index 2) with first item position 7 maps to position 9.
     */
    private void onCategoryClick(boolean scrollOnly, DmSectionItemType item) {
        int i = categories.indexOf(item);
        int pos = item.getFirstPosition() + i;
        DebugLog.logDebug(tag, "Value " + pos);
        if (scrollOnly) {
            scrollItemTo(pos);
        } else {
            scrollCategoryToPosition(pos, item);
        }
    }

    private void onClearClick(View view) {
        searchInput.setText("");
    }

    private void onIconClick(View view) {
        leaveScreen();
    }

    private void onControlTableClick(View view) {
        processOrders();
    }

    private void onCancelAllClick(View view) {
        Analytics.trackClick();
        showConfirmDialogInternal();
    }

    private void onNotValidClick(View view) {
        removeBuffetItems();
    }

    private void reloadItems() {
        reloadItemList();
    }

    /**
     * needReload is set before leaving, so onDestroy skips the sync of the orders that were just
     * cancelled.
     */
    private void onConfirmed() {
        needReload = true;
        leaveScreen();
        BroadcastSender.sendSecondaryAction();
    }

    // Redraws the request rows after the orders or their items change.
    private void refreshOrderViews() {
        adapter.refresh();
    }

    /**
     * Called when the single-cancel dialog confirms. It removes the entry at the position that
     * dialog was given.
     */
    private void scrollToDetail(int position) {
        removeItemAt(position);
    }

    /**
     * Customized lines are always appended as new lines and never merged with an existing line.
     */
    private void addCustomizedDetail(DmSaleDetail detail) {
        saleDetails.add(detail);
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds views and layout managers only. The item grid uses four columns, the same as
     * setupItemGrid. Adapters are attached later in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        orderRecycler = (RecyclerView) rootView.findViewById(R.id.listview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        orderRecycler.setLayoutManager(layoutManager);
        cartPriceText = rootView.findViewById(R.id.cart_price);
        itemRecycler = (RecyclerView) rootView.findViewById(R.id.listRecyle);
        gridLayoutManager = new GridLayoutManager(activity, 4);
        itemRecycler.setLayoutManager(gridLayoutManager);
        categoryRecycler = rootView.findViewById(R.id.recyle_category);
        categoryLayoutManager = new LinearLayoutManager(activity);
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        searchInput = (EditText) rootView.findViewById(R.id.search);
        clearButton = (ImageView) rootView.findViewById(R.id.clear);
        iconButton = (ImageView) rootView.findViewById(R.id.btn_icon1);
        headerText = (TextView) rootView.findViewById(R.id.header_text);
        controlTableText = rootView.findViewById(R.id.control_table);
        cancelAllText = rootView.findViewById(R.id.cancel_all);
        cartLayout = rootView.findViewById(R.id.layout_control_cart);
        notValidView = rootView.findViewById(R.id.item_not_valid);
        return rootView;
    }

    /**
     * The receiver is removed whatever the path. Syncing is skipped only after a confirmed
     * cancel-all.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterCartReceiver();
        if (!needReload) {
            startSync();
        }
    }

    /**
     * Target positions are category indexes, as computed in syncCategoryScroll.
     */
    public void scrollCategoryTo(int position) {
        categoryScrollTop.setTargetPosition(position);
        categoryLayoutManager.startSmoothScroll(categoryScrollTop);
    }

    /**
     * Target positions are grid positions, which include section headers.
     */
    public void scrollItemTo(int position) {
        itemScrollTop.setTargetPosition(position);
        gridLayoutManager.startSmoothScroll(itemScrollTop);
    }

    /**
     * On a data-changed broadcast, waits 100 ms before refreshing the sync data.
     */
    private class CartChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_DATA_CHANGED.equals(action)) {
                handler.postDelayed(() -> refreshCart(), 100);
            }
        }

        private static void refreshCart() {
            App.getInstance().getSyncBussiness().refresh();
        }
    }

    /**
     * Order matters: the search and list setup need the views from onCreateView. Setup also
     * creates the order adapter that the fetch callbacks notify, so loadOrders runs last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        App.getInstance().getSyncBussiness().refresh();
        setupSearch();
        setupLists();
        pendingReloadItems();
        registerCartReceiver();
        bindClicks();
        loadOrders(customer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_o2o;
    }

    /**
     * The quantity starts at 0 because addItemToCart adds one right after, giving a first quantity
     * of 1.
     */
    public DmSaleDetail createDetail(MenuItem2 item) {
        DmSaleDetail result = SaleHelper.createDetailForItem(item, "10000172");
        result.setQuantity(0);
        return result;
    }

    /**
     * Gets the item, sale and table data sources and loads promotions before any view is built.
     * setRetainInstance keeps this instance, and the fields set by newInstance, across
     * configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        tableDatabase = SaleDao.getInstance(activity);
        categoryDao = ItemDatabase.getInstance(activity);

        session = DeviceConfig.getInstance();
        saleBusiness = new SaleProgramProcessor();
        saleBusiness.loadPromotions();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        orderDao = TableDao.getInstance(activity);
    }
}
