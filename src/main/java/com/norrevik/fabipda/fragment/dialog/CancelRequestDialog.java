/*
 * Asks for confirmation to cancel one order request and posts the cancellation to the server.
 * newInstance stores the request and listener in fields. onCreateView binds the views, then
 * onActivityCreated fills the message and wires the buttons. Both confirm buttons lead to
 * sendCancel, one with the NOT_AVAILABLE reason and one with a null reason. On success the dialog
 * hides progress, notifies the listener and closes; on failure it hides progress, shows the error
 * and stays open.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.order.model.OrderRequest;
import app.response.DmRevisionObjectsResponse;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.ToastUtils;

import java.util.ArrayList;

/**
 * Dialog cho phép xác nhận hủy yêu cầu đơn hàng
 * Hỗ trợ hủy với lý do NOT_AVAILABLE hoặc không có lý do (null)
 */
public class CancelRequestDialog extends BaseDialog {

    /**
     * Implemented by the screen that opens this dialog; it is called only after the server accepts
     * the cancellation, not on close or on error.
     */
    public interface CancelListener {
        void onCancelled();
    }

    // ── Views ──────────────────────────────────────────────────────────────
    private ImageView closeButton4;
    private TextView messageText;
    private TextView okButton;
    private TextView otherButton;

    // ── Dependencies ───────────────────────────────────────────────────────
    private CancelListener listener;
    /**
     * The order being cancelled. sendCancel edits this same object in place, so the caller's
     * instance keeps the cancelled state and reason whether the call succeeds or fails.
     */
    private OrderRequest request;

    // =========================================================================
    // Actions
    // =========================================================================

    private void onOkClicked(View v) {
        sendCancel("NOT_AVAILABLE");
    }

    private void onOtherClicked(View v) {
        // Sends a null reason code; this is the only difference from the OK button's path.
        sendCancel(null);
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void sendCancel(String reasonCode) {
        // The request is wrapped in a one-element list inside DmRevisionObjectsResponse before
        // sending.
        request.setState("cancelled");
        request.setReasonCanceled(reasonCode);
        ArrayList<OrderRequest> requests = new ArrayList<>();
        requests.add(request);
        DmRevisionObjectsResponse requestWrapper = new DmRevisionObjectsResponse();
        requestWrapper.setData(requests);
        // Progress appears before the call starts and both callbacks hide it, so it stays up until
        // a response or an error arrives.
        showProgress(activity);
        ApiRequest apiRequest = new ApiRequest();
        String toJson = App.getInstance().getGson().toJson(requestWrapper);
        apiRequest.execute(App.getInstance().getPosApi().cancelNormalService(requestWrapper),
                response -> onCancelSuccess((DmRevisionObjectsResponse) response),
                error -> onCancelError(error));
    }

    // =========================================================================
    // Data loading
    // =========================================================================

    /**
     * Hiển thị văn bản hủy với một số đoạn được tô màu
     * Sử dụng SpannableString để tô màu một số phần của text
     */
    private void setCancelText() {
        SpannableString spannedText = new SpannableString(App.getInstance()
                .getResourceText(R.string.mess_huy_request));
        // Context.getColor needs API 23, so older devices show the message without the coloured
        // ranges.
        if (Build.VERSION.SDK_INT >= 23) {
            // The offsets are fixed character positions in the localized string. If a translation
            // changes the wording, the colours land on the wrong words. If the text is shorter
            // than 47 characters, setSpan throws IndexOutOfBoundsException.
            spannedText.setSpan(new ForegroundColorSpan(
                    App.getInstance().getColor(R.color.O05EA5)), 15, 27, 33);
            spannedText.setSpan(new ForegroundColorSpan(
                    App.getInstance().getColor(R.color.DD4040)), 40, 47, 33);
        }
        messageText.setText(spannedText);
    }

    private void onCancelSuccess(DmRevisionObjectsResponse response) {
        hideProgress();
        // listener cannot be null here, because onActivityCreated dismisses the dialog before
        // wiring the buttons when it is missing.
        listener.onCancelled();
        dismiss();
    }

    private void onCancelError(ApiException error) {
        hideProgress();
        error.printStackTrace();
        // The dialog stays open after a failure, so the user can retry or close it.
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    // =========================================================================
    // Setup
    // =========================================================================

    /**
     * Ràng buộc sự kiện cho các nút
     * - closeButton: đóng dialog
     * - otherButton: hủy không có lý do
     * - okButton: hủy với lý do NOT_AVAILABLE
     */
    private void setupListeners() {
        closeButton4.setOnClickListener(v -> onCloseClicked(v));
        otherButton.setOnClickListener(v -> onOtherClicked(v));
        okButton.setOnClickListener(v -> onOkClicked(v));
    }

    // =========================================================================
    // Factory
    // =========================================================================

    /**
     * Tạo instance mới của dialog
     *
     * @param request  Yêu cầu đơn hàng cần hủy
     * @param listener Listener được gọi khi hủy thành công
     * @return Đối tượng CancelRequestDialog mới
     */
    public static CancelRequestDialog newInstance(OrderRequest request, CancelListener listener) {
        // request and listener are only set on the instance, not put in fragment arguments, so
        // they do not survive recreation.
        CancelRequestDialog dialog = new CancelRequestDialog();
        dialog.request = request;
        dialog.listener = listener;
        return dialog;
    }

    // =========================================================================
    // Fragment lifecycle
    // =========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), null);
        messageText = rootView.findViewById(R.id.lbl_dialog_text);
        closeButton4 = rootView.findViewById(R.id.close);
        okButton = rootView.findViewById(R.id.btn_ok);
        otherButton = rootView.findViewById(R.id.btn_other);
        return rootView;
    }

    /** Trả về layout resource cho dialog */
    protected int getLayoutResId() {
        return R.layout.popup_cancel_request;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window gets its content, which is why it is called
        // here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment recreated by the system comes back through the no-argument constructor with
        // these fields null. Dismissing here means no button is ever wired to a null request or
        // listener.
        if (request == null || listener == null) {
            dismiss();
            return;
        }
        setCancelText();
        setupListeners();
    }

    /**
     * Khởi tạo Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
