/*
 * Drives an order screen built on ListFragment. It loads menu items on a worker thread and shows
 * them in a sectioned grid. It also runs order actions picked from a popup menu: merge, split,
 * switch table, merge table and VAT invoice info. Each request goes to the POS API when
 * Utilities.isConfigured() is true and to the local server otherwise. The current sale lives in
 * orderManager and orderService, and the bind methods replace both together. The requesting and
 * savingOrder flags let only one guarded call run at a time, and retryCount decides when the
 * lost-connection dialogs appear. Call createHandler before any loader runs, and set sectionList,
 * recyclerView and loadingView before setupSections or setupRecycler.
 */
package com.norrevik.fabipda.fragment.posclient.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.adapter.SectionItemAdapter;
import com.norrevik.fabipda.adapter.item.ItemListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.GlobalDataManager;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.bussiness.SaleProgramProcessor;
import com.norrevik.fabipda.bussiness.SaleService;
import com.norrevik.fabipda.customview.SectionedGridAdapter;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.DeleteItemDialog;
import com.norrevik.fabipda.dialog.TextAlertDialog;
import com.norrevik.fabipda.fragment.ListFragment;
import com.norrevik.fabipda.fragment.order.ChoiceBuffetDialog;
import com.norrevik.fabipda.fragment.order.SaleConfirmDialog;
import com.norrevik.fabipda.fragment.posclient.net.WaitingCallPosFragment;
import com.norrevik.fabipda.fragment.posclient.net.WaitingCallPosVoucherFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.MergeTablePosClientFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.SplitOrderFragment;
import com.norrevik.fabipda.fragment.posclient.orderaction.SwitchTableAndMergeOrderPosClientFragment;
import com.norrevik.fabipda.model.item.DmSectionItemType;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.model.table.OrderItem;
import com.norrevik.fabipda.model.table.UserLocal;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.FabiThread;
import com.norrevik.fabipda.util.IdGenerator;
import com.norrevik.fabipda.util.SaleHelper2;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;
import app.device.DeviceInfo;
import response.Payment;
import app.pos.model.OrderInfo;
import app.pos.model.SaleRequest;
import app.pos.model.SaleResult;
import app.model.printer.PrinterDevice;
import app.response.RestDmItemWithFlagResponse;
import app.response.RestDmWraptDmSaleResponse;
import app.response.RestPaymentCheckWraptSaleResponse;
import app.response.RestStringResponse;
import app.session.Session;
import app.adapter.ItemPriceViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;

/**
 * Subclasses fill in the empty protected hooks (onOrderBound, onItemClicked, onMergeLoaded and the
 * others). This class calls them at fixed points in its load, bind and request flows.
 */
public class BaseMergeOrderFragment extends ListFragment {

    /**
     * Wraps the sale being edited. bindOrder, bindOrderResult and startPayment replace it, each
     * time together with orderService, so both always wrap the same sale object.
     */
    protected SaleBussiness orderManager;
    protected ImageView menuButton;
    /**
     * Methods that check this flag return early while it is true and set it before they enqueue.
     * Their callbacks clear it, so a second tap during a request is dropped.
     */
    protected boolean requesting;
    protected SaleDetailTracker orderService;
    protected SaleDao orderDao;
    protected OrderBroadcast orderBroadcast;
    protected int saveAttempts = 0;
    /**
     * Counts failed save, unlock and sync attempts. Each error handler shows the count as "n/3"
     * and then increments it. Starting from 0, the fourth failure shows "3/3" and raises the count
     * to 4, which is the first value above 3 that opens the lost-connection dialog. Cancelling
     * that dialog resets the count to 0.
     */
    protected int retryCount = 0;
    protected SaleOrder saleOrder;
    protected ItemListAdapter itemAdapter;
    protected FabiThread loadThread;
    /**
     * Holds the same contents as itemList. handleMessage clears and refills both in place and
     * never reassigns them.
     */
    protected ArrayList allItemsCache = new ArrayList<>();
    /**
     * The list given to every ItemListAdapter this class creates. It is filled only on the main
     * looper, inside handleMessage.
     */
    protected ArrayList itemList = new ArrayList<>();
    protected SectionItemAdapter sectionAdapter;
    /**
     * Shared with SectionItemAdapter and changed only in place (clear plus addAll), so the adapter
     * keeps the same list across reloads.
     */
    protected ArrayList sectionTypes = new ArrayList<>();
    protected List headerItems = new ArrayList<>();
    /**
     * Set by the three loaders before their worker starts and cleared by the worker. While it is
     * true, a new load request returns without starting a thread.
     */
    protected boolean loadingData = false;
    protected ItemDatabase itemRepository;
    /**
     * Bound to the main looper, so the loaders' results touch the lists and adapters on the UI
     * thread. It is null until createHandler runs.
     */
    protected Handler uiHandler;
    protected View loadingView;
    protected SectionedGridAdapter headerAdapter;
    protected SectionedGridAdapter.GridSection headerItem;
    protected RecyclerView.SmoothScroller topScroller;
    protected RecyclerView.SmoothScroller bottomScroller;
    protected RecyclerView sectionList;
    /**
     * Set once the plain item grid needs no category load. While it is false, setupItemGrid clears
     * itemList and loads the items again.
     */
    protected boolean gridInitialized = false;
    /**
     * Column count for the GridLayoutManager built in setupItemGrid.
     */
    protected int spanCount = 3;
    protected GridLayoutManager gridManager;
    /**
     * Guards checkoutBuffet and is also raised while requestTableLock runs. It is cleared in each
     * of their callbacks.
     */
    protected boolean savingOrder;
    /**
     * Picks the follow-up step after a request. With 1, a positive shift check opens payment. With
     * 1, 2 or 3, a successful save moves on to the voucher dialog or to buffet checkout. With 2
     * and the phone UI enabled, binding calls onAfterBind.
     */
    protected int actionMode = 0;
    protected TableDao tableDao;
    /**
     * One shared instance, so runBuffetCheck can cancel an earlier delayed post of this exact
     * runnable before it posts again.
     */
    private Runnable autoCheckRunnable = () -> refreshBuffetOrder();

    /**
     * Removes every pending callback on handler, including delayed buffet checks and scheduleCheck
     * reloads, so none of them runs against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcast();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Hook run by moveToTable after the table, area and source ids have changed and before the new
     * table name is read.
     */
    protected void onTableMoved() {
    }

    /**
     * Hook run by addBuffetItems after each added detail and once more after the buffet check.
     */
    protected void onItemsChanged() {
    }

    protected void clearCart() {
    }

    /**
     * Merging is refused while a voucher is applied, and also when orderManager.isReturn() is
     * false, with the cart-not-empty toast. Otherwise the picker opens in merge mode for the
     * current sale.
     */
    protected void showMergeOrderDialog() {
        if (orderManager.isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }
        if (!orderManager.isReturn()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.cart_not_empty);
            return;
        }
        SwitchTableAndMergeOrderPosClientFragment.newInstance(orderManager.getSale(), "TYPE_MERGE_ORDER", new SwitchTableAndMergeOrderPosClientFragment.SelectionListener() {
            @Override
            public void onTableSelected(DiningTable table) {

            }

            // Only the order callback matters in merge mode. The picked sale goes to the POS API
            // or to the local server, depending on the configuration.
            @Override
            public void onOrderSelected(SaleOrder sale) {
                if (Utilities.isConfigured()) {
                    sendOrderRemote(sale);
                } else {
                    sendOrderLocal(sale);
                }
            }
        }).show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Chooses which sections appear and builds a grid with a single header. When the store splits
     * the menu by source and the sale's delivery source has its own sections, only those are
     * loaded. In every other case all sections are loaded.
     */
    protected void setupSections() {
        final ArrayList sections;
        PosStore store = App.getInstance().getDataStore();
        if (store.isExtraMenuBySource()) {
            String source = orderManager.getSale().getSourceDeli();
            if (DmSectionItemType.hasSection(activity, source)) {
                sections = DmSectionItemType.loadSections(activity, source);
            } else {
                sections = DmSectionItemType.loadAllSections(activity);
            }
        } else {
            sections = DmSectionItemType.loadAllSections(activity);
        }
        // The adapter gets sectionTypes before the list is refilled. The refill is done in place,
        // so the adapter sees the new sections once it is notified.
        sectionAdapter = new SectionItemAdapter(activity, sectionTypes, type -> onSectionSelected(type));
        sectionTypes.clear();
        sectionTypes.addAll(sections);
        // The first section starts selected. With no sections, selectedItem stays null and the
        // header below falls back to the title "Menu".
        if (sectionTypes.size() > 0)
            sectionAdapter.selectedItem = (DmSectionItemType) sectionTypes.get(0);
        sectionList.setAdapter(sectionAdapter);
        sectionAdapter.notifyDataSetChanged();
        List list = new ArrayList();
        DmSectionItemType selectedItem = sectionAdapter.selectedItem;
        String sectName = selectedItem != null ? selectedItem.getName() : "Menu";
        // The single header sits at position 0. onSectionSelected later only changes its title,
        // not its position.
        headerItem = new SectionedGridAdapter.GridSection(0, sectName);
        list.add(headerItem);

        itemAdapter = new ItemListAdapter(activity, itemList, orderManager.getSale());
        headerAdapter = new SectionedGridAdapter(getContext(), R.layout.section, R.id.section_text, recyclerView, itemAdapter);
        // toArray fills a GridSection array sized to the list; here that is one element.
        SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[list.size()];
        headerAdapter.setSections((SectionedGridAdapter.GridSection[]) list.toArray(dummy));

        // A normal tap and a tap on a blocked item both reach onItemClicked, told apart by the
        // boolean flag.
        itemAdapter.setListener(new ItemPriceViewHolder.OnItemActionListener() {
            @Override
            public void onItemClick(MenuItem2 item) {
                onItemClicked(item, false);
            }

            @Override
            public void onItemBlocked(MenuItem2 item) {
                onItemClicked(item, true);
            }
        });
        recyclerView.setAdapter(headerAdapter);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the tapped section, then asks for a reload 200 ms later through scheduleCheck. The
     * header title and the section highlight change at once, before the new items arrive.
     */
    private void onSectionSelected(DmSectionItemType type) {
        sectionAdapter.selectedItem = type;
        scheduleCheck();
        headerItem.setTitle(type.getName());
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * The item ids 1 to 5 here must match the ids tested in onMenuItemSelected. The merge-table
     * entry is added only when the app is not configured, and the VAT entry only when the store
     * has VAT invoice info.
     */
    protected void showPopupMenu(ImageView menuButton) {
        PopupMenu menu = new PopupMenu(activity, menuButton, Gravity.TOP);
        menu.getMenu().add(1, 1, 1, R.string.gop_don);
        menu.getMenu().add(2, 2, 2, R.string.tach_don);
        menu.getMenu().add(3, 3, 3, R.string.chuyen_ban);
        if (!Utilities.isConfigured())
            menu.getMenu().add(4, 4, 4, R.string.merg_table);
        if (!TextUtils.isEmpty(App.getInstance().getDataStore().getExtraData().getVatInvoiceInfo())) {
            menu.getMenu().add(5, 5, 5, R.string.thon_tin_xuat_hd_vat);
        }
        menu.setOnMenuItemClickListener(item -> onMenuItemSelected(menu, item));
        menu.show();
    }

    protected void onMergeLoaded() {
    }

    /**
     * The delay lets the tap's UI update finish first. If a load is already running, the loader's
     * loadingData check drops this reload.
     */
    protected void scheduleCheck() {
        handler.postDelayed(() -> loadOrders(), 200L);
    }

    /**
     * Always returns false. If the sale hasExtraDataKind and the session lacks the
     * lock-after-print permission, every action is blocked and the menu is dismissed. Otherwise
     * ids 1 to 4 each need their own permission, and a missing one falls through to the permission
     * toast at the end.
     */
    private boolean onMenuItemSelected(PopupMenu menu, MenuItem item) {
        Session session = App.getInstance().getConfigManager();
        if (orderManager.getSale().hasExtraDataKind() && !session.isPermitted("POS_UTILITY.LOCK_ACTION_AFTER_PRINT")) {
            ToastUtils.showToast(R.string.mess_permission);
            menu.dismiss();
            return false;
        }
        if (item.getItemId() == 1) {
            if (session.isPermitted("POS_UTILITY.MERGE")) {
                showMergeOrderDialog();
                return false;
            }
        } else if (item.getItemId() == 2) {
            if (session.isPermitted("POS_UTILITY.SPLIT")) {
                showSplitDialog();
                return false;
            }
        } else if (item.getItemId() == 3) {
            if (session.isPermitted("POS_UTILITY.MOVE_TAB")) {
                showSwitchTableDialog();
                return false;
            }
        } else if (item.getItemId() == 4) {
            if (session.isPermitted("POS_UTILITY.MERGE_TAB")) {
                showMergeTableDialog();
                return false;
            }
        } else {
            if (item.getItemId() == 5) {
                onInvoiceRequested();
            }
            return false;
        }
        ToastUtils.showToast(R.string.mess_permission);
        return false;
    }

    protected void onInvoiceRequested() {
    }

    /**
     * Receives the split dialog's two lists and sends the split to the POS API or to the local
     * server, depending on the configuration.
     */
    private void items(ArrayList allItems, ArrayList selectedDetails) {
        if (Utilities.isConfigured()) {
            mergeDetail(allItems, selectedDetails);
        } else {
            mergeLocal(allItems, selectedDetails);
        }
    }

    /**
     * Builds two copies of the current sale. The first takes selectedDetails, a blank tranNo, a
     * fresh tran id and a recalculated service charge. The second keeps the sale as it is but with
     * the allItems details. Both are sent to the local server as SPLIT_SALE_IN_TABLE. The same
     * processor is passed on so onSplitResult can recalculate the returned sale's charge.
     */
    private void mergeLocal(ArrayList allItems, ArrayList selectedDetails) {
        if (requesting) return;
        SaleRequest message = new SaleRequest();
        SaleOrder orderOne = SaleOrder.createCopy(orderManager.getSale());
        orderOne.setTranNo("");
        orderOne.setSaleDetails(selectedDetails);
        orderOne.refreshTranId();
        SaleProgramProcessor processor = new SaleProgramProcessor();
        processor.calculateServiceCharge(orderOne);
        SaleOrder orderTwo = SaleOrder.createCopy(orderManager.getSale());
        orderTwo.setSaleDetails(allItems);
        message.setCommand(DmMessageLocalService.SPLIT_SALE_IN_TABLE);
        // The sale's revision (getRevLocal) travels in the user client; every request built in
        // this class fills it the same way.
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        // Both copies are stamped after their details are set, so the stamp covers the final
        // contents.
        SaleService.stampSale(orderOne);
        SaleService.stampSale(orderTwo);
        message.setSaleLogic(orderOne);
        message.setSale(orderTwo);
        // Each request gets a new session key from IdGenerator.
        message.setSessionOrder(IdGenerator.uniqueKey());
        showProgressCancelable(activity, false);
        requesting = true;
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        new ApiRequest().enqueue(api.splitSale(message), response -> onSplitResult(processor, response), error -> onSplitError(error));
    }

    /**
     * The waiting dialog cannot be cancelled, so the user stays there until it closes itself.
     */
    protected void showOrderFragment(SaleOrder mMainSale) {
        DialogFragment fragment = WaitingCallPosFragment.newInstance(mMainSale);
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Builds the same two copies and SPLIT_SALE_IN_TABLE message as mergeLocal but sends them to
     * the POS API. On success it opens the waiting dialog for the locally built first copy instead
     * of reopening the screen.
     */
    protected void mergeDetail(ArrayList allItems, ArrayList selectedDetails) {
        if (requesting) return;
        SaleRequest message = new SaleRequest();
        SaleOrder orderOne = SaleOrder.createCopy(orderManager.getSale());
        orderOne.setTranNo("");
        orderOne.setSaleDetails(selectedDetails);
        orderOne.refreshTranId();
        new SaleProgramProcessor().calculateServiceCharge(orderOne);
        SaleOrder orderTwo = SaleOrder.createCopy(orderManager.getSale());
        orderTwo.setSaleDetails(allItems);
        message.setCommand(DmMessageLocalService.SPLIT_SALE_IN_TABLE);
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        SaleService.stampSale(orderOne);
        SaleService.stampSale(orderTwo);
        message.setSaleLogic(orderOne);
        message.setSale(orderTwo);
        message.setSessionOrder(IdGenerator.uniqueKey());
        showProgressCancelable(activity, false);
        requesting = true;
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        new ApiRequest().enqueue(api.createSalesOrder(message), response -> onRemoteSplitResult(orderOne, response), error -> onRemoteSplitError(error));
    }

    /**
     * On success, the sale returned in saleLogic takes the server's revision and a recalculated
     * service charge, and OrderActivity opens with it. When the data is null, only the progress is
     * dismissed.
     */
    private void onSplitResult(SaleProgramProcessor processor, RestDmWraptDmSaleResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            SaleRequest message = response.getData();
            SaleOrder orderOne = message.getSaleLogic();
            orderOne.setRevLocal(message.getUserClient().getRevision());
            // The current activity is finished before the new one starts, but it is still a valid
            // Context for OrderActivity.start.
            activity.finish();
            processor.calculateServiceCharge(orderOne);
            OrderActivity.start(activity, orderOne);
            ToastUtils.showResourceToast(App.getInstance(), R.string.split_order_succss);
        }
    }

    private void onSplitError(ApiException error) {
        requesting = false;
        Utilities.showConnectionError(activity);
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
        dismissProgress();
    }

    /**
     * Shows the waiting dialog for the sale built in mergeDetail, not for anything read from the
     * response.
     */
    private void onRemoteSplitResult(SaleOrder sale, RestDmWraptDmSaleResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            showOrderFragment(sale);
        }
    }

    private void onRemoteSplitError(ApiException error) {
        requesting = false;
        dismissProgress();
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
    }

    /**
     * Opens the merged sale. It takes the revision carried in the response's user client and a
     * recalculated service charge, and this activity is finished before OrderActivity starts.
     */
    private void finishMergeOrder(SaleRequest response) {
        SaleProgramProcessor processor = new SaleProgramProcessor();
        ToastUtils.showResourceToast(App.getInstance(), R.string.merger_order_succ);
        SaleOrder order = response.getSale();
        order.setRevLocal(response.getUserClient().getRevision());
        activity.finish();
        processor.calculateServiceCharge(order);
        OrderActivity.start(activity, order);
    }

    /**
     * Used only when configured. It sends SWITCH_TABLE with the target table id as the param and
     * the whole current sale. On success onSaveResult leaves the screen.
     */
    protected void switchTable(DiningTable table) {
        if (requesting) return;
        SaleRequest apiMessage = new SaleRequest();
        apiMessage.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        apiMessage.setCommand("SWITCH_TABLE");
        apiMessage.setParam(table.getTableId());
        apiMessage.setSale(orderManager.getSale());
        apiMessage.setSessionOrder(IdGenerator.uniqueKey());
        showProgressCancelable(activity, false);
        requesting = true;
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        new ApiRequest().enqueue(api.createSalesOrder(apiMessage), response -> onSaveResult(response), error -> onSaveError(error));
    }

    /**
     * The message names the device from the UserLocal holding the order. Confirming asks to take
     * over that tran id through requestTableLock.
     */
    private void showTableConfirm(UserLocal table, String TranId) {
        String message = App.getInstance().getResourceText(R.string.message_table).replace("#name", table.getDeviceLabel());
        new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public String getMessageText() {
                return message;
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                requestTableLock(TranId);
                dismiss();
            }
        }.show();
    }

    /**
     * Asks the local server to hand the order with this tran id to this device. savingOrder stays
     * true until onLoadOrderResult or onNetError clears it.
     */
    protected void requestTableLock(String tranId) {
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setTranId(tranId);
        orderInfo.setSource(OrderInfo.SOURCE);
        savingOrder = true;
        showProgress(activity);
        request.enqueue(api.replaceOrders(orderInfo), response -> onLoadOrderResult(response), error -> onNetError(error));
    }

    /**
     * A response without a SaleResult is ignored. Only a successful result rebinds the order.
     */
    private void onLoadOrderResult(RestDmItemWithFlagResponse response) {
        savingOrder = false;
        dismissProgress();
        SaleResult result = response.getData();
        if (result != null && result.isSuccess()) {
            bindOrder(result.getSale(), result.getOrder());
        }
    }

    private void onNetError(ApiException e) {
        dismissProgress();
        savingOrder = false;
        DebugLog.logDebug(tag, "Err " + e.getMessage());
        Utilities.showConnectionError(activity);
    }

    /**
     * Sets the sale's revision from the order info, or 0 when there is none, and rebuilds both
     * wrappers around the new sale. It then calls onOrderBound and starts a shift check, which,
     * with actionMode 1, goes on to payment.
     */
    private void bindOrder(SaleOrder sale, OrderInfo orderInfo) {
        sale.setRevLocal(orderInfo != null ? orderInfo.getRevision() : 0L);
        orderManager = new SaleBussiness(sale);
        orderService = new SaleDetailTracker(sale);
        onOrderBound();
        checkShiftStatus();
        DeviceConfig config = App.getInstance().getDevice().getExtraData();
        // onAfterBind runs only in actionMode 2 when the device uses the phone UI.
        if (actionMode == 2 && config.isEnableUiPhone()) {
            onAfterBind();
        }
    }

    protected void onOrderBound() {
    }

    protected void onAfterBind() {
    }

    /**
     * A default-type menu loads all items with sections. Otherwise only the items of the selected
     * section's type are loaded, and the section list stays as it is.
     */
    private void loadOrders() {
        if (App.getInstance().getDevice().getExtraData().isMenuTypeDefault()) {
            loadAllData();
        } else {
            loadDataByType();
        }
    }

    /**
     * Sets up the smooth scrollers and the section list, then builds the sectioned item grid from
     * headerItems. The animation flag is read once here and captured by the section tap handler.
     */
    protected void setupRecycler() {
        DeviceConfig config = App.getInstance().getDevice().getExtraData();
        boolean enableAnimation = config.isEnableAnimation();
        // Snaps the target to the start (top) of the list. Its speed is 25 divided by densityDpi
        // in milliseconds per pixel: at 480 dpi that is about 0.052 ms per pixel, so 1000 px takes
        // about 52 ms.
        topScroller = new LinearSmoothScroller(activity) {
            private final float scrollSpeed = 25f;

            @Override
            protected int getVerticalSnapPreference() {
                return -1;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return scrollSpeed / (float) displayMetrics.densityDpi;
            }
        };
        // Same snap-to-start rule on the horizontal axis, with the default speed.
        bottomScroller = new LinearSmoothScroller(activity) {
            @Override
            protected int getHorizontalSnapPreference() {
                return -1;
            }
        };
        sectionAdapter = new SectionItemAdapter(activity, sectionTypes, item -> onSectionAction(enableAnimation, item));
        sectionList.setAdapter(sectionAdapter);
        // Here the argument is sectionTypes itself. setSections clears it before copying, so the
        // list stays empty and headerItems is emptied as well.
        if (sectionTypes.size() == 0) {
            setSections(sectionTypes);
        }
        // Selects the first section and reports index 0 to the subclass, since indexOf finds the
        // first element at 0.
        if (sectionTypes.size() > 0) {
            sectionAdapter.selectedItem = (DmSectionItemType) sectionTypes.get(0);
            onSectionIndexSelected(sectionTypes.indexOf(sectionTypes.get(0)));
        }
        itemAdapter = new ItemListAdapter(activity, itemList, orderManager.getSale());
        headerAdapter = new SectionedGridAdapter(getContext(), R.layout.section, R.id.section_text, recyclerView, itemAdapter);
        SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[headerItems.size()];
        headerAdapter.setSections((SectionedGridAdapter.GridSection[]) headerItems.toArray(dummy));

        itemAdapter.setListener(new ItemPriceViewHolder.OnItemActionListener() {
            @Override
            public void onItemClick(MenuItem2 item) {
                onItemClicked(item, false);
            }

            @Override
            public void onItemBlocked(MenuItem2 item) {
                onItemClicked(item, true);
            }
        });
        recyclerView.setAdapter(headerAdapter);
        itemAdapter.notifyDataSetChanged();
        // Each time scrolling comes to rest, the onScrolledToTop hook runs. Subclasses use it to
        // sync the section highlight.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onScrolledToTop();
                }
            }
        });
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * The index passed on is the section's getIndex() plus its position in sectionTypes. For
     * example, the third section (position 2) with getIndex() 10 gives 12. With animation enabled
     * the index goes to onSectionIndexSelected, otherwise to onSectionUnselected together with the
     * section.
     */
    private void onSectionAction(boolean enableAnimation, DmSectionItemType item) {
        int index = sectionTypes.indexOf(item);
        index = item.getIndex() + index;
        DebugLog.logDebug(tag, "Value " + index);
        if (enableAnimation) {
            onSectionIndexSelected(index);
        } else {
            onSectionUnselected(index, item);
        }
    }

    protected void onSectionIndexSelected(int index) {
    }

    protected void onSectionUnselected(int index, DmSectionItemType selected) {
    }

    protected void onScrolledToTop() {
    }

    /**
     * Builds a plain grid of spanCount columns with no section headers. When the menu is the
     * default type or categories are hidden, the grid only marks itself initialized. Otherwise,
     * until gridInitialized is set, it clears itemList and starts the arg1 2 loader, whose result
     * reaches onMergeLoaded.
     */
    protected void setupItemGrid() {
        gridManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(gridManager);
        itemAdapter = new ItemListAdapter(activity, itemList, orderManager.getSale());
        itemAdapter.setListener(new ItemPriceViewHolder.OnItemActionListener() {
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
        recyclerView.setAdapter(itemAdapter);
        DeviceConfig config = App.getInstance().getDevice().getExtraData();
        if (config.isMenuTypeDefault() || !config.isShowCate()) {
            gridInitialized = true;
        } else {
            if (!gridInitialized) {
                itemList.clear();
                loadDataFromLocal();
            }
        }
    }

    /**
     * headerItems mirrors sectionTypes one to one as (getIndex, name) pairs. Loaders hand their
     * sections to it on the main looper.
     */
    protected void setSections(ArrayList sections) {
        // The sections are copied before headerItems is cleared, so a caller passing a different
        // list keeps its own copy unchanged.
        sectionTypes.clear();
        sectionTypes.addAll(sections);
        headerItems.clear();
        for (Object sect : sections) {
            DmSectionItemType section = (DmSectionItemType) sect;
            headerItems.add(new SectionedGridAdapter.GridSection(section.getIndex(), section.getName()));
        }
    }

    /**
     * Interrupts a worker that is still alive before checking loadingData. If loadingData is still
     * true, the call returns after that interrupt without starting a new load.
     */
    protected void loadAllData() {
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }
        DebugLog.logDebug(tag, "loadData start " + loadingData);
        if (loadingData) return;
        loadingData = true;
        // Runs loadItemsFirst off the main thread. Its result arrives as arg1 1 and refreshes all
        // the adapters.
        loadThread = new FabiThread(() -> loadItemsFirst());
        loadingView.setVisibility(View.VISIBLE);
        loadThread.start();
    }

    /**
     * Same start rules as loadAllData, but the worker's result arrives as arg1 2, which hands
     * adapter refresh to onMergeLoaded.
     */
    protected void loadDataFromLocal() {
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }
        if (loadingData) return;
        loadingData = true;
        loadThread = new FabiThread(() -> loadItemsSecond());
        loadingView.setVisibility(View.VISIBLE);
        loadThread.start();
    }

    /**
     * Same start rules, with a worker that filters by the selected section's item type and leaves
     * the section list untouched.
     */
    protected void loadDataByType() {
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
        }
        if (loadingData) return;
        loadingData = true;
        loadThread = new FabiThread(() -> loadItemsByType());
        loadingView.setVisibility(View.VISIBLE);
        loadThread.start();
    }

    /**
     * Runs on the worker thread. It reads the selected section's item type id, using an empty id
     * when nothing is selected, and the buffet's item ids for the sale's extra data key. It
     * queries the matching items, by source when the store splits menus by source and the source
     * has sections, then drops buffet items.
     */
    private void loadItemsByType() {
        ArrayList allItems;
        DeviceConfig config = App.getInstance().getDevice().getExtraData();
        PosStore store = App.getInstance().getDataStore();
        String itemTypeId;
        DmSectionItemType oldSelected = sectionAdapter.selectedItem;
        if (oldSelected != null) {
            itemTypeId = oldSelected.getItemTypeId();
        } else {
            itemTypeId = "";
        }
        ArrayList buffet = App.getInstance().getNetBussiness().getOptionsForItems(orderManager.getSale().getExtraDataKey());
        if (store.isExtraMenuBySource()) {
            String source = orderManager.getSale().getSourceDeli();
            if (DmSectionItemType.hasSection(activity, source)) {
                allItems = itemRepository.getItemsByTypeId(config.isConfigOrderTimeframe(), source, itemTypeId);
            } else {
                allItems = itemRepository.getFilteredItems(config.isConfigOrderTimeframe(), itemTypeId);
            }
        } else {
            allItems = itemRepository.getFilteredItems(config.isConfigOrderTimeframe(), itemTypeId);
        }
        // drop items that belong to the sale's buffet
        int i = 0;
        // The index moves on only when nothing was removed, because a removal shifts the next item
        // into the same slot. For example, with [A, B, C] where A and B are buffet items: i=0
        // removes A, i=0 removes B, i=0 keeps C, and the loop ends at i=1.
        while (i < allItems.size()) {
            MenuItem2 item = (MenuItem2) allItems.get(i);
            // The buffet list is compared against item ids, not against the MenuItem2 objects.
            if (buffet.indexOf(item.getItemId()) != -1) {
                allItems.remove(item);
                continue;
            }
            i++;
        }
        // arg1 1 makes handleMessage rebuild the headers and notify every adapter.
        Message completeMessage = new Message();
        completeMessage.arg1 = 1;
        completeMessage.obj = allItems;
        uiHandler.sendMessage(completeMessage);
        // Cleared only after the message is queued. A load requested in between is still dropped.
        loadingData = false;
    }

    /**
     * Creates the main-looper handler that the loaders report to. It must run before the first
     * load, because the workers use uiHandler without a null check.
     */
    protected void createHandler() {
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // The loader's list replaces the grid's lists here, on the main looper. arg1 1
                // refreshes all three adapters. arg1 2 only fills the lists and calls
                // onMergeLoaded, leaving adapter refresh to that hook. The loading view is hidden
                // for any arg1.
                int what = inputMessage.arg1;
                if (what == 1) {
                    itemList.clear();
                    allItemsCache.clear();
                    itemList.addAll((Collection) inputMessage.obj);
                    allItemsCache.addAll((Collection) inputMessage.obj);
                    SectionedGridAdapter.GridSection[] dummy = new SectionedGridAdapter.GridSection[headerItems.size()];
                    headerAdapter.setSections((SectionedGridAdapter.GridSection[]) headerItems.toArray(dummy));
                    sectionAdapter.notifyDataSetChanged();
                    headerAdapter.notifyDataSetChanged();
                    itemAdapter.notifyDataSetChanged();
                } else if (what == 2) {
                    itemList.clear();
                    allItemsCache.clear();
                    itemList.addAll((Collection) inputMessage.obj);
                    allItemsCache.addAll((Collection) inputMessage.obj);
                    onMergeLoaded();
                }
                loadingView.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Hook for menu item taps. blocked is true when the tap came through onItemBlocked.
     */
    protected void onItemClicked(MenuItem2 item, boolean blocked) {
    }

    /**
     * Runs on the worker thread. It loads every item, by source when the store splits menus by
     * source and the source has its own sections, and groups them into sections together with the
     * buffet list.
     */
    private void loadItemsFirst() {
        ArrayList allItems;
        DeviceConfig config = App.getInstance().getDevice().getExtraData();
        PosStore store = App.getInstance().getDataStore();
        ArrayList buffet = App.getInstance().getNetBussiness().getOptionsForItems(orderManager.getSale().getExtraDataKey());
        if (store.isExtraMenuBySource()) {
            String source = orderManager.getSale().getSourceDeli();
            if (DmSectionItemType.hasSection(activity, source)) {
                allItems = itemRepository.queryItems(config.isConfigOrderTimeframe(), source);
            } else {
                allItems = itemRepository.getAllItems(config.isConfigOrderTimeframe());
            }
        } else {
            allItems = itemRepository.getAllItems(config.isConfigOrderTimeframe());
        }
        ArrayList groupOptionSections = SaleHelper2.groupItemsBySection(allItems, buffet);
        // setSections is posted before the arg1 1 message is sent to the same handler. It
        // therefore runs first, and handleMessage builds its headers from the updated headerItems.
        uiHandler.post(() -> setSections(groupOptionSections));
        loadingData = false;
        Message completeMessage = new Message();
        completeMessage.arg1 = 1;
        completeMessage.obj = allItems;
        uiHandler.sendMessage(completeMessage);
    }

    /**
     * Same query and grouping as loadItemsFirst, but it reports with arg1 2, so onMergeLoaded
     * decides how the adapters refresh.
     */
    private void loadItemsSecond() {
        ArrayList allItems;
        DeviceConfig config = App.getInstance().getDevice().getExtraData();
        PosStore store = App.getInstance().getDataStore();
        ArrayList buffet = App.getInstance().getNetBussiness().getOptionsForItems(orderManager.getSale().getExtraDataKey());
        if (store.isExtraMenuBySource()) {
            String source = orderManager.getSale().getSourceDeli();
            if (DmSectionItemType.hasSection(activity, source)) {
                allItems = itemRepository.queryItems(config.isConfigOrderTimeframe(), source);
            } else {
                allItems = itemRepository.getAllItems(config.isConfigOrderTimeframe());
            }
        } else {
            allItems = itemRepository.getAllItems(config.isConfigOrderTimeframe());
        }
        ArrayList groupOptionSections = SaleHelper2.groupItemsBySection(allItems, buffet);
        uiHandler.post(() -> setSections(groupOptionSections));
        loadingData = false;
        Message completeMessage = new Message();
        completeMessage.arg1 = 2;
        completeMessage.obj = allItems;
        uiHandler.sendMessage(completeMessage);
    }

    /**
     * Hook run after every detail has been cancelled in showDeleteAllDialog.
     */
    protected void onDeleteConfirmed() {
    }

    /**
     * The dialog asks for one reason. On confirm, every detail of the sale is cancelled through
     * orderService by its detail id with that reason, and then onDeleteConfirmed runs.
     */
    protected void showDeleteAllDialog() {
        new DeleteItemDialog(activity) {
            @Override
            public void onCancelClicked() {
                dismiss();
            }

            @Override
            public void onReasonConfirmed(String reason) {
                Iterator iterator = orderManager.getDetails().iterator();
                while (iterator.hasNext()) {
                    DmSaleDetail detail = (DmSaleDetail) iterator.next();
                    orderService.cancelDetail(detail.getDetailId(), reason);
                }
                onDeleteConfirmed();
                dismiss();
            }
        }.show();
    }

    /**
     * Runs only for a table sale that has no details yet. Items missing from GlobalDataManager or
     * outside sale time are skipped. A quantity of 0 or below becomes 1, so 0 turns into 1 and 2.5
     * stays 2.5.
     */
    protected void applyCoupons() {
        if (orderManager.getSale().hasTableId() && !orderManager.getSale().hasSaleDetails()) {
            ArrayList orderItems = tableDao.findById(orderManager.getSale().getTableId()).getOrderSetup().getItems();
            GlobalDataManager netBussiness = App.getInstance().getNetBussiness();
            for (Object o : orderItems) {
                OrderItem orderItem = (OrderItem) o;
                MenuItem2 item = netBussiness.findItem(orderItem.getItemId());
                if (item == null || !item.isWithinSaleTime()) {
                    continue;
                }
                // The quantity is set on the new detail before addDiscount hands it to the order,
                // so the order receives the table setup's quantity.
                DmSaleDetail detail = orderManager.createZeroDetail(item);
                detail.setQuantity(orderItem.getQuantity() > 0.0 ? orderItem.getQuantity() : 1.0);
                orderManager.addDiscount(detail);
            }
        }
    }

    /**
     * Each chosen item becomes a detail with the quantity carried by the item, and onItemsChanged
     * runs after each one. The sale's buffet items are then checked, onItemsChanged runs once
     * more, and the grid is redrawn.
     */
    private void addBuffetItems(ArrayList items) {
        for (Object o : items) {
            MenuItem2 item = (MenuItem2) o;
            DmSaleDetail detail = orderManager.createZeroDetail(item);
            detail.setQuantity(item.getQuantity());
            orderManager.addDiscount(detail);
            onItemsChanged();
        }
        App.getInstance().getNetBussiness().checkBuffetItems(orderManager.getSale());
        onItemsChanged();
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Offers the buffet choice only when buffet mode is on, the sale has a table, it has no
     * details yet, and no buffet key is set. The dialog cannot be cancelled.
     */
    protected void showBuffetChoice() {
        if (App.getInstance().getDataStore().getExtraData().getBuffetMode() == 0)
            return;
        if (!orderManager.getSale().hasTableId()) return;
        if (!orderManager.getSale().isSaleDetailsEmpty()) return;
        if (TextUtils.isEmpty(orderManager.getSale().getExtraDataKey())) {
            DebugLog.logDebug(tag, "show choice");
            DialogFragment fragment = ChoiceBuffetDialog.newInstance(orderManager.getSale(), new ChoiceBuffetDialog.SelectionListener() {
                @Override
                public void onItemsSelected(ArrayList items) {
                    addBuffetItems(items);
                    scheduleCheck();
                }
            });
            fragment.show(activity.getSupportFragmentManager(), tag);
            fragment.setCancelable(false);
        }
    }

    /**
     * A receiver that is already registered is removed first, so repeated calls leave only one
     * receiver listening for BROAD_LOCKTABLE.
     */
    protected void registerBroadcast() {
        if (orderBroadcast != null) {
            unregisterBroadcast();
        }
        orderBroadcast = new OrderBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROAD_LOCKTABLE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(orderBroadcast, filter);
    }

    /**
     * The lock-table broadcast is handled only when the host activity is OrderActivity. Other
     * actions are only logged.
     */
    protected void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();
        DebugLog.logDebug(tag, "Acction ==> " + action);
        if ("BROAD_LOCKTABLE".equals(action) && activity instanceof OrderActivity) {
            onTableLocked(intent.getStringExtra("KEY_DATA"));
        }
    }

    public class OrderBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    }

    /**
     * Any exception from unregistering is printed and swallowed. This lets onDestroy run it even
     * after onTableLocked has already unregistered.
     */
    private void unregisterBroadcast() {
        DebugLog.logWarning(tag, "UNRegister broad cast");
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(orderBroadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The broadcast carries a UserLocal as JSON. The kick dialog appears only when that user's
     * tran id equals the current sale's and its revision differs from the local one. For example,
     * a local revision of 5 with a broadcast revision of 6 shows the dialog and stops listening,
     * while a broadcast revision of 5 is ignored.
     */
    private void onTableLocked(String s) {
        UserLocal current = parseTable(s);
        DebugLog.logDebug(tag, "Broadk lock table =  " + s);
        if (current != null) {
            String message = App.getInstance().getResourceText(R.string.device_kick_user_sesion)
                    .replace("#name", current.getEmployeeName())
                    .replace("#device", current.getDeviceName());
            // getTranId of the current sale is used as the receiver of equals, so the check
            // depends on the sale having a tran id.
            if (!TextUtils.isEmpty(current.getTranId())
                    && orderManager.getSale().getTranId().equals(current.getTranId())
                    && current.getRevision() != orderManager.getSale().getRevLocal()) {
                showErrorDialog(message);
                unregisterBroadcast();
            }
        }
    }

    /**
     * Any JSON failure returns null, which onTableLocked ignores.
     */
    private UserLocal parseTable(String s) {
        try {
            return App.getInstance().getGson().fromJson(s, UserLocal.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases the order lock through the POS API when configured, or through the local server
     * otherwise. Both paths leave the screen on success.
     */
    protected void unlockOrder() {
        if (Utilities.isConfigured()) {
            syncToCloud();
        } else {
            sendToLocalPos();
        }
    }

    /**
     * Sends RELEASE_LOCK over LocalApiManager with a 30000 ms timeout. On error the toast shows
     * the attempt as "n/3" before retryCount is incremented, and the lost-connection dialog may
     * open.
     */
    protected void sendToLocalPos() {
        if (requesting) return;
        LocalApiManager serverApiManager = App.getInstance().getLocalServerApi();
        DmMessageLocalService message = new DmMessageLocalService();
        message.setCommand(DmMessageLocalService.RELEASE_LOCK);
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        showProgress(activity);
        requesting = true;
        serverApiManager.sendWithTimeout(message, new LocalApiManager.ResponseCallback() {
            @Override
            public void onError(ApiException error) {
                requesting = false;
                // If the activity is already destroyed, the method returns after clearing the
                // flag, with no toast and no dialog.
                if (activity.isDestroyed()) return;
                String ktruError = activity.getString(R.string.lost_connect_local_pos_timeout).replace("#count", retryCount + "/3") + " " + error.getErrorMessage();
                ToastUtils.showTextToast(App.getInstance(), ktruError);
                dismissProgress();
                retryCount++;
                showConnectionLostDialog();
            }

            @Override
            public void onSuccess(DmMessageLocalService response) {
                activity.onBackPressFinishHidenKey(null);
            }
        }, 30000L);
    }

    /**
     * Asks the POS API to unlock this device's orders, using the company, brand and store uids
     * plus the device code. It does not check or set requesting.
     */
    protected void syncToCloud() {
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest request = new ApiRequest();
        DeviceInfo dv = App.getInstance().getDevice();
        String companyUid = dv.getCompanyUid();
        String brandUid = dv.getBrandUid();
        String storeUid = dv.getStoreUid();
        String deviceCode = Utilities.getDeviceCode();
        showProgress(activity);
        request.enqueue(api.unlockOrders(companyUid, brandUid, storeUid, deviceCode),
                response -> onCloudUnlocked(response),
                error -> onCloudUpdateError(error));
    }

    private void onCloudUnlocked(RestDmItemWithFlagResponse response) {
        activity.onBackPressFinishHidenKey(null);
        dismissProgress();
    }

    private void onCloudUpdateError(ApiException error) {
        dismissProgress();
        ToastUtils.showMessageToast(error.getErrorMessage());
        retryCount++;
        showCloudUpdateErrorDialog();
    }

    /**
     * Asks for the sale's prepayment status by tran id and revision (sent as a string), from the
     * POS API with the store ids when configured, or from the local server otherwise. The result
     * decides whether payment can start.
     */
    protected void checkShiftStatus() {
        DeviceInfo dv = App.getInstance().getDevice();
        String companyUid = dv.getCompanyUid();
        String brandUid = dv.getBrandUid();
        String storeUid = dv.getStoreUid();
        Call<RestPaymentCheckWraptSaleResponse> api;
        if (Utilities.isConfigured()) {
            api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class).getPrePaymentStatus(orderManager.getSale().getTranId(), String.valueOf(orderManager.getSale().getRevLocal()), companyUid, brandUid, storeUid);
        } else {
            api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class).getPrePayment(orderManager.getSale().getTranId(), String.valueOf(orderManager.getSale().getRevLocal()));
        }
        ApiRequest request = new ApiRequest();
        showProgress(activity);
        request.enqueue(api, response -> onShiftChecked(response), error -> onOpenShiftError(error));
    }

    /**
     * When data comes back, only actionMode 1 moves on to payment. When there is no data, the
     * shift is treated as not open and the matching toast is shown.
     */
    private void onShiftChecked(RestPaymentCheckWraptSaleResponse response) {
        dismissProgress();
        if (response.getData() != null) {
            if (actionMode == 1) {
                Payment findpayment = response.getData();
                startPayment(findpayment.getSale(), findpayment.getPaymentAmount(), orderManager.getSale().getRevLocal());
            }
        } else {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_pos_not_open_shift));
        }
    }

    /**
     * The returned sale takes the current revision before orderManager is replaced; after that
     * line the old revision is no longer reachable. The confirm dialog gets the amount and
     * revision r, and its success callback shows the payment toast and leaves the screen.
     */
    private void startPayment(SaleOrder saleOrder, double findPayment, long r) {
        saleOrder.setRevLocal(orderManager.getSale().getRevLocal());
        orderManager = new SaleBussiness(saleOrder);
        orderService = new SaleDetailTracker(saleOrder);
        onOrderBound();
        SaleConfirmDialog.newInstance(saleOrder, findPayment, r, () -> showPaymentSuccess())
                .show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * When configured the connection-error UI is shown; otherwise only the server's message
     * appears.
     */
    private void onOpenShiftError(ApiException error) {
        error.printStackTrace();
        if (Utilities.isConfigured()) {
            Utilities.showConnectionError(activity);
        } else {
            ToastUtils.showMessageToast(error.getErrorMessage());
        }
        dismissProgress();
    }

    /**
     * Asks the local server to open the order with the sale's table, area and tran ids. A second
     * call is dropped while savingOrder is true.
     */
    protected void checkoutBuffet(SaleOrder sale) {
        if (savingOrder) return;
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest request = new ApiRequest();
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setTableId(sale.getTableId());
        orderInfo.setAreaId(sale.getAreaId());
        orderInfo.setTranId(sale.getTranId());
        orderInfo.setSource(OrderInfo.SOURCE);
        savingOrder = true;
        request.enqueue(api.openOrder(orderInfo), response -> onCheckoutBuffetResult(sale, response), error -> onCheckoutBuffetError(error));
    }

    /**
     * On success the returned sale and order are bound. On failure the user who holds the order,
     * taken from the response's order, is offered in a confirm dialog that can take it over.
     */
    private void onCheckoutBuffetResult(SaleOrder sale, RestDmItemWithFlagResponse response) {
        savingOrder = false;
        dismissProgress();
        SaleResult result = response.getData();
        if (result.isSuccess()) {
            bindOrder(result.getSale(), result.getOrder());
        } else {
            showTableConfirm(response.getData().getOrder().getUserLocal(), sale.getTranId());
        }
    }

    private void onCheckoutBuffetError(ApiException error) {
        dismissProgress();
        savingOrder = false;
        Utilities.showConnectionError(activity);
        ToastUtils.showMessageToast(error.getErrorMessage());
    }

    /**
     * The returned sale replaces this screen: the activity finishes and OrderActivity starts with
     * it. A null payload only dismisses the progress.
     */
    private void onOrderOpened(RestDmWraptDmSaleResponse response) {
        dismissProgress();
        SaleRequest wrapt = response.getData();
        if (wrapt != null) {
            SaleOrder sale = wrapt.getSale();
            activity.finish();
            OrderActivity.start(activity, sale);
        }
    }

    /**
     * Saves the sale through the POS API as UPDATE_SALE_IN_TABLE. computeItemNotDone runs before
     * the change list is built from orderService and before the sale is stamped and attached. The
     * printer list is loaded from PrinterDao and sent along.
     */
    protected void saveOrder() {
        if (requesting) return;

        this.orderManager.getSale().computeItemNotDone();
        SaleRequest message = new SaleRequest();
        PrinterDao printerDao = PrinterDao.getInstance(App.getInstance());
        message.setSaleChange(orderService.buildChangeList(orderManager.getSale()));
        message.setPrinterList(printerDao.loadPrinters());
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        message.setCommand(DmMessageLocalService.UPDATE_SALE_IN_TABLE);
        SaleService.stampSale(orderManager.getSale());
        message.setSessionOrder(IdGenerator.uniqueKey());
        message.setSale(orderManager.getSale());
        showProgressCancelable(activity, false);
        requesting = true;
        saveAttempts = 0;
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        new ApiRequest().enqueue(api.createSalesOrder(message), response -> onCheckoutResult(response), error -> onSyncError(error));
    }

    /**
     * For example, with retryCount 2 the toast shows "2/3" and the count becomes 3, which is still
     * too low for the dialog.
     */
    private void onSyncError(ApiException error) {
        requesting = false;
        String s = activity.getString(R.string.error_network).replace("#count", retryCount + "/3") + " " + error.getErrorMessage();
        ToastUtils.showTextToast(App.getInstance(), s);
        dismissProgress();
        retryCount++;
        showCloudUpdateErrorDialog();
    }

    /**
     * After a save, actionMode 1, 2 or 3 opens the voucher waiting dialog for the current sale.
     * Any other mode leaves the screen.
     */
    private void onCheckoutResult(RestDmWraptDmSaleResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            SaleOrder sale = orderManager.getSale();
            if (actionMode == 1 || actionMode == 2 || actionMode == 3) {
                showSelectDialog(sale);
            } else {
                activity.onBackPressFinishHidenKey(null);
            }
        }
    }

    /**
     * Opens only once retryCount has passed 3. OK starts tracking the sale in orderService and
     * finishes the activity. Cancel resets the count, so the next dialog needs four more failures.
     */
    private void showConnectionLostDialog() {
        if (retryCount > 3) {
            TextAlertDialog dialog = new TextAlertDialog(activity) {
                @Override
                public String getHeaderText() {
                    return null;
                }

                @Override
                public String getMessage() {
                    return App.getInstance().getResourceText(R.string.local_server_lost_connect);
                }

                @Override
                public void onCancel() {
                    retryCount = 0;
                    dismiss();
                }

                @Override
                public void onOk() {
                    orderService.startTracking(orderManager.getSale());
                    activity.finish();
                    dismiss();
                }
            };
            dialog.setSingleButtonMode();
            dialog.show();
        }
    }

    /**
     * Same rules as showConnectionLostDialog with the cloud error text. It also returns when there
     * is no activity or it is finishing.
     */
    private void showCloudUpdateErrorDialog() {
        if (activity == null || activity.isFinishing()) return;
        if (retryCount > 3) {
            TextAlertDialog dialog = new TextAlertDialog(activity) {
                @Override
                public String getHeaderText() {
                    return null;
                }

                @Override
                public String getMessage() {
                    return App.getInstance().getResourceText(R.string.error_update_cloud_net);
                }

                @Override
                public void onCancel() {
                    retryCount = 0;
                    dismiss();
                }

                @Override
                public void onOk() {
                    orderService.startTracking(orderManager.getSale());
                    activity.finish();
                    dismiss();
                }
            };
            dialog.setSingleButtonMode();
            dialog.show();
        }
    }

    /**
     * Sends MERGE_ORDER_SALE to the local server, with the current sale as the sale and the picked
     * one as saleLogic. Unlike sendOrderRemote it sets no session key. Success reopens the screen
     * with the merged sale.
     */
    protected void sendOrderLocal(SaleOrder mergeSale) {
        if (requesting) return;
        SaleRequest message = new SaleRequest();
        message.setCommand(DmMessageLocalService.MERGE_ORDER_SALE);
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        message.setSaleLogic(mergeSale);
        message.setSale(orderManager.getSale());
        showProgressCancelable(activity, false);
        requesting = true;
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        new ApiRequest().enqueue(api.mergeSales(message), response -> onMergeSuccess(response), error -> onMergeError(error));
    }

    /**
     * Same merge message sent to the POS API with a session key. Success opens the waiting dialog
     * for the current sale.
     */
    protected void sendOrderRemote(SaleOrder mergeSale) {
        if (requesting) return;
        SaleRequest message = new SaleRequest();
        message.setCommand(DmMessageLocalService.MERGE_ORDER_SALE);
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        message.setSale(orderManager.getSale());
        message.setSaleLogic(mergeSale);
        message.setSessionOrder(IdGenerator.uniqueKey());
        showProgressCancelable(activity, false);
        requesting = true;
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        new ApiRequest().enqueue(api.createSalesOrder(message), response -> onRemoteMergeResult(response), error -> onRemoteMergeError(error));
    }

    /**
     * When no data comes back, the server's error message is shown with a fixed suffix appended.
     */
    private void onRemoteMergeResult(RestDmWraptDmSaleResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            showOrderDialog(response);
        } else {
            ToastUtils.showTextToast(App.getInstance(), response.getError().getErrorMessage() + " M_M");
        }
    }

    private void onRemoteMergeError(ApiException error) {
        requesting = false;
        dismissProgress();
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
    }

    /**
     * Builds the same update payload as saveOrder (change list, printers, revision, stamped sale)
     * without a session key and sends it to the local server's createSales.
     */
    protected void saveOrderLocal() {
        if (requesting) return;
        SaleRequest message = new SaleRequest();
        message.setCommand(DmMessageLocalService.UPDATE_SALE_IN_TABLE);
        ArrayList printers = PrinterDao.getInstance(App.getInstance()).loadPrinters();
        orderManager.getSale().computeItemNotDone();
        message.setSaleChange(orderService.buildChangeList(orderManager.getSale()));
        message.setPrinterList(printers);
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        SaleService.stampSale(orderManager.getSale());
        message.setSale(orderManager.getSale());
        PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest apiRequest = new ApiRequest();
        showProgress(activity);
        requesting = true;
        apiRequest.enqueue(api.createSales(message), response -> onBuffetChecked(response), error -> onBuffetError(error));
    }

    /**
     * Runs after the merge-table dialog closes. It copies the sale's merge table id into the extra
     * data's merge-table message.
     */
    private void updateOrderInfo() {
        orderManager.getSale().getExtraData().setMessageMergeTable(orderManager.getSale().getMergeTableId());
    }

    /**
     * After a local save, actionMode 1, 2 or 3 goes on to checkoutBuffet, which reopens the order.
     * Any other mode saves the sale through SaleService and leaves the screen.
     */
    private void onBuffetChecked(RestStringResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            SaleOrder sale = orderManager.getSale();
            if (actionMode == 1 || actionMode == 2 || actionMode == 3) {
                checkoutBuffet(sale);
            } else {
                new SaleService(activity).saveSale(sale);
                activity.onBackPressFinishHidenKey(null);
            }
        }
    }

    private void onBuffetError(ApiException e) {
        requesting = false;
        // revision conflict reported by the local server
        if (e.getStatusCode() == 519) {
            dismissProgress();
            // An empty message makes showErrorDialog use its revision-failure text. This path does
            // not count toward retryCount.
            showErrorDialog("");
        } else {
            ToastUtils.showTextToast(App.getInstance(), e.getErrorMessage());
            Utilities.showConnectionError(activity);
            dismissProgress();
            retryCount++;
            showConnectionLostDialog();
        }
    }

    /**
     * Needs the temporary payment permission. It sends the sale with the bill language as the
     * param and a single printer, the food-check printer from DeviceConfig, to the local server.
     * The returned sale reopens the screen through onOrderOpened.
     */
    protected void payTemporary(SaleOrder sale, String billLanguage) {
        if (App.getInstance().getConfigManager().isPermitted("POS_PAYMENT.TEMPORARY")) {
            DeviceConfig configOffline = DeviceConfig.getInstance();
            PdaOrderApi api = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
            ApiRequest request = new ApiRequest();
            SaleRequest wrapt = new SaleRequest();
            wrapt.setSale(sale);
            wrapt.setParam(billLanguage);
            PrinterDevice device = new PrinterDevice();
            device.setPrinterDeviceId(configOffline.getPrinterCheckFood());
            wrapt.getPrinterList().add(device);
            showProgress(activity);
            request.enqueue(api.printFoodCheck(wrapt), response -> onOrderOpened(response), error -> onPaymentError(error));
        } else {
            ToastUtils.showToast(R.string.mess_permission);
        }
    }

    /**
     * The permission check comes before the requesting check, so a user without the permission
     * gets the toast even during a request. Sends PRINT_FOOD_CHECK to the POS API.
     */
    protected void printFoodCheck(String action) {
        if (!App.getInstance().getConfigManager().isPermitted("POS_PAYMENT.TEMPORARY")) {
            ToastUtils.showToast(R.string.mess_permission);
            return;
        }
        if (requesting) return;
        DeviceConfig configOffline = DeviceConfig.getInstance();
        SaleRequest message = new SaleRequest();
        message.setCommand("PRINT_FOOD_CHECK");
        message.getUserClient().setRevision(orderManager.getSale().getRevLocal());
        message.setSale(orderManager.getSale());
        message.setSessionOrder(IdGenerator.uniqueKey());
        // For example, action "print" and printer "P1" give the param "action=print&printer=P1".
        message.setParam("action=" + action + "&printer=" + configOffline.getPrinterCheckFood());
        showProgressCancelable(activity, false);
        requesting = true;
        PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        new ApiRequest().enqueue(api.createSalesOrder(message), response -> onFoodCheckPrinted(response), error -> onFoodCheckError(error));
    }

    private void onFoodCheckPrinted(RestDmWraptDmSaleResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            showOrderDialog(response);
        }
    }

    private void onFoodCheckError(ApiException error) {
        requesting = false;
        dismissProgress();
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
    }

    private void onPaymentError(ApiException error) {
        dismissProgress();
        Utilities.showConnectionError(activity);
        ToastUtils.showMessageToast(error.getErrorMessage());
    }

    private void showPaymentSuccess() {
        ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.payment_success));
        activity.onBackPressFinishHidenKey(null);
    }

    /**
     * The response is not read. The waiting dialog is always opened for the current sale and made
     * non-cancelable right after it is shown.
     */
    protected void showOrderDialog(RestDmWraptDmSaleResponse response) {
        DialogFragment fragment = WaitingCallPosFragment.newInstance(orderManager.getSale());
        fragment.show(activity.getSupportFragmentManager(), tag);
        fragment.setCancelable(false);
    }

    /**
     * The voucher waiting dialog cannot be cancelled. Its result is handed to bindOrderResult,
     * which rebinds the sale.
     */
    protected void showSelectDialog(SaleOrder mMainSale) {
        DialogFragment fragment = WaitingCallPosVoucherFragment.newInstance(mMainSale, new WaitingCallPosVoucherFragment.CallResultListener() {
            @Override
            public void onResult(SaleOrder sale, SaleResult result) {
                bindOrderResult(sale, result);
            }
        });
        fragment.show(activity.getSupportFragmentManager(), tag);
        fragment.setCancelable(false);
    }

    /**
     * Same steps as bindOrder, but the revision comes from result.getOrder(), or is 0 when there
     * is no result.
     */
    protected void bindOrderResult(SaleOrder order, SaleResult result) {
        order.setRevLocal(result != null ? result.getOrder().getRevision() : 0L);
        orderManager = new SaleBussiness(order);
        orderService = new SaleDetailTracker(order);
        onOrderBound();
        checkShiftStatus();
        DeviceConfig config = App.getInstance().getDevice().getExtraData();
        if (actionMode == 2 && config.isEnableUiPhone()) {
            onAfterBind();
        }
    }

    /**
     * With data, the screen closes. A null payload only dismisses the progress.
     */
    private void onSaveResult(RestDmWraptDmSaleResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            activity.onBackPressFinishHidenKey(null);
        }
    }

    private void onSaveError(ApiException error) {
        requesting = false;
        dismissProgress();
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
    }

    /**
     * Only the table callback matters in switch mode. When configured the server switches the
     * table; otherwise moveToTable changes the sale locally.
     */
    protected void showSwitchTableDialog() {
        SwitchTableAndMergeOrderPosClientFragment.newInstance(orderManager.getSale(), "TYPE_SWITCH_TABLE", new SwitchTableAndMergeOrderPosClientFragment.SelectionListener() {
            @Override
            public void onTableSelected(DiningTable mTable) {
                if (Utilities.isConfigured()) {
                    switchTable(mTable);
                } else {
                    moveToTable(mTable);
                }
            }

            @Override
            public void onOrderSelected(SaleOrder sale) {

            }
        }).show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Splitting is refused while a voucher is applied, or when the sale has no details. Otherwise
     * the split dialog gets the current details, and its two lists go to items.
     */
    protected void showSplitDialog() {
        if (orderManager.isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }
        if (!orderManager.getDetails().isEmpty()) {
            SplitOrderFragment.newInstance(orderManager.getDetails(), (allItems, selectedDetails) -> items(allItems, selectedDetails))
                    .show(activity.getSupportFragmentManager(), tag);
        } else {
            ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.mess_tach_don));
        }
    }

    /**
     * The merge-table dialog works on the current sale. When it closes, updateOrderInfo records
     * the merge table id in the extra data.
     */
    protected void showMergeTableDialog() {
        MergeTablePosClientFragment.newInstance(orderManager.getSale(), () -> updateOrderInfo())
                .show(activity.getSupportFragmentManager(), tag);
    }

    private void onMergeSuccess(RestDmWraptDmSaleResponse response) {
        requesting = false;
        dismissProgress();
        if (response.getData() != null) {
            finishMergeOrder(response.getData());
        }
    }

    /**
     * A merge failure shows the connection-error UI and the server message, but does not change
     * retryCount.
     */
    private void onMergeError(ApiException e) {
        requesting = false;
        dismissProgress();
        Utilities.showConnectionError(activity);
        ToastUtils.showTextToast(App.getInstance(), e.getErrorMessage());
    }

    /**
     * Moves the sale to another table without contacting a server. It sets the area, table and
     * source ids from the target and rewrites the merge list. It then appends "<move_from> old
     * name <to> new name" to the modify-table message. getTableName is read once before the ids
     * change and again after onTableMoved. The screen then closes with onBackPressed.
     */
    protected void moveToTable(DiningTable mTable) {
        SaleInfo info = orderManager.getSale().getExtraData();
        String from = activity.getString(R.string.move_from);
        String moveTable = from + " " + orderManager.getSale().getTableName() + " " + activity.getString(R.string.to);
        String oldTableId = orderManager.getSale().getTableId();
        orderManager.getSale().setAreaId(mTable.getAreaId());
        orderManager.getSale().setTableId(mTable.getTableId());
        orderManager.getSale().setSourceDeli(mTable.getSourceId());
        if (!TextUtils.isEmpty(orderManager.getSale().getMergeTableId())) {
            // Only the exact comma-separated old id is swapped. For example "T1,T10" moving T1 to
            // T9 becomes "T9,T10".
            String newMergeTableId = ("," + orderManager.getSale().getMergeTableId() + ",").replace("," + oldTableId + ",", "," + mTable.getTableId() + ",");
            // Removes the guard commas added above, giving back a plain comma-separated list.
            orderManager.getSale().setMergeTableId(newMergeTableId.substring(1, newMergeTableId.length() - 1));
        }
        onTableMoved();
        moveTable += (" " + orderManager.getSale().getTableName());
        if (info != null)
            info.setMessageModifyTable(info.getMessageModifyTable() + moveTable);
        activity.onBackPressed();
    }

    /**
     * Does nothing unless buffet mode is on and the sale has a table. A sale with no details is
     * checked at once. Otherwise the check is pushed to 2000 ms after the last call: three calls
     * within 2 s produce one check, 2 s after the third.
     */
    protected void runBuffetCheck() {
        if (App.getInstance().getDataStore().getExtraData().getBuffetMode() == 0)
            return;
        if (!orderManager.getSale().hasTableId()) return;
        if (orderManager.getSale().isSaleDetailsEmpty()) {
            autoCheckRunnable.run();
        } else {
            DebugLog.logDebug(tag, "Run check buffet " + orderManager.getSale().getExtraDataKey());
            handler.removeCallbacks(autoCheckRunnable);
            handler.postDelayed(autoCheckRunnable, 2000L);
        }
    }

    /**
     * The grid is redrawn when the sale had no buffet key before the check, or when the check
     * changed the key. An unchanged, non-empty key returns without a redraw.
     */
    private void refreshBuffetOrder() {
        String oldBuffetId = orderManager.getSale().getExtraDataKey();
        App.getInstance().getNetBussiness().checkBuffetItems(orderManager.getSale());
        if (TextUtils.isEmpty(oldBuffetId)) {
            DebugLog.logWarning(tag, "Chạy vào buffe 1");
        } else {
            if (!oldBuffetId.equals(orderManager.getSale().getExtraDataKey()))
                DebugLog.logWarning(tag, "Chạy vào buffe 2");
            else
                return;
        }
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Skipped when the activity is destroyed or finishing. The dialog cannot be cancelled or
     * dismissed by touching outside. OK starts tracking the sale, saves it through SaleService,
     * and finishes the activity only when it is an OrderActivity.
     */
    protected void showErrorDialog(String s) {
        if (activity.isDestroyed() || activity.isFinishing()) return;
        TextAlertDialog alertDialog = new TextAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public String getMessage() {
                // An empty or null message falls back to the revision-failure resource text.
                if (TextUtils.isEmpty(s)) {
                    return App.getInstance().getResourceText(R.string.mess_revision_fail);
                }
                return s;
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                orderService.startTracking(orderManager.getSale());
                new SaleService(activity).saveSale(orderManager.getSale());
                if (activity instanceof OrderActivity) {
                    activity.finish();
                }
                dismiss();
            }
        };
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.setSingleButtonMode();
        alertDialog.show();
    }
}
