/*
 * Handles a tapped push notification by reading the serialized PushMessage under KEY_DATA, acting
 * on its type, and then closing. onCreate locks landscape when the app reports enabled, starts a
 * sync and loads the session before handling the message. The NEW_ORDER branch reads that session,
 * so it must be set first. Each path, including a null message, ends in finish.
 */
package com.norrevik.fabipda.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.session.Session;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.PushMessage;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.Utilities;

import common.Analytics;
import common.AnalyticsEvents;

public class NotificationActivity extends AppCompatActivity {
    private Session session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (App.getInstance().isEnabled()) {
            // The orientation is requested before super.onCreate, so the first layout is already
            // in landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        App.getInstance().getSyncBussiness().sync();
        PushMessage msg = (PushMessage) getIntent().getSerializableExtra("KEY_DATA");
        // This must be assigned before handleNotification runs, because the NEW_ORDER case calls
        // session.isLoggedIn().
        session = App.getInstance().getConfigManager();
        handleNotification(msg);
    }

    private void handleNotification(PushMessage msg) {
        if (msg != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            switch (msg.getType()) {
                case "UPDATE":
                    if (msg.hasUrl()) {
                        Utilities.openUrl(this, msg.getUrl());
                    } else {
                        Utilities.openAppStore(this);
                    }
                    break;
                // NEW_URL swaps the splash intent for a web view intent that carries the URL.
                case "NEW_URL":
                    intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("KEY_DATA", msg.getUrl());
                    // falls through to start the web view
                default:
                    // Unknown types reach this case with the untouched intent and open
                    // SplashActivity.
                    startActivity(intent);
                    break;
                // The switch still matches these labels even though they follow default in the
                // source. They only send a broadcast and open no screen.
                case "REQUEST_SERVICE_OPEN":
                case "REQUEST_ORDER_OPEN":
                    BroadcastSender.sendActionG();
                    break;
                case "NEW_ORDER":
                    // When the user is not logged in, a NEW_ORDER message opens nothing.
                    if (session.isLoggedIn()) {
                        Intent homeIntent = Utilities.createHomeIntent(this);
                        homeIntent.putExtra("TYPE", "NEW_ORDER");
                        startActivity(homeIntent);
                    }
                    break;
            }
            // The event is logged for every non-null message, including unknown types, but not for
            // a null message.
            Analytics.logEvent(AnalyticsEvents.eventCategory, AnalyticsEvents.eventAction);
            finish();
        } else {
            finish();
        }
    }
}
