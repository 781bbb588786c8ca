/*
 * Shows toasts built from the custom toast_layout, with the message placed in its text view,
 * centred and shifted 250 pixels down. Three methods do the work: one for string resources and one
 * for plain text, both shown long, and one for text with a duration the caller chooses. Every
 * other method forwards to these three, and those without a context use the App instance. Each
 * call inflates a fresh view and Toast and keeps no state.
 */
package com.norrevik.fabipda.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;

public class ToastUtils {

    public static void showToast(int messageResId) {
        // The App instance serves as the context, so the caller does not need to supply one.
        showResourceToast(App.getInstance(), messageResId);
    }

    public static void showResourceToast(Context context, int resourceId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the layout is inflated on its own, without layout params from a parent.
        View layoutView = inflater.inflate(R.layout.toast_layout, (ViewGroup) null);
        TextView toastText = layoutView.findViewById(R.id.text);
        toastText.setText(resourceId);
        Toast toast = new Toast(context);
        toast.setView(layoutView);
        // 17 is Gravity.CENTER, and the y offset of 250 moves the toast below the centre.
        toast.setGravity(17, 0, 250);
        // 1 is Toast.LENGTH_LONG.
        toast.setDuration(1);
        toast.show();
    }

    public static void showTextToast(Context context, String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.toast_layout, (ViewGroup) null);
        TextView toastText = layoutView.findViewById(R.id.text);
        toastText.setText(message);
        Toast toast = new Toast(context);
        toast.setView(layoutView);
        toast.setGravity(17, 0, 250);
        toast.setDuration(1);
        toast.show();
    }

    public static void showTextToastWithDuration(Context context, String message, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.toast_layout, (ViewGroup) null);
        TextView toastText = layoutView.findViewById(R.id.text);
        toastText.setText(message);
        Toast toast = new Toast(context);
        toast.setView(layoutView);
        toast.setGravity(17, 0, 250);
        // The duration is passed straight to Toast, which expects LENGTH_SHORT (0) or LENGTH_LONG
        // (1).
        toast.setDuration(duration);
        toast.show();
    }

    public static void showMessageToast(String message) {
        showTextToast(App.getInstance(), message);
    }

    // Other names used by the screens.

    public static void show(Context context, String message) {
        showTextToast(context, message);
    }

    public static void showText(Context context, String message) {
        showTextToast(context, message);
    }

    public static void showRes(Context context, int resourceId) {
        showResourceToast(context, resourceId);
    }

    public static void showResToast(Context context, int resourceId) {
        showResourceToast(context, resourceId);
    }

    public static void showResource(Context context, int resourceId) {
        showResourceToast(context, resourceId);
    }

    /**
     * Same as showToast, so the App instance is the context.
     */
    public static void showMessage(int messageResId) {
        showToast(messageResId);
    }
}
