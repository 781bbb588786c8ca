/*
 * Marks a batch of order documents as cancelled and posts them to the POS API in one request, then
 * reports completion to the listener and closes. newInstance supplies the list and the listener.
 * onActivityCreated closes at once if either is missing; otherwise it styles the message and wires
 * the three controls. One control cancels with no reason and the other with "NOT_AVAILABLE". Both
 * go through cancelRequests, which shows a progress indicator that either result handler hides.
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

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.ToastUtils;

import java.util.ArrayList;

import app.order.model.OrderDocument;

import app.response.DmRevisionObjectsAltResponse;

public class CancelMultiRequestDialog extends BaseDialog {
    private TextView messageText;
    private ImageView closeButton7;
    private TextView okButton;
    private TextView otherButton;
    private OnRequestsCancelledListener listener;
    private ArrayList requests;

    /**
     * Each order's state and reason are set in place on the caller's objects before the request,
     * so they keep these values even when the post fails.
     */
    private void cancelRequests(String reason) {
        for (OrderDocument order : (ArrayList<OrderDocument>) requests) {
            order.setOrderState("cancelled");
            order.setReasonCanceled(reason);
        }
        // The whole list goes out as the data of one DmRevisionObjectsAltResponse, so the batch
        // succeeds or fails as a single call.
        DmRevisionObjectsAltResponse response = new DmRevisionObjectsAltResponse();
        response.setData(requests);
        BaseDialog.showProgress(activity);
        new ApiRequest().execute(App.getInstance().getPosApi().postRevisionObjects(response), result -> onCancelSuccess((DmRevisionObjectsAltResponse) result), err -> onCancelError(err));
    }

    private void setClickListeners() {
        closeButton7.setOnClickListener(v -> onCloseClicked(v));
        otherButton.setOnClickListener(v -> onCancelClicked(v));
        okButton.setOnClickListener(v -> onCancelUnavailable(v));
    }

    // Colours two fixed character ranges of the message
    private void applyMessageStyle() {
        SpannableString spannable = new SpannableString(App.getInstance().getResourceText(com.norrevik.fabipda.R.string.mess_huy_request));
        // Below API level 23 the spans are skipped and the message shows uncoloured. Offsets
        // exclude the end, so 15 to 27 colours twelve characters, and the string must be at least
        // 47 characters long or setSpan throws.
        if (Build.VERSION.SDK_INT >= 23) {
            spannable.setSpan(new ForegroundColorSpan(App.getInstance().getColor(com.norrevik.fabipda.R.color.O05EA5)), 15, 27, 33);
            spannable.setSpan(new ForegroundColorSpan(App.getInstance().getColor(com.norrevik.fabipda.R.color.DD4040)), 40, 47, 33);
        }
        messageText.setText(spannable);
    }

    private void onCancelSuccess(DmRevisionObjectsAltResponse result) {
        BaseDialog.hideProgress();
        listener.onCompleted();
        dismiss();
    }

    /**
     * The dialog stays open after an error, so a cancel option can be chosen again; only a toast
     * with the message is shown.
     */
    private void onCancelError(ApiException err) {
        BaseDialog.hideProgress();
        err.printStackTrace();
        ToastUtils.showTextToast(activity, err.getErrorMessage());
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Passes a null reason, unlike the control that sends "NOT_AVAILABLE".
     */
    private void onCancelClicked(View v) {
        cancelRequests(null);
    }

    private void onCancelUnavailable(View v) {
        cancelRequests("NOT_AVAILABLE");
    }

    /**
     * The list and listener are held only in fields, so a dialog the framework recreates has
     * neither and closes itself in onActivityCreated.
     */
    public static CancelMultiRequestDialog newInstance(ArrayList requests, OnRequestsCancelledListener listener) {
        CancelMultiRequestDialog dialog = new CancelMultiRequestDialog();
        dialog.requests = requests;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), null);
        messageText = (TextView) view.findViewById(com.norrevik.fabipda.R.id.lbl_dialog_text);
        closeButton7 = (ImageView) view.findViewById(com.norrevik.fabipda.R.id.close);
        okButton = (TextView) view.findViewById(com.norrevik.fabipda.R.id.btn_ok);
        otherButton = (TextView) view.findViewById(com.norrevik.fabipda.R.id.btn_other);
        return view;
    }

    protected int getLayoutResId() {
        return com.norrevik.fabipda.R.layout.popup_cancel_request;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = com.norrevik.fabipda.R.style.PopupAnimation;
        // Touching outside closes the dialog without sending anything.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (requests == null || listener == null) {
            dismiss();
            return;
        }
        applyMessageStyle();
        setClickListeners();
    }

    public interface OnRequestsCancelledListener {
        void onCompleted();
    }
}
