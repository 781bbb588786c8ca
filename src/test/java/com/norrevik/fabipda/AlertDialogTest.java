/*
 * Builds a BaseAlertDialog subclass that records its handler calls. The test checks the shown
 * message, that cancel leaves the dialog open, that a SINGLE_DIALOG local broadcast closes it, and
 * that OK after a second show dismisses it.
 */
package com.norrevik.fabipda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.dialog.BaseAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The confirm dialog that every job uses: OK and cancel reach their handlers, and a newer dialog closes it. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogTest {

    @Test
    public void okCancelAndSingleDialogBroadcast() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StringBuilder calls = new StringBuilder();
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override public String getHeaderText() { return "Header"; }
            @Override public String getMessageText() { return "Message"; }
            @Override public void onCancel() { calls.append("cancel;"); }
            // Only onOk dismisses; onCancel just records, so the dialog is expected to stay
            // showing after the cancel click.
            @Override public void onOk() { calls.append("ok;"); dismiss(); }
        };
        dialog.show();
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.lbl_dialog_text)).getText().toString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(dialog.isShowing());

        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("SINGLE_DIALOG"));
        // The local broadcast is delivered through the main looper, so the looper must be idled
        // before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        dialog.show();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // The expected order is one cancel from the first show, then one ok from the second;
        // closing by broadcast adds no entry.
        assertEquals("cancel;ok;", calls.toString());
    }
}
