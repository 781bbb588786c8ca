/*
 * Shows a confirmation popup for cancelling one OrderRequest and sends the cancellation to the POS
 * API when the user presses OK. The OK handler sets cancel fields on the request according to its
 * type. It then wraps the request in a one-element DmRevisionObjectsResponse and runs an
 * ApiRequest while a progress indicator shows. On success the callback's onConfirmed runs and the
 * dialog dismisses; on error a toast shows the message and the dialog stays open. The request and
 * callback must be supplied through newInstance, which stores them directly on fields.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.ToastUtils;

import java.util.ArrayList;

import app.order.model.OrderRequest;

import app.response.DmRevisionObjectsResponse;

public class CancelRequestDialog2 extends BaseDialog {

    /**
     * Set only by newInstance; cancelRequest changes this same object in place, so the caller's
     * instance ends up with the cancelled state even if the API call fails.
     */
    private OrderRequest request;
    /**
     * Must be non-null: both success handlers call it without a check.
     */
    private CancelCallback callback;
    private TextView messageText;
    private ImageView closeButton8;
    private TextView cancelButton;
    private TextView okButton;

    /**
     * Sends the request as the only element of the body's data list; showProgress comes first so
     * that either outcome handler can call hideProgress.
     */
    private void cancelNormalService(OrderRequest request) {
        ArrayList<OrderRequest> list = new ArrayList<>();
        list.add(request);
        DmRevisionObjectsResponse dmRevisionObjectsResponse = new DmRevisionObjectsResponse();
        dmRevisionObjectsResponse.setData(list);

        showProgress(activity);
        new ApiRequest().execute(
                App.getInstance().getPosApi().cancelNormalService(dmRevisionObjectsResponse),
                res -> onCancelOrderSuccess((DmRevisionObjectsResponse) res),
                this::onCancelOrderError
        );
    }

    /**
     * Builds the same one-element body as cancelNormalService but calls the cancelOrder endpoint;
     * the success path still ends in callback.onConfirmed and dismiss.
     */
    private void cancelOrder(OrderRequest request) {
        ArrayList<OrderRequest> list = new ArrayList<>();
        list.add(request);
        DmRevisionObjectsResponse dmRevisionObjectsResponse = new DmRevisionObjectsResponse();
        dmRevisionObjectsResponse.setData(list);

        showProgress(activity);
        new ApiRequest().execute(
                App.getInstance().getPosApi().cancelOrder(dmRevisionObjectsResponse),
                res -> onCancelServiceSuccess((DmRevisionObjectsResponse) res),
                this::onCancelServiceError
        );
    }

    /**
     * Only the types "ORDER" and "NORMAL_SERVICE" lead to an API call; any other type, or a null
     * type, does nothing and leaves the dialog open. An ORDER gets orderState, its orderId copied
     * into documentId, and reason NOT_AVAILABLE. A NORMAL_SERVICE gets state and the same reason.
     */
    private void cancelRequest(OrderRequest request) {
        if ("ORDER".equals(request.getType())) {
            request.setOrderState("cancelled");
            request.setReasonCanceled("NOT_AVAILABLE");
            request.setDocumentId(request.getOrderId());
            cancelOrder(request);
        } else if ("NORMAL_SERVICE".equals(request.getType())) {
            request.setState("cancelled");
            request.setReasonCanceled("NOT_AVAILABLE");
            cancelNormalService(request);
        }
    }

    private void bindClickListeners() {
        closeButton8.setOnClickListener(this::onCloseClick);
        cancelButton.setOnClickListener(this::onDismissClick);
        okButton.setOnClickListener(this::onOkClick);
    }

    /**
     * Colors two fixed character ranges of the message: offsets 10 to 22 and 82 to 89, end
     * exclusive. The string must be at least 89 characters long, or setSpan throws.
     */
    private void showAuthenMessage() {
        SpannableString spannableString = new SpannableString(
                App.getInstance().getResourceText(R.string.mess_huy_request_authen));

        // Context.getColor(int) exists only from API 23, so older devices show the message
        // uncolored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            spannableString.setSpan(new ForegroundColorSpan(App.getInstance().getColor(R.color.O05EA5)), 10, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(App.getInstance().getColor(R.color.DD4040)), 82, 89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        messageText.setText(spannableString);
    }
    //region CANCEL
    private void onCancelOrderSuccess(DmRevisionObjectsResponse body) {
        hideProgress();
        callback.onConfirmed();
        dismiss();
    }

    /**
     * Leaves the dialog open after hiding the progress, so the user can press OK again or close
     * it.
     */
    private void onCancelOrderError(ApiException error) {
        hideProgress();
        error.printStackTrace();
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    ///////////////////////////
    private void onCancelServiceSuccess(DmRevisionObjectsResponse body) {
        hideProgress();
        callback.onConfirmed();
        dismiss();
    }

    private void onCancelServiceError(ApiException error) {
        hideProgress();
        error.printStackTrace();
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    //endregion
    private void onCloseClick(View view) {
        dismiss();
    }

    private void onDismissClick(View view) {
        dismiss();
    }

    private void onOkClick(View view) {
        cancelRequest(request);
    }

    /**
     * Use this instead of the constructor, since nothing else sets request or callback.
     */
    public static CancelRequestDialog2 newInstance(OrderRequest request, CancelCallback callback) {
        CancelRequestDialog2 dialog = new CancelRequestDialog2();
        dialog.callback = callback;
        dialog.request = request;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params come from the dialog window
        // rather than a container.
        View rootView = inflater.inflate(getLayoutId(), null);
        messageText = rootView.findViewById(R.id.lbl_dialog_text);
        closeButton8 = rootView.findViewById(R.id.close);
        this.cancelButton = rootView.findViewById(R.id.btn_cancel);
        okButton = rootView.findViewById(R.id.btn_ok);
        return rootView;
    }

    protected int getLayoutId() {
        return R.layout.popup_cancel_request_authen;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why it happens here
        // rather than after the view is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views were found in onCreateView, so the message and click listeners can be bound from
        // this point on.
        super.onActivityCreated(savedInstanceState);
        showAuthenMessage();
        bindClickListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface CancelCallback {
        void onConfirmed();
    }
}
