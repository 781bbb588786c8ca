/*
 * Common base for the app's activities. onCreate sets up the fragment manager, preferences, a
 * handler, the session object and a local logout receiver, and onDestroy removes that receiver
 * again. Subclasses place screens through showFragment, use showProgress and hideProgress for one
 * spinner, and can opt in to keyboard tracking with listenForKeyboard, after which onKeyboardShown
 * and onKeyboardHidden fire once per change. Resume and pause flip a static App flag, every touch
 * drops the soft keyboard, and window transitions are turned off on open and on finish.
 */
package com.norrevik.fabipda.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.DataHelper;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.Utilities;
import com.kaopiz.kprogresshud.KProgressHUD;

import common.Analytics;
import broadcast.BroadcastActions;
import app.device.DeviceConfig;

public class BaseActivity extends AppCompatActivity {

    protected String tag = getClass().getSimpleName();
    protected FragmentManager fragmentManager;
    /**
     * Updated on every layout pass that checkKeyboardVisibility sees; true while more than the
     * threshold is hidden at the bottom.
     */
    protected boolean keyboardShowing;
    /**
     * Edge flag, so the shown and hidden hooks fire once per transition and not on every layout
     * pass.
     */
    protected boolean keyboardWasShown = false;
    /**
     * Last measured height above 100 px, also written to preferences under HEIGHT_KEY.
     */
    protected int keyboardHeight;
    protected FragmentTransaction fragmentTransaction;
    protected PrefsHelper prefs;
    protected Handler handler;
    protected DataHelper userSession;
    private LogoutReceiver logoutReceiver;
    /**
     * Raw height from the latest check, kept even when it is below the keyboard threshold.
     */
    int currentKeyboardHeight = 0;
    /**
     * Holds at most one spinner, because showProgress dismisses the old one before it creates
     * another.
     */
    protected KProgressHUD progressHud;


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Chooses the phone or tablet loading activity from the DeviceConfig flag; both wait briefly
     * and then start SplashActivity.
     */
    private void openLoadingScreen() {
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            LoadingDunmyPhoneActivity.launch(this);
        } else {
            LoadingDunmyActivity.launch(this);
        }
    }

    /**
     * Heights of 100 px or less are ignored, but the only caller passes values above 144, so each
     * of its calls stores the height.
     */
    private void saveKeyboardHeight(int height) {
        if (height > 100) {
            keyboardHeight = height;
            prefs.putInt("HEIGHT_KEY", height);
        }
    }

    /**
     * Measures how much of the root view lies below the visible window frame. For example, a root
     * height of 1920 and a visible bottom of 1200 give 720, which is above 144, so the keyboard
     * counts as shown and 720 is saved. A later pass with bottom 1920 gives 0 and fires the hidden
     * hook once.
     */
    private void checkKeyboardVisibility(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        int screenHeight = view.getRootView().getHeight();
        int tmpKeyboardHeight = screenHeight - r.bottom;
        currentKeyboardHeight = tmpKeyboardHeight;
        if (currentKeyboardHeight > 90 * 1.6) {
            // more than 144 pixels hidden at the bottom is taken to be the keyboard
            keyboardShowing = true;
            saveKeyboardHeight(tmpKeyboardHeight);

            if (!keyboardWasShown) {
                keyboardWasShown = true;
                DebugLog.logWarning("Keyboard", " Keyboard show");
                onKeyboardShown();
            }
        } else {
            if (keyboardWasShown) {
                keyboardWasShown = false;
                DebugLog.logWarning("Keyboard.", "Keyboard Off");
                onKeyboardHidden();
            }
            keyboardShowing = false;
        }
    }

    protected void onKeyboardShown() {
    }

    protected void onKeyboardHidden() {
    }

    /**
     * Runs the keyboard check after every global layout of the view's tree; the shown and hidden
     * hooks are only reached once a subclass calls this.
     */
    protected void listenForKeyboard(View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            checkKeyboardVisibility(view);
        });
    }

    /**
     * Registered in onCreate and removed in onDestroy, so a logout broadcast still reaches a
     * stopped activity.
     */
    private void registerLogoutReceiver() {
        logoutReceiver = new LogoutReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_LOGOUT);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(logoutReceiver, filter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(logoutReceiver);
    }

    /**
     * Does something only when the config manager reports it is not initialized; otherwise the
     * broadcast has no effect. The main and login screens start SplashActivity before they finish,
     * and any other activity simply finishes.
     */
    protected void handleLogout() {
        DebugLog.logWarning(tag, "LogOut==");
        if (!App.getInstance().getConfigManager().isInitialized()) {
            if (this instanceof MainActivity
                    || this instanceof LoginActivity) {
                startActivity(new Intent(this, SplashActivity.class));
            }
            finish();
        }
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleLogout();
        }
    }

    public void hideProgress() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
    }

    /**
     * The spinner is attached to the activity passed in, which need not be this one, and it dims
     * the background by half.
     */
    public void showProgress(Activity activity) {

        hideProgress();
        progressHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setDimAmount(0.5f);

        progressHud.show();

    }


    /**
     * Replaces whatever occupies containerId. The four animations map to enter, exit, pop-enter
     * and pop-exit, so going back reverses the slide. Back stack entries get no name. This needs
     * fragmentManager from onCreate.
     */
    public void showFragment(Fragment fragment, int containerId, boolean addToBackStack, boolean transition) {
        fragmentTransaction = fragmentManager.beginTransaction();
        if (transition) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right);
        }
        fragmentTransaction.replace(containerId, fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    /**
     * Goes straight to the framework's default back handling and skips subclass overrides such as
     * CateActivity's routing to the fragment.
     */
    public void navigateBack() {
        super.onBackPressed();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch event, moves included, so touching anywhere closes the keyboard;
        // the event is still dispatched as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources make the activity close with no transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Performs the default back handling first and then hides the keyboard through the given root
     * view.
     */
    public void onBackPressFinishHidenKey(android.view.View rootView) {
        super.onBackPressed();
        Utilities.hideKeyboard(rootView, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(tag, "OnCreate " + savedInstanceState);
        // Called before super.onCreate to suppress the opening transition, matching what finish
        // does on close.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The fragment manager and preferences must exist before subclasses call showFragment or
        // the keyboard check, which both depend on them.
        this.fragmentManager = getSupportFragmentManager();
        prefs = new PrefsHelper(this);
        handler = new Handler();
        userSession = App.getInstance().getOrderBussiness();
        registerLogoutReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        DebugLog.logDebug(tag,
                "Ondes troy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Because the outgoing activity pauses before the incoming one resumes, the flag is true
        // while any activity built on this class is in the foreground.
        App.setInitialized(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.setInitialized(true);
        Analytics.onActivityResume();
        // The locale is reapplied on each resume, so a language change made on another screen
        // shows when the user returns.
        App.getInstance().applyLocaleTo(this);
    }

    /**
     * Restarts the flow through a loading screen that hands over to SplashActivity.
     */
    public void reload() {
        DebugLog.logDebug(tag, "Reload");
        openLoadingScreen();
    }
}
