package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.zxing.Result;
import com.norrevik.fabipda.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Dialog whose entire content is a ZXing scanner view. Each handled result goes to the listener.
 */
public class BarcodeScanDialog extends BaseDialog implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    private BarcodeScanDialog.OnBarcodeScannedListener listener;

    public static BarcodeScanDialog newInstance(BarcodeScanDialog.OnBarcodeScannedListener listener) {
        BarcodeScanDialog dialog = new BarcodeScanDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scannerView = new ZXingScannerView(r());
        return scannerView;
    }

    @Override
    public boolean M0(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            a2();
        }
        return super.M0(item);
    }

    @Override
    public void O0() {
        super.O0();
        // Paired with T0, which re-registers the handler every time it runs.
        scannerView.g();
    }

    @Override
    public void T0() {
        super.T0();
        // The result handler is set before scannerView.e() runs.
        scannerView.setResultHandler(this);
        scannerView.e();
    }

    @Override
    public void V0() {
        super.V0();
        Dialog dialog = c2();
        if (dialog != null) {
            // The window is resized to fill the screen each time V0 runs.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

    }

    @Override
    public void handleResult(Result result) {
        // The listener must be non-null. The result's f() value is passed on unchanged.
        listener.onBarcodeScanned(result.f());
        a2();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(T().getColor(R.color.translucent_dark)));
        // Tapping outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void y0(Bundle savedInstanceState) {
        super.y0(savedInstanceState);
        I1(true);
        Q1(true);
    }

    public interface OnBarcodeScannedListener {
        void onBarcodeScanned(String event);
    }
}
