/*
 * Shows a waiting dialog while it repeatedly asks the POS API to lock the given sale's order, then
 * opens that order. A request goes out 5 seconds after the view is created and again 5 seconds
 * after each error or empty response, or at once when a local broadcast names the sale's
 * transaction id. The requesting flag keeps one request in flight at a time. A valid response
 * dismisses the dialog, finishes the host activity and starts OrderActivity; dismissal stops
 * retries and makes any later response be ignored.
 */
package com.norrevik.fabipda.fragment.posclient.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;

import app.pos.model.OrderInfo;
import app.response.RestDmItemWithFlagResponse;

public class WaitingCallPosFragment extends BaseDialog {
    private SaleOrder sale;
    private PosCallReceiver receiver;
    private boolean requesting;
    /**
     * Set in onDismiss, so a response that arrives after the dialog closes neither opens the order
     * nor schedules a retry.
     */
    private boolean dismissed;
    private Handler handler;
    private View cancelButton;

    private void registerReceiver() {
        this.receiver = new PosCallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIALOG_WAITING_POS");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.receiver, intentFilter);
    }
    /**
     * The returned sale takes the order's revision as its local revision before OrderActivity
     * opens it; a response without valid data retries in 5 seconds.
     */
    private void handleCallResult(RestDmItemWithFlagResponse result) {
        this.requesting = false;
        if (this.dismissed) {
            return;
        }
        if (result.hasValidData()) {
            SaleOrder openedSale = result.getData().getSale();
            openedSale.setRevLocal(result.getData().getOrder().getRevision());
            dismiss();
            this.activity.finish();
            OrderActivity.start(this.activity, openedSale);
            DebugLog.logDebug(TAG, "Call sucess, out");
            return;
        }
        scheduleRetry();
    }

    private void handleCallError(ApiException error) {
        this.requesting = false;
        if (this.dismissed) {
            return;
        }
        ToastUtils.showMessageToast(error.getErrorMessage());
        scheduleRetry();
    }

    private void onCancelClick(View v) {
        dismiss();
        this.activity.finish();
    }
    private void retryCall() {
        sendCallRequest();
    }

    /**
     * sale is set only on this instance, not in arguments; onViewCreated dismisses the dialog when
     * it is null.
     */
    public static WaitingCallPosFragment newInstance(SaleOrder sale) {
        WaitingCallPosFragment waitingCallPosFragment = new WaitingCallPosFragment();
        waitingCallPosFragment.sale = sale;
        return waitingCallPosFragment;
    }

    private void scheduleRetry() {
        // Clearing all callbacks first means at most one retry is pending, whether it was queued
        // at start, after a response or after an error.
        this.handler.removeCallbacksAndMessages(null);
        this.handler.postDelayed(this::retryCall, 5000);
    }

    /**
     * Uses the same action the receiver listens for, but carries no KEY_DATA, so the receiver
     * ignores it.
     */
    public static void sendWaitingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("DIALOG_WAITING_POS");
        App.getInstance().dispatchLocalIntent(intent);
    }

    private void unregisterReceiver() {
        // Any exception from unregistering is swallowed so that dismissal always completes.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.receiver);
            DebugLog.logDebug(TAG, "unRegistMainBroadCast");
        } catch (Exception unused) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(getLayoutId(), null);
        this.cancelButton = inflate.findViewById(R.id.cancel);
        return inflate;
    }
    public void sendCallRequest() {
        // Skipped while a request is in flight, because that request's handler schedules the next
        // retry.
        if (!this.requesting) {
            PdaOrderQueryApi api = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
            ApiRequest request = new ApiRequest();
            OrderInfo item = new OrderInfo();
            item.setSource(OrderInfo.SOURCE);
            item.setAreaId(this.sale.getAreaId());
            item.setTableId(this.sale.getTableId());
            item.setTranId(this.sale.getTranId());
            item.setEmployeeId(this.sale.getEmployeeId());
            item.setEmployeeName(this.sale.getEmployeeName());
            this.requesting = true;
            request.execute(api.lockOrdersList(item), r -> handleCallResult((RestDmItemWithFlagResponse) r), t -> handleCallError((ApiException) t));
        }
    }

    protected int getLayoutId() {
        return R.layout.dialog_waiting_call_pos;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Created before the null check because onDismiss uses it.
        this.handler = new Handler();
        if (this.sale == null) {
            dismiss();
            return;
        }
        sendWaitingBroadcast();
        registerReceiver();
        scheduleRetry();
        this.cancelButton.setOnClickListener(view1 -> onCancelClick(view1));
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        this.dismissed = true;
        this.handler.removeCallbacksAndMessages(null);
        unregisterReceiver();
    }

    private class PosCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String dataSerial = intent.getStringExtra("KEY_DATA");
                if (TextUtils.isEmpty(dataSerial)) {
                    return;
                }
                // Only a message whose command equals this sale's transaction id triggers a
                // request; malformed JSON or a null command ends in the ignored catch.
                if (((DmMessageLocalService) App.getInstance().getGson().fromJson(dataSerial, DmMessageLocalService.class)).getCommand().equals(WaitingCallPosFragment.this.sale.getTranId())) {
                    WaitingCallPosFragment.this.sendCallRequest();
                }
            } catch (Exception unused) {
            }
        }
    }
}
