package common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Static facade over the analytics service. Calls made before init are dropped.
 */
public class Analytics {

    private static FirebaseAnalytics analytics;

    public static void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Logs an event with one "value" parameter, e.g. ("EXCEPTION", "ERROR_DB").
     */
    public static void logEvent(String event, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        log(event, params);
    }

    public static void logEvent() {
        log("order_sent", null);
    }

    public static void logSuccess() {
        log("sync_success", null);
    }

    public static void logPayment() {
        log("payment", null);
    }

    public static void logOrderOpened() {
        log("o2o_order_opened", null);
    }

    public static void logCallWaiterOpened() {
        log("o2o_call_waiter_opened", null);
    }

    public static void trackClick() {
        log("o2o_click", null);
    }

    public static void onMainResume() {
        log("main_resume", null);
    }

    public static void onActivityResume() {
        log("activity_resume", null);
    }

    /**
     * Forgets the user and the events collected so far, e.g. when the device changes store.
     */
    public static void reset() {
        if (analytics != null) {
            analytics.resetAnalyticsData();
        }
    }

    private static void log(String event, Bundle params) {
        if (analytics != null) {
            analytics.logEvent(event, params);
        }
    }
}
