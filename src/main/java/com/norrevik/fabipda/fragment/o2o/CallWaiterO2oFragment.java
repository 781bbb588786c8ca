/*
 * Shows the pending call-waiter requests of one table and lets staff confirm one, confirm all, or
 * cancel one. onActivityCreated wires the buttons, builds the adapter over the shared orderItems
 * list, then fetches the table's requests. A successful fetch refills that list and sends a
 * PROCESS_O2O_ORDER message to the local server. Confirming submits requests through the POS API
 * and, on success, sends the same message and leaves the screen. Cancelling opens a dialog that is
 * handed fetchCurrentOrder as its callback, and the table itself comes only from the OrderRequest
 * passed to newInstance.
 */
package com.norrevik.fabipda.fragment.o2o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.fragment.dialog.CancelRequestDialog;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.DeviceOrderApi;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.ToastUtils;

import app.adapter3.DeviceListAdapter;
import app.device.DeviceInfo;
import app.order.model.OrderRequest;
import app.order.ui.CallWaiterHolder;
import app.response.DmRevisionObjectsResponse;

import java.util.ArrayList;

public class CallWaiterO2oFragment extends BaseFragment {
    private TextView headerText;
    private ImageView backButton;
    private RecyclerView recyclerView;
    private DeviceListAdapter adapter;
    /**
     * The table whose requests are shown; only its table name is read, for the fetch, the header
     * and the local message.
     */
    private OrderRequest orderItem;
    /**
     * Backing list shared with the adapter: updateItems refills it in place and confirmAll sends
     * it as is, so replacing the reference would detach the adapter from the data.
     */
    private ArrayList<OrderRequest> orderItems = new ArrayList<>();
    private TextView serveAllButton;

    /**
     * Fetch success refills the list, then notifies the local server about this table; this
     * happens on every successful load, including reloads triggered from the cancel dialog.
     */
    private void onOrderLoaded(OrderRequest orderModel, DmRevisionObjectsResponse response) {
        updateItems(response.getData());
        sendProcessOrderMessage(orderModel);
    }

    /**
     * Passing null leaves the current rows untouched and only dismisses the progress indicator.
     */
    private void onOrderLoadError(ApiException e) {
        updateItems(null);
        e.printStackTrace();
        ToastUtils.showTextToast(activity, e.getErrorMessage());
    }

    /**
     * Fire-and-forget notice to the local server whose callbacks ignore the outcome. A null model
     * leaves the message data unset, which is how confirmAll reports a change not tied to one
     * table.
     */
    private void sendProcessOrderMessage(OrderRequest orderModel) {
        LocalApiManager localApiManager = App.getInstance().getLocalServerApi();
        DmMessageLocalService message = new DmMessageLocalService();

        message.setCommand("PROCESS_O2O_ORDER");
        if (orderModel != null) {
            message.setData(orderModel.getTableName());
        }
        localApiManager.send(message, new LocalApiManager.ResponseCallback() {
            @Override
            public void onError(ApiException e) {

            }

            @Override
            public void onSuccess(DmMessageLocalService message) {

            }
        });
    }

    private void showConfirmDialog(OrderRequest orderItem) {
        // The dialog receives fetchCurrentOrder so this table's list can be reloaded through it.
        CancelRequestDialog dialog = CancelRequestDialog.newInstance(orderItem, this::fetchCurrentOrder);
        dialog.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Wraps the single request in a one-element list so it goes through the same batch endpoint as
     * confirmAll; the row listener has already set its state to confirmed.
     */
    private void confirmItem(OrderRequest orderItem) {
        ArrayList<OrderRequest> items = new ArrayList<>();
        items.add(orderItem);

        DmRevisionObjectsResponse request = new DmRevisionObjectsResponse();
        request.setData(items);

        showProgress(activity);
        new ApiRequest().execute(App.getInstance().getPosApi().submitDeviceRequests(request), (result) -> {
            onSubmitSuccess(orderItem, (DmRevisionObjectsResponse) result);
        }, (apiError) -> {
            onSubmitError(apiError);
        });
    }

    /**
     * Every row is marked confirmed in place before sending, so the rows keep that state even if
     * the submission fails; an empty list is still submitted.
     */
    private void confirmAll() {
        for (OrderRequest item : orderItems) {
            item.setState("confirmed");
        }
        DmRevisionObjectsResponse request = new DmRevisionObjectsResponse();
        request.setData(orderItems);

        showProgress(activity);
        new ApiRequest().execute(App.getInstance().getPosApi().submitDeviceRequests(request), (result) -> {
            onConfirmAllSuccess((DmRevisionObjectsResponse) result);
        }, (apiError) -> {
            onConfirmAllError(apiError);
        });
    }

    /**
     * Queries by the device's store id, brand id and the table name; orderModel must not be null
     * because its table name is read before the request is sent.
     */
    private void fetchOrder(OrderRequest orderModel) {
        showProgress(activity);
        ApiRequest request = new ApiRequest();
        DeviceOrderApi api = App.getInstance().getPosApi();
        DeviceInfo deviceInfo = App.getInstance().getDevice();

        request.execute(api.getDeviceCallWaiter(deviceInfo.getStoreId(),
                deviceInfo.getBrandId(), orderModel.getTableName()), (result) -> {
                    onOrderLoaded(orderModel, (DmRevisionObjectsResponse) result);
                }, (apiError) -> {
                    onOrderLoadError(apiError);
                });
    }

    /**
     * Each row raises cancel or process; process changes the row's state before submitting it.
     */
    private void setupAdapter() {
        adapter = new DeviceListAdapter(activity, orderItems, new CallWaiterHolder.CallWaiterListener() {
            @Override
            public void onCancel(OrderRequest order) {
                showConfirmDialog(order);
            }

            @Override
            public void onProcess(OrderRequest order) {
                order.setState("confirmed");
                confirmItem(order);
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupListeners() {
        backButton.setOnClickListener(this::onBackClicked);
        serveAllButton.setOnClickListener(this::onServeAllClicked);
    }

    /**
     * Callback target for the cancel dialog; it relies on orderItem still being set.
     */
    private void fetchCurrentOrder() {
        fetchOrder(orderItem);
    }

    /**
     * Success ends the screen, so the list is not refreshed here.
     */
    private void onSubmitSuccess(OrderRequest orderItem, DmRevisionObjectsResponse response) {
        dismissProgress();

        sendProcessOrderMessage(orderItem);
        leaveScreen();
    }

    private void onSubmitError(ApiException e) {
        dismissProgress();
        e.printStackTrace();
        ToastUtils.showTextToast(activity, e.getErrorMessage());
    }

    private void onConfirmAllSuccess(DmRevisionObjectsResponse response) {
        dismissProgress();

        sendProcessOrderMessage(null);
        leaveScreen();
    }

    private void onConfirmAllError(ApiException e) {
        dismissProgress();
        e.printStackTrace();
        ToastUtils.showTextToast(activity, e.getErrorMessage());
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void onServeAllClicked(View view) {
        confirmAll();
    }

    /**
     * Example: with a request_o2o text of "Request" and table "A5", the header reads "Request A5".
     */
    private void bindData() {
        if (orderItem == null) {
            return;
        }
        headerText.setText(App.getInstance().getResourceText(R.string.request_o2o) + " " + orderItem.getTableName());
        fetchOrder(orderItem);
    }

    /**
     * Always dismisses the progress shown by fetchOrder; null is the error signal and keeps the
     * old rows. adapter must already exist, which onActivityCreated ensures by building it before
     * bindData.
     */
    private void updateItems(ArrayList<OrderRequest> objects) {
        dismissProgress();
        if (objects != null) {
            orderItems.clear();
            orderItems.addAll(objects);
            adapter.notifyDataSetChanged();
        }
    }

    public static CallWaiterO2oFragment newInstance(OrderRequest item) {
        CallWaiterO2oFragment fragment = new CallWaiterO2oFragment();
        // orderItem is set only here and is null after recreation. bindData skips loading then;
        // fetchCurrentOrder needs it to be non-null.
        fragment.orderItem = item;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        backButton = rootView.findViewById(R.id.btn_icon1);
        headerText = rootView.findViewById(R.id.header_text);
        recyclerView = rootView.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        serveAllButton = rootView.findViewById(R.id.ser_all);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sent on every destruction of this fragment, whichever path closed it.
        BroadcastSender.sendSecondaryAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_call_wailter_o2o;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupListeners();
        setupAdapter();
        bindData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the field-only orderItem across configuration changes.
        setRetainInstance(true);
    }
}
