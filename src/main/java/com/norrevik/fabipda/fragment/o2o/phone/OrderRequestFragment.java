/*
 * Shows the order requests of one dining table on a phone screen and lets staff approve, edit,
 * cancel or confirm them. newInstance stores the request, onCreate opens the DAOs and the API
 * service, and onActivityCreated binds the widgets, the adapter, the broadcast receiver and the
 * click handlers before loadRequest fetches the table's orders. applyOrders fills detailItems with
 * the raw OrderDocument list and orderItems with one converted SaleDocument per entry, so the two
 * lists share indexes and every removal touches both. Confirming goes through confirmOrders, and
 * leaving the screen syncs detailItems in onDestroy unless needReload was set first.
 */
package com.norrevik.fabipda.fragment.o2o.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.NumberedAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.NotificationHelper;
import com.norrevik.fabipda.bussiness.SaleProgramProcessor;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.TextAlertDialog;
import com.norrevik.fabipda.fragment.dialog.AddItemDialog;
import com.norrevik.fabipda.fragment.dialog.CancelMultiRequestDialog;
import com.norrevik.fabipda.fragment.dialog.CancelSingleRequestDialog;
import com.norrevik.fabipda.fragment.o2o.BaseFragment;
import com.norrevik.fabipda.holder.RequestServicePhoneHolder;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.DeviceOrderApi;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;

import java.util.ArrayList;

import app.device.DeviceInfo;
import app.order.model.OrderDocument;
import app.order.model.OrderRequest;
import app.order.model.SaleDocument;
import app.response.DmRevisionObjectsAltResponse;
import retrofit2.Call;
import broadcast.BroadcastActions;

public class OrderRequestFragment extends BaseFragment {
    private DeviceOrderApi apiService;
    private RecyclerView recyclerView;

    /**
     * selectedItems is reassigned by loadSelection to the list returned by the chosen sale's
     * getItems, so addSelectedItems appends to that same list object.
     */
    protected ArrayList orderList = new ArrayList();
    protected ArrayList orderSourceList = new ArrayList();
    protected ArrayList selectedItems = new ArrayList();
    protected ItemDatabase itemDatabase;
    protected LayoutInflater inflater;
    protected TextView cartPrice;

    private NumberedAdapter adapter;
    private View invalidItemView;
    private OrderRequest requestInfo;
    private View rootView;
    private ImageView iconButton;
    private TextView headerText;
    private TextView controlTable;
    private TextView cancelAllButton;
    /**
     * Keeps the in-flight request so that loadRequest can cancel it before issuing a new one.
     */
    private Call pendingCall;
    private OrderUpdateReceiver receiver;
    private SaleProgramProcessor syncManager;
    private TableDao tableDao;

    /**
     * requestInfo must not be null, because setHeaderTitle and loadRequest both read its table
     * name.
     */
    public static OrderRequestFragment newInstance(OrderRequest orderRequest, String buffetOrderCode) {
        OrderRequestFragment obj = new OrderRequestFragment();
        obj.requestInfo = orderRequest;
        obj.buffetOrderCode = buffetOrderCode;
        return obj;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list_request_o2o;
    }

    // Inflates the layout and binds its widgets.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        cartPrice = (TextView) rootView.findViewById(R.id.cart_price);
        iconButton = (ImageView) rootView.findViewById(R.id.btn_icon1);
        headerText = (TextView) rootView.findViewById(R.id.header_text);
        controlTable = (TextView) rootView.findViewById(R.id.control_table);
        cancelAllButton = (TextView) rootView.findViewById(R.id.cancel_all);
        invalidItemView = (View) rootView.findViewById(R.id.item_not_valid);
        return rootView;
    }

    // Sets up the screen once the view exists and starts loading the request.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle();
        setupAdapter();
        registerUpdateReceiver();
        bindClickListeners();
        loadRequest(requestInfo);
    }

    // Creates the data sources and the API service.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tableDatabase, orderItems, detailItems and needReload are not declared in this class, so
        // they come from BaseFragment.
        tableDatabase = SaleDao.getInstance(activity);
        itemDatabase = ItemDatabase.getInstance(activity);
        syncManager = new SaleProgramProcessor();
        syncManager.loadPromotions();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tableDao = TableDao.getInstance(activity);
        apiService = App.getInstance().getPosApi();
    }

    private class OrderUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }

    /**
     * Marks every order approved and then runs confirmOrders again, which now passes its approval
     * check.
     */
    private void checkAll() {
        for (SaleDocument order : orderItems) {
            if (!order.getStatus())
                order.setStatus(true);
        }
        confirmOrders();
    }

    private void bindClickListeners() {
        iconButton.setOnClickListener(v -> onIconClick(v));
        controlTable.setOnClickListener(v -> onControlTableClick(v));
        cancelAllButton.setOnClickListener(v -> onCancelAllClick(v));
        invalidItemView.setOnClickListener(v -> onInvalidItemClick(v));
    }

    // Unregisters the receiver and, unless a reload is pending, syncs the orders.
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterUpdateReceiver();
        // needReload is set by finishWithRefresh and by removeItemAt when the last order goes.
        // Those paths skip the sync, so only the remaining orders are sent.
        if (!needReload) {
            syncOrders();
        }
    }

    private void syncOrders() {
        // Sends the raw OrderDocument list, which removeItemAt keeps in step with orderItems.
        SynService.sendListMessage(detailItems);
    }

    private void loadSelection(SaleDocument item) {
        selectedItems = item.getItems();
    }

    /**
     * With a single order, approval is not checked. With two or more, any unapproved order opens
     * the processing dialog and stops here. For example, three orders with the second unapproved
     * show the dialog and send nothing.
     */
    private void confirmOrders() {
        if (orderItems.size() > 1) {
            for (SaleDocument sale : orderItems) {
                if (!sale.getStatus()) {
                    showProcessingDialog();
                    return;
                }
            }
        }

        // Only the first order's table name is matched. Exactly one matching table is confirmed
        // directly; zero or several matches open the chooser. The method expects at least one
        // order, and applyOrders closes the screen when none arrive.
        ArrayList<DiningTable> list = tableDao.queryAll();
        ArrayList<DiningTable> tables = new ArrayList<>();
        SaleDocument sale = orderItems.get(0);
        for (DiningTable table : list) {
            if (table.getTableName().equals(sale.getTableName())) {
                tables.add(table);
            }
        }
        if (tables.size() == 1) {
            confirmAndSend(tables.get(0));
        } else {
            showTableChooser(orderItems);
        }
    }

    /**
     * Clears the app's notifications, then asks the server for this table's orders by store, brand
     * and table name. The reply goes to onRequestSuccess or onRequestError.
     */
    private void loadRequest(OrderRequest requestInfo) {
        showProgress(activity);
        if (pendingCall != null)
            pendingCall.cancel();
        NotificationHelper notificationHelper = new NotificationHelper(activity);
        notificationHelper.cancelNotifications();

        ApiRequest apiRequest = new ApiRequest();
        DeviceInfo device = App.getInstance().getDevice();
        // The assignment inside the argument stores the call in pendingCall before execute runs,
        // so a later loadRequest can cancel it.
        apiRequest.execute(pendingCall = apiService.getDeviceOrder(device.getStoreId(),
                device.getBrandId(), requestInfo.getTableName()),
                this::onRequestSuccess, this::onRequestError);
    }

    /**
     * The listener callbacks change orderItems in place and redraw. The selected order drives
     * selectedItems for the add-item flow.
     */
    private void setupAdapter() {
        adapter = new NumberedAdapter(activity, orderItems, new RequestServicePhoneHolder.OrderActionListener() {
            @Override
            public void onApprove(SaleDocument order) {
                order.setStatus(true);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish(SaleDocument order) {
                loadSelection(order);
                adapter.selectedItem = order;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelItem(SaleDocument order, int position) {
                OrderDocument doc = SaleHelper.convertToOrder(order);
                // The adapter position is lowered by one before it is used as the list index;
                // position 1 becomes index 0 in orderItems and detailItems.
                showDeleteItemDialog(doc, position - 1);
            }

            @Override
            public void onItemRemoved(SaleDocument order, int position) {
                // The cancel-request prompt appears only when the selected order's item list is
                // empty.
                if (selectedItems.size() == 0) {
                    OrderDocument doc = SaleHelper.convertToOrder(order);
                    showCancelRequestDialog(doc, position - 1);
                }
            }

            @Override
            public void onAddItem(SaleDocument order) {
                loadSelection(order);
                showPickItemsDialog();
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * A null argument means the request failed. In that case both lists keep their contents, but
     * the buffet check below still runs.
     */
    private void applyOrders(ArrayList<OrderDocument> data) {
        dismissProgress();
        if (data != null) {
            detailItems.clear();
            orderItems.clear();

            detailItems.addAll(data);
            for (OrderDocument doc : data) {
                orderItems.add(SaleHelper.convertToDocument(activity, doc));
            }
            if (orderItems.size() > 0) {
                // A lone order gets the numberOrder flag.
                if (orderItems.size() == 1) {
                    orderItems.get(0).setNumberOrder(true);
                }

                adapter.selectedItem = orderItems.get(0);
                loadSelection(orderItems.get(0));
            } else {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_no_order_o2o));
                activity.onBackPressFinishHidenKey(rootView);
            }
            adapter.notifyDataSetChanged();
        }
        // removedBuffetItems decides whether the invalid-item banner is shown; the banner is
        // hidden when that text is empty.
        removeBuffetItems();
        showBuffetRemoveDialog();
        invalidItemView.setVisibility(TextUtils.isEmpty(removedBuffetItems) ? View.GONE : View.VISIBLE);
    }

    private void registerUpdateReceiver() {
        receiver = new OrderUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ORDER_UPDATE_ACTION);
        // The receiver is registered with LocalBroadcastManager, so only in-app
        // ORDER_UPDATE_ACTION broadcasts reach it. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
    }

    private void setHeaderTitle() {
        headerText.setText(requestInfo.getTableName());
    }

    private void onRequestSuccess(DmRevisionObjectsAltResponse data) {
        applyOrders(data.getData());
    }

    /**
     * The screen is still refreshed through applyOrders(null), which dismisses the progress
     * indicator before the error message is shown.
     */
    private void onRequestError(ApiException data) {
        applyOrders(null);
        data.printStackTrace();
        ToastUtils.showTextToast(activity, data.getErrorMessage());
    }

    /**
     * needReload stays false here, so onDestroy still syncs the current orders.
     */
    private void onIconClick(View view) {
        closeScreen();
        BroadcastSender.sendSecondaryAction();
    }

    private void onControlTableClick(View view) {
        confirmOrders();
    }

    private void onCancelAllClick(View view) {
        showCancelAllDialog();
    }

    /**
     * Used after all requests are cancelled. Setting needReload first stops onDestroy from syncing
     * orders that were just cancelled.
     */
    private void finishWithRefresh() {
        needReload = true;
        closeScreen();
        BroadcastSender.sendSecondaryAction();
    }

    /**
     * Removes the same index from both lists to keep them aligned. When one order or none is left,
     * both lists are cleared and the screen closes with needReload set, as in finishWithRefresh.
     */
    @Override
    protected void removeItemAt(int position) {
        if (orderItems.size() > 1) {
            orderItems.remove(position);
            detailItems.remove(position);
            adapter.notifyDataSetChanged();
        } else {
            orderItems.clear();
            detailItems.clear();
            adapter.notifyDataSetChanged();
            needReload = true;
            closeScreen();
            BroadcastSender.sendSecondaryAction();
        }
    }

    protected void addSelectedItems(ArrayList items) {
        selectedItems.addAll(items);
    }

    // Leaves the screen the same way the tablet screen does.
    private void closeScreen() {
        leaveScreen();
    }

    private void deleteItem(int position) {
        removeItemAt(position);
    }

    private void onInvalidItemClick(View view) {
        showBuffetRemoveDialog();
    }

    /**
     * The redraw is needed because the new items were appended to the selected order's list, which
     * the adapter shows.
     */
    private void onItemsSelected(ArrayList items) {
        addSelectedItems(items);
        adapter.notifyDataSetChanged();
    }

    private void showCancelAllDialog() {
        // The dialog gets the whole detailItems list; on success the screen is left with a reload
        // flagged.
        CancelMultiRequestDialog.newInstance(detailItems, () -> finishWithRefresh()).show(activity.getSupportFragmentManager(), tag);
    }

    private void showDeleteItemDialog(OrderDocument order, int position) {
        // The index was already lowered by the adapter callback, so deleteItem receives the list
        // index directly.
        CancelSingleRequestDialog.newInstance(order, () -> deleteItem(position)).show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Shown when several orders are not all approved. OK approves every order through checkAll and
     * confirms; Cancel only closes the dialog.
     */
    private void showProcessingDialog() {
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
            public void onOk() {
                checkAll();
                dismiss();
            }

            @Override
            public void onCancel() {

                dismiss();
            }
        }.show();
    }

    /**
     * The order and its list index are handed unchanged to cancelItem when OK is pressed.
     */
    private void showCancelRequestDialog(OrderDocument order, int position) {
        TextAlertDialog dlg = new TextAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessage() {
                return activity.getString(R.string.mess_cancel_request);
            }

            @Override
            public void onOk() {
                cancelItem(order, position);
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };
        // Leaves a single button in the alert dialog.
        dlg.setSingleButtonMode();
        dlg.show();
    }

    private void showPickItemsDialog() {
        // Items picked in the dialog are added to the currently selected order through
        // onItemsSelected.
        AddItemDialog.newInstance(items -> onItemsSelected(items)).show(activity.getSupportFragmentManager(), tag);
    }

    private void unregisterUpdateReceiver() {
        try {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        } catch (Exception ex) {

        }
    }
}
