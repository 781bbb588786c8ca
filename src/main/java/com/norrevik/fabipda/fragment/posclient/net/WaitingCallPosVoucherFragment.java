/*
 * Shows a waiting dialog while it polls the POS API to lock the given sale's order, every 5
 * seconds or at once on a broadcast naming the sale's transaction id, with the requesting flag
 * allowing one request in flight at a time. On success the returned sale takes the requested
 * sale's area and table, and the CallResultListener gets it together with the full result. The
 * dialog then dismisses itself but leaves the host activity open. A second broadcast action
 * carries payment results; one for this transaction shows its message in an alert with only an OK
 * button. Cancelling dismisses the dialog and finishes the host activity.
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
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;

import model.sale.PaymentResult;
import app.pos.model.OrderInfo;
import app.pos.model.SaleResult;
import app.response.RestDmItemWithFlagResponse;

public class WaitingCallPosVoucherFragment extends BaseDialog {
    private SaleOrder sale;
    /**
     * Set only through newInstance and called without a null check.
     */
    private CallResultListener listener;
    private PosCallVoucherReceiver receiver;
    /**
     * True while a lock request is in flight; both result handlers clear it first.
     */
    private boolean requesting;
    private Handler handler;
    private View cancelButton;
    /**
     * Set in onDismiss; it stops late results from reaching the listener and stops scheduleRetry
     * from queuing.
     */
    private boolean dismissed;

    /**
     * The header and confirm text come from resources, the cancel button is hidden, and the
     * message is shown as received.
     */
    private void showVoucherDialog(String message) {
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.thongbao);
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
                dismiss();
            }
        };
        dialog.setOkText(R.string.btn_xacnhan);
        dialog.hideCancelButton();
        dialog.show();
    }
    private void registerReceiver() {
        receiver = new PosCallVoucherReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIALOG_WAITING_POS");
        intentFilter.addAction("MESSAGE_VOUCHER");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    /**
     * The listener runs before dismiss, and the host activity is not finished here; a response
     * without valid data schedules a retry.
     */
    private void handleCallResult(RestDmItemWithFlagResponse result) {
        requesting = false;
        if (this.dismissed) {
            return;
        }
        if (result.hasValidData()) {
            SaleOrder openedSale = result.getData().getSale();
            openedSale.setAreaId(sale.getAreaId());
            openedSale.setTableId(sale.getTableId());
            listener.onResult(openedSale, result.getData());
            dismiss();
        } else {
            scheduleRetry();
        }
    }

    /**
     * Unlike the result handler, this does not check dismissed itself, so the toast still shows
     * after dismissal, but scheduleRetry then queues nothing.
     */
    private void handleCallError(ApiException error) {
        requesting = false;
        ToastUtils.showMessageToast(error.getErrorMessage());
        scheduleRetry();
    }

    /**
     * Cancelling finishes the host activity, although success leaves it open.
     */
    private void onCancelClick(View v) {
        dismiss();
        activity.finish();
    }

    private void retryCall() {
        sendCallRequest();
    }

    /**
     * sale and listener live only on this instance, not in arguments.
     */
    public static WaitingCallPosVoucherFragment newInstance(SaleOrder sale, CallResultListener listener) {
        WaitingCallPosVoucherFragment waitingCallPosFragment = new WaitingCallPosVoucherFragment();
        waitingCallPosFragment.sale = sale;
        waitingCallPosFragment.listener = listener;
        return waitingCallPosFragment;
    }

    private void scheduleRetry() {
        // Drops any queued retry first, so broadcast-driven requests and errors never stack more
        // than one pending retry. Nothing is queued once the dialog has been dismissed.
        this.handler.removeCallbacksAndMessages(null);
        if (this.dismissed) {
            return;
        }
        this.handler.postDelayed(this::retryCall, 5000);
    }
    /**
     * Carries no KEY_DATA, so this dialog's receiver ignores it if it is delivered.
     */
    public static void sendWaitingBroadcast() {
        Intent intent = new Intent();
        intent.setAction("DIALOG_WAITING_POS");
        App.getInstance().dispatchLocalIntent(intent);
    }

    private void unregisterReceiver() {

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

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Created before the null check because onDismiss uses it.
        this.handler = new Handler();
        if (this.sale == null) {
            dismiss();
            return;
        }
        // The first lock request waits 5 seconds unless a matching broadcast arrives sooner.
        sendWaitingBroadcast();
        registerReceiver();
        scheduleRetry();
        this.cancelButton.setOnClickListener(view1 -> onCancelClick(view1));
    }

    /**
     * Receives the returned sale, already carrying the requested area and table, together with the
     * full result it came from.
     */
    public interface CallResultListener {
        void onResult(SaleOrder sale,SaleResult saleResult);
    }

    public void sendCallRequest() {
        // Ignored while a request is in flight; that response schedules the next attempt.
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
            // The request carries the sale's area, table, transaction and employee fields, with
            // the OrderInfo source constant.
            this.requesting = true;
            request.execute(api.lockOrdersList(item), r -> handleCallResult((RestDmItemWithFlagResponse) r), t -> handleCallError((ApiException) t));
        }
    }

    protected int getLayoutId() {
        return R.layout.dialog_waiting_call_pos;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        this.dismissed = true;
        this.handler.removeCallbacksAndMessages(null);
        unregisterReceiver();
    }

    private class PosCallVoucherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two actions are checked independently, and each branch swallows its own parse
            // failures, so a bad payload ends only that branch.
            String action = intent.getAction();
            DebugLog.logDebug(TAG, "Action: " + action);
            if ("DIALOG_WAITING_POS".equals(action)) {
                try {
                    String data = intent.getStringExtra("KEY_DATA");
                    // A DmMessageLocalService whose command equals the sale's transaction id
                    // triggers an immediate request.
                    if (!TextUtils.isEmpty(data) && ((DmMessageLocalService) App.getInstance().getGson().fromJson(data, DmMessageLocalService.class)).getCommand().equals(sale.getTranId())) {
                        sendCallRequest();
                    }
                } catch (Exception unused) {
                }
            }
            if ("MESSAGE_VOUCHER".equals(action)) {
                try {
                    String data = intent.getStringExtra("KEY_DATA");
                    if (!TextUtils.isEmpty(data)) {
                        // Both transaction ids are logged; a PaymentResult for another transaction
                        // is otherwise ignored.
                        PaymentResult result = (PaymentResult)App.getInstance().getGson().fromJson(data, PaymentResult.class);
                        DebugLog.logDebug(TAG, "TranID: "+ result.getTranId() + " - " + sale.getTranId());
                        if (result.getTranId().equals(sale.getTranId())) {
                            showVoucherDialog(result.getMessage());
                        }
                    }
                } catch (Exception e) {
                }
            }


        }
    }

}
