/*
 * Receives push messages and keeps the device's push token in preferences. On creation it asks for
 * the current token and may subscribe to the UP_GLOBAL topic. Each incoming data payload becomes a
 * PushMessage, triggers two broadcasts when it is an order request, and is then shown as a
 * notification and logged. Token refreshes from onNewToken and the token fetched at creation both
 * write the same KEY_PUSH_TOKEN entry, so whichever result lands last is kept.
 */
package com.norrevik.fabipda.service;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.NotificationHelper;
import com.norrevik.fabipda.model.PushMessage;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.PrefsHelper;

import java.util.Map;

import common.Analytics;
import common.AnalyticsEvents;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Read once when the service object is built, so the App singleton must already exist by then.
     */
    private PrefsHelper prefs = App.getInstance().getPreferences();

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> storeTokenResult(task));

        // Subscribe to the global topic
        if (!prefs.getBoolean("UP_GLOBAL", false)) {
            FirebaseMessaging.getInstance().subscribeToTopic("UP_GLOBAL")
                    .addOnCompleteListener(task -> onTopicSu(task));
        }
    }

    private static void onTopicSu(Task<Void> task) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any failure while handling a payload is printed and dropped, so the message is lost
        // without stopping the service. One such failure is a non-text value in title, type or
        // message.
        try {
            handlePushData(remoteMessage.getData());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void handlePushData(Map data) {
        // The whole payload is read by the message's JSON names (id, url, ...); fillMessage then
        // sets the text fields.
        PushMessage pushObject = (PushMessage) App.getInstance().fromJson(App.getInstance().getGson().toJson(data), PushMessage.class);
        fillMessage(pushObject, data);
        // Runs after fillMessage, since the type checked here comes from the raw map.
        if (PushMessage.isOrderRequest(pushObject.getType())) {
            BroadcastSender.sendSecondaryAction();
            BroadcastSender.sendPrimaryAction();
        }

        new NotificationHelper(this).sendModelNotification(pushObject);
        Analytics.logEvent(AnalyticsEvents.EVENT_PUSH_RECEIVED, AnalyticsEvents.PARAM_PUSH_TYPE);
    }

    private void fillMessage(PushMessage message, Map data) {
        message.setTitle((String) data.get("title"));
        message.setType((String) data.get("type"));
        message.setMessage((String) data.get("message"));
    }

    @Override
    public void onNewToken(String token) {
        DebugLog.logDebug("MyFirebaseMsgService", "Refreshed token: " + token);
        App.getInstance().getPreferences().putString("KEY_PUSH_TOKEN", token);
        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {
    }

    private static void storeTokenResult(Task<String> task) {
        // A failed fetch leaves any earlier stored token in place.
        if (!task.isSuccessful()) {
            return;
        }
        String token = (String) task.getResult();
        App.getInstance().getPreferences().putString("KEY_PUSH_TOKEN", token);
    }
}
