/*
 * Turns key presses and the keyboard's done action on one EditText into a single scan callback.
 * Every key event passes through onCharTyped. On the first non-newline key of a scan, onCharTyped
 * sets pending and, if nothing is stored yet, records the text already in the field. A newline key
 * or the done action schedules performScan 50 ms later, replacing any earlier schedule, so
 * repeated triggers collapse into one run. performScan strips the remembered prefix in scanner
 * mode 0, stores the full text for the next scan, clears pending and calls back unless the
 * 5-second lock applies.
 */
package com.norrevik.fabipda.util;

import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;

/**
 * Bridges key and editor events from an EditText into a scan callback.
 */
public class BarcodeScannerListener {

    private EditText editText;
    private ScanCallback callback;
    /**
     * Created without a Looper argument, so scheduled scans run on the thread that built the
     * listener.
     */
    private Handler handler = new Handler();
    private Runnable scanRunnable;
    /**
     * Prefix that the next performScan removes. After each scan it holds the whole field text, so
     * onCharTyped only refills it when it is empty.
     */
    private String scannedText;
    /**
     * True from the first key of a scan until performScan runs, so onCharTyped does not record the
     * prefix again in the middle of a scan.
     */
    private boolean pending;
    private boolean locked;
    private long lastScanTime;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    private void onCharTyped(char ch, int unicodeChar) {
        if (!pending && unicodeChar != 10) {
            pending = true;

            // Remember the text present before this scan started
            if (TextUtils.isEmpty(scannedText)) {
                String current = editText.getText().toString();

                // When the field already ends with the typed character, ignoring case, that
                // character counts as the scan's first one: text "ABc" with key 'C' stores "AB".
                if (current.length() > 0
                        && Character.toLowerCase(current.charAt(current.length() - 1)) == Character.toLowerCase(ch)) {
                    scannedText = current.substring(0, current.length() - 1);
                } else {
                    scannedText = current;
                }
            }
        }
    }

    public BarcodeScannerListener(EditText editText, ScanCallback callback) {
        this.scanRunnable = this::performScan;
        this.editText = editText;
        this.callback = callback;
        bindListeners();

        if (App.getInstance().getDevice().getConfig().getScannerMode() == 1) {
            this.editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
    }

    private void bindListeners() {
        editText.setOnKeyListener((v, keyCode, event) -> onKeyEvent(v, keyCode, event));

        editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
    }

    private boolean onKeyEvent(View v, int keyCode, KeyEvent event) {
        // Runs for every key event, including key-up events and keys whose unicode char is 0, so
        // any key other than newline starts a scan.
        onCharTyped((char) event.getUnicodeChar(), event.getUnicodeChar());

        // The down and up events of one Enter both arrive here, and scheduleScan folds them into
        // one run.
        if (event.getUnicodeChar() == 10) {
            scheduleScan();
        }

        // Returning false leaves the key to the EditText's normal handling.
        return false;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            DebugLog.logWarning("ScannerListener", "action done, call scanqev");
            scheduleScan();
            // Returning true marks the action as handled, so the TextView's default done handling
            // does not run.
            return true;
        } else {
            return false;
        }
    }

    private void performScan() {
        // Keep only the newly scanned part, dropping the text left from before
        if (App.getInstance().getDevice().getConfig().getScannerMode() == 0
                && !TextUtils.isEmpty(scannedText)) {
            String currentText = editText.getText().toString();
            if (currentText.startsWith(scannedText)) {
                // The stored prefix is dropped: "ABC" before and "ABC12345" now leaves "12345".
                // Nothing is cut if the text was cleared or replaced since.
                currentText = currentText.substring(scannedText.length());
            }
            editText.setText(currentText);
            editText.setSelection(currentText.length());
        }

        scannedText = editText.getText().toString();
        pending = false;

        // A rejected scan does not update lastScanTime, so the 5000 ms window is counted from the
        // last accepted scan.
        if (locked && System.currentTimeMillis() - lastScanTime < 5000) {
            ToastUtils.showToast(R.string.scanner_lock_5s);
        } else {
            lastScanTime = System.currentTimeMillis();
            DebugLog.logWarning("ScannerListener", "Call scanner " + scannedText);
            callback.onScan();
        }
    }

    private void scheduleScan() {
        DebugLog.logDebug("ScannerListener", "RunQr sancevn ");
        // Removing the queued run first means the callback fires once, 50 ms after the last
        // trigger.
        handler.removeCallbacks(scanRunnable);
        handler.postDelayed(scanRunnable, 50);
    }

    public interface ScanCallback {
        void onScan();
    }
}
