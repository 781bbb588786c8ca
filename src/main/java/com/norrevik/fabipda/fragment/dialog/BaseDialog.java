/*
 * Shared base for the app's dialogs, giving them two input modes. Fields bound with
 * bindFocusKeyboard use the system keyboard, while fields bound with setupInputField take keys
 * from the in-app NumberKeyboard with the system keyboard suppressed. A global layout listener
 * tracks whether the system keyboard is open and calls onKeyboardShown or onKeyboardHidden on each
 * change, which subclasses override. The base also sets the window style and theme from an
 * app-wide flag, applies the app locale on creation, and manages one static progress indicator.
 * Subclasses must assign keyboard before any bound field gains focus.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.math.BigDecimal;

public class BaseDialog extends DialogFragment {
    protected static final String TAG = "com.norrevik.fabipda.fragment.dialog.i";
    /**
     * Set in onAttach; the host must be a BaseActivity or the cast there throws.
     */
    protected BaseActivity activity;
    protected android.view.View rootView;
    protected boolean keyboardShown = false;
    protected NumberKeyboard keyboard;
    protected TextView headerText, moreButton;
    protected View closeButton;
    /**
     * The dialog's root view, which subclasses look up and hand to attachTouchListeners.
     */
    protected View parentView;
    /**
     * The field is static, so all dialogs share one progress indicator. Each showProgress first
     * dismisses the one showing and then replaces it.
     */
    protected static KProgressHUD progressDialog;
    /**
     * Last system keyboard height above 100px; smaller readings never overwrite it.
     */
    protected int keyboardHeight;
    protected boolean keyboardVisible;

    private void showKeyboard(EditText input) {
        Utilities.showKeyboard(input, activity);
    }

    /**
     * Opening the system keyboard is posted so it runs after focus handling finishes, and the
     * in-app keyboard is hidden at once so only one shows.
     */
    private void onFocusGained(EditText input, android.view.View view, boolean hasFocus) {
        if (hasFocus) {
            input.post(() -> showKeyboard(input));
            keyboard.hide();
        }
    }

    private void scrollToField(EditText initView, int height) {
        keyboard.applyKey(initView, height);
    }

    private void hideKeyboard(EditText input) {
        Utilities.hideKeyboard(input, activity);
    }

    /**
     * The system keyboard is hidden now and again after the current message, so it stays closed
     * even if it opens later during this focus change. Losing focus hides the in-app keyboard.
     */
    private void onFieldFocusChanged(EditText input, android.view.View view, boolean hasFocus) {
        if (hasFocus) {
            keyboard.show();

            keyboard.setOnKeyListener(height -> scrollToField(input, height));
            input.post(() ->hideKeyboard(input));
            Utilities.hideKeyboard(input, activity);
        } else {
            keyboard.hide();
        }
    }

    /**
     * Updated on every layout pass, including readings of 100px or less.
     */
    int lastKeyboardHeight = 0;

    // Treats the system keyboard as open when the visible frame leaves more than 100px below it.
    protected void setupKeyboardListener(final View i_view) {
        i_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                i_view.getWindowVisibleDisplayFrame(r);
                int screenHeight = i_view.getRootView().getHeight();
                // For example, a 1920px root with the visible frame ending at 1200 gives 720,
                // which counts as open. With nothing covering the screen the value is near zero.
                int keypadHeight = screenHeight - r.bottom;
                lastKeyboardHeight = keypadHeight;
                if (keypadHeight > 100) {
                    keyboardVisible = true;
                    saveKeyboardHeight(keypadHeight);
                    // keyboardShown makes the callbacks fire once per transition, not on every
                    // layout pass.
                    if (!keyboardShown) {
                        keyboardShown = true;
                        DebugLog.logWarning(TAG," Keyboard show");
                        onKeyboardShown();
                    }
                } else {
                    if (keyboardShown) {
                        keyboardShown = false;
                        DebugLog.logWarning(TAG,"Keyboard Off");
                        onKeyboardHidden();
                    }
                    keyboardVisible = false;
                }
            }
        });
    }

    protected void onKeyboardHidden() {

    }

    protected void onKeyboardShown() {

    }

    private void focusField(EditText input) {
        input.setFocusable(true);
        keyboard.show();
    }

    private boolean onFieldTouched(EditText input, View view, MotionEvent event) {
        // Returning false lets the touch go on to normal handling. Half a second later the field
        // becomes focusable and the in-app keyboard opens.
        input.postDelayed(() -> focusField(input), 500);
        return false;
    }

    private boolean onTouchHideKeyboard(View i_view, View view, MotionEvent event) {
        Utilities.hideKeyboard(i_view, activity);
        return false;
    }

    protected void applyDialogStyle(Dialog dialog) {
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // With the app flag off the window gets a translucent dark background, otherwise a
        // transparent one.
        if (!App.getInstance().isEnabled()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        } else {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    protected void applyTheme() {
        if (!App.getInstance().isEnabled()) {
            // The Holo Light no-title style applies only when the app flag is off. It must be set
            // in onCreate, before the dialog is built.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light);
        }
    }

    protected void bindFocusKeyboard(EditText input) {
        input.setOnFocusChangeListener((view, hasFocus) -> onFocusGained(input, view, hasFocus));
    }

    // Input goes through the in-app number keyboard instead of the system one.
    protected void setupInputField(EditText input) {
        input.setOnFocusChangeListener((view, hasFocus) -> onFieldFocusChanged(input, view, hasFocus));
        // TYPE_NULL stops the system keyboard from opening for this field, and the hidden cursor
        // matches that. Keys arrive through the in-app keyboard instead.
        input.setInputType(InputType.TYPE_NULL);
        input.setCursorVisible(false);
        input.setOnTouchListener((view, event) -> onFieldTouched(input, view, event));
    }

    /**
     * Walks the view tree from the given view. Every view that is not an EditText, containers
     * included, hides the system keyboard on touch and loses any touch listener it had. The
     * listeners return false, so clicks and scrolling still work.
     */
    public void attachTouchListeners(View a_i_view) {
        if (!(a_i_view instanceof EditText)) {
            a_i_view.setOnTouchListener((View.OnTouchListener) (view, event) -> onTouchHideKeyboard(a_i_view, view, event));
        }

        if (a_i_view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) a_i_view).getChildCount(); i++) {
                View innerView = ((ViewGroup) a_i_view).getChildAt(i);

                attachTouchListeners(innerView);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        applyDialogStyle(dialog);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's locale to this context before subclasses load strings.
        App.getInstance().applyLocaleTo(getContext());
    }

    private void saveKeyboardHeight(int keyboardHeight) {
        if (keyboardHeight > 100) {
            this.keyboardHeight = keyboardHeight;
        }
    }

    public static void showProgress(Activity value){
        // Any indicator already showing is dismissed first, so a second call replaces it rather
        // than stacking another.
        hideProgress();
        progressDialog = KProgressHUD.create(value).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setDimAmount(0.5f);
        progressDialog.show();
    }

    public static void hideProgress(){
        if(progressDialog !=null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * The quantity one step up or down from the text of a quantity field, decimals allowed. Null
     * when the text is not a number, or when a step down would start from 1 or less, so the
     * quantity buttons never take it below 1.
     */
    protected static BigDecimal stepQuantity(String text, boolean up) {
        BigDecimal quantity;
        try {
            quantity = new BigDecimal(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        if (up) {
            return quantity.add(BigDecimal.ONE);
        }
        // compareTo ignores scale, so stepping down from either "1.0" or "1" gives null. Stepping
        // down from "3" gives 2, and stepping up from "2.5" gives 3.5.
        return quantity.compareTo(BigDecimal.ONE) <= 0 ? null : quantity.subtract(BigDecimal.ONE);
    }
}
