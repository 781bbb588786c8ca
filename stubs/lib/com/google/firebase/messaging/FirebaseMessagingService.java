// Stand-in for Firebase Messaging's FirebaseMessagingService, which no registry serves: only the
// members the app calls. There is no push service here; a run or test delivers a push by calling
// onMessageReceived(new RemoteMessage(data)) on the service, as the messaging service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** Called for each push message delivered to this app. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when a new registration token is issued for this app. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
