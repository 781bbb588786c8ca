/*
 * Builds an AppCompat AlertDialog with a title, a message, a positive button and an optional
 * negative one, and returns it without showing it; createDialog is the form that always keeps the
 * negative button.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.norrevik.fabipda.R;

public class DialogFactory {
    public static Dialog createDialog(final Context context, String title, String message, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2, String txtOk, String txtNo) {
        return createDialogWithCancelOption(context, title, message, listener, listener2, false, txtOk, txtNo);
    }

    /**
     * Null or empty title and message become "", and empty button labels fall back to the btn_ok
     * and btn_cancel strings. When isHidenCancel is true no negative button is added and listener2
     * is never attached.
     */
    public static Dialog createDialogWithCancelOption(final Context context, String title, String message, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2, boolean isHidenCancel, String txtOk, String txtNo) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) alertDialog.setTitle(title);
        else alertDialog.setTitle("");
        if (!TextUtils.isEmpty(message)) alertDialog.setMessage(message);
        else alertDialog.setMessage("");
        alertDialog.setPositiveButton(TextUtils.isEmpty(txtOk) ? context.getString(R.string.btn_ok) : txtOk, listener);
        if (!isHidenCancel)
            alertDialog.setNegativeButton(TextUtils.isEmpty(txtNo) ? context.getString(R.string.btn_cancel) : txtNo, listener2);
        return alertDialog.create();
    }
}
