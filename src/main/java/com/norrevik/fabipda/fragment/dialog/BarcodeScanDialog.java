/*
 * Shows a full-screen camera scanner in a dialog, reports the first decoded barcode text to the
 * listener given to newInstance, and then closes. The camera runs only between onResume and
 * onPause, and each resume registers this dialog as the result handler again. The fragment
 * instance is retained across configuration changes.
 */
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
        scannerView = new ZXingScannerView(getActivity());
        return scannerView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            dismiss();
        }
        // The home item closes the dialog but is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while paused; onResume opens it again.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set before scannerView.startCamera() runs.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to fill the screen. getDialog is null when the fragment is not
            // shown as a dialog, so that case is skipped.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }

    }

    @Override
    public void handleResult(Result result) {
        // A null listener (after recreation) skips delivery. The result's getText() value is
        // passed on unchanged.
        if (listener != null)
            listener.onBarcodeScanned(result.getText());
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base call has already applied the shared style. This replaces its animation and
        // background, always using the translucent dark color whatever the app flag that the base
        // checks.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, and with it the listener, across configuration changes.
        setRetainInstance(true);
    }

    public interface OnBarcodeScannedListener {
        void onBarcodeScanned(String event);
    }
}
