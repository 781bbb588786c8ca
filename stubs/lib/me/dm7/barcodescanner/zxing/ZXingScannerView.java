// Stand-in for the dm7 barcodescanner library's ZXingScannerView, which no registry serves: only
// the members the app calls. There is no camera here: the view is a dark panel reading "Scanner",
// and a run or test hands in a scan with handleScan(text).
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZXingScannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
        TextView label = new TextView(context);
        label.setText("Scanner");
        label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setResultHandler(ResultHandler handler) {
        this.resultHandler = handler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /**
     * Hands in a scanned QR code as the camera would: delivered to the result handler only while
     * the camera is started and a handler is set, otherwise dropped.
     */
    public void handleScan(String text) {
        ResultHandler handler = resultHandler;
        if (cameraStarted && handler != null) {
            handler.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        }
    }
}
