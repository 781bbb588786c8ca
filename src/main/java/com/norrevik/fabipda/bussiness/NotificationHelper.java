/*
 * Posts three kinds of system notifications: one built from a PushMessage that opens
 * NotificationActivity, an alarm that opens SplashActivity, and a print notice. Each public send
 * method first runs acquireWakeLock and then releaseWakeLock on the shared wakeLock field. It then
 * builds a Notification and posts it through the cached NotificationManager, under an id that
 * decides which earlier notification it replaces. On Android O and newer each builder registers
 * its channel before building: the alarm and PushMessage notifications share the default channel
 * id, while print notices use the app package name as their channel.
 */
package com.norrevik.fabipda.bussiness;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.NotificationActivity;
import com.norrevik.fabipda.activities.SplashActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.PushMessage;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.Utilities;

public class NotificationHelper {

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Holds a lock only between acquireWakeLock and releaseWakeLock; it is null before the first
     * acquire and after every release.
     */
    private PowerManager.WakeLock wakeLock;

    private static final String WAKE_LOCK_TAG =
            "com.norrevik.fabipda.bussiness.r";

    private PrefsHelper notifyHelper;

    private AlarmManager alarmManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notifyHelper = new PrefsHelper(context);
        notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Releases any lock this helper still holds before making a new one, so repeated calls do not
     * pile up locks on this instance. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen
     * on when acquired, and ON_AFTER_RELEASE keeps it lit briefly after release. acquire() is
     * given no timeout, so the lock stays until releaseWakeLock runs.
     */
    public void acquireWakeLock(Context context) {
        if (wakeLock != null) {
            wakeLock.release();
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        wakeLock = powerManager.newWakeLock(
                PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG);
        wakeLock.acquire();
    }

    /**
     * Setting the field to null after release lets a second call skip release, since releasing a
     * lock that is no longer held throws.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }


    public void cancelNotifications() {
        notificationManager.cancelAll();
    }

    private void showModelNotification(PushMessage model) {
        // Taking and at once dropping the wake lock wakes the screen, which ON_AFTER_RELEASE keeps
        // lit for a moment while the notification appears.
        this.acquireWakeLock(context);
        this.releaseWakeLock();
        // The id is the hash of the message id, so a later message with the same id replaces the
        // earlier entry instead of adding one.
        notificationManager.notify(model.getId().hashCode(), buildModelNotification(model));
    }

    private Notification buildAlarmNotification(String title, String content) {

        Intent notificationIntent1 = new Intent(App.getInstance(),
                SplashActivity.class);

        // Truncating the current time to int gives a request code that changes between calls, so
        // FLAG_UPDATE_CURRENT does not rewrite an earlier alarm's PendingIntent; two calls a
        // millisecond apart get codes differing by one.
        int requestId = (int) System.currentTimeMillis();
        PendingIntent intent = PendingIntent.getActivity(context, requestId, notificationIntent1,
                Utilities.addImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Same channel id as buildModelNotification, so on O and newer both register one channel;
        // re-registering an existing channel updates its name (print here, app_name there), and
        // both ask for high importance.
        String channelId = App.getInstance()
                .getResourceText(R.string.default_notification_channel_id);
        String channelName = context.getString(R.string.print);
        NotificationCompat.Builder builder;

        // Only channel registration depends on the API level; both branches build the same
        // notification, and older platforms ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            // setOngoing blocks swipe dismissal while setAutoCancel removes the notification on
            // tap, and setTimeoutAfter(30000) cancels it after 30 seconds on O and newer. The
            // vibrate array alternates wait and buzz at 1000 ms each (wait, buzz, wait, buzz,
            // wait), but on O and newer the channel settings govern vibration.
            builder = new NotificationCompat.Builder(context,
                    channelId)
                    .setOngoing(true).setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory("alarm")
                    .setContentIntent(intent)
                    .setTimeoutAfter(30000)
                    .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle())
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        } else {
            // Without channels, PRIORITY_MAX is what ranks this alarm on pre-O systems.
            builder = new NotificationCompat.Builder(context,
                    channelId)
                    .setOngoing(true).setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory("alarm")
                    .setContentIntent(intent)
                    .setTimeoutAfter(30000)
                    .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle())
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        return builder.build();


    }

    private Notification buildPrintNotification(String title, String content) {

        Intent notificationIntent1 = new Intent();

        int requestId = (int) System.currentTimeMillis();
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code before
        // this one is made.
        PendingIntent intent = PendingIntent.getActivity(context, requestId, notificationIntent1,
                Utilities.addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));

        // The app package name as channel id keeps print notices on a channel separate from the
        // default one used by the other two builders.
        String channelId = Utilities.getAppPackageName(context);
        String channelName = context.getString(R.string.print);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context,
                    channelId)
                    .setOngoing(true).setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("alarm")
                    .setContentIntent(intent)
                    .setTimeoutAfter(30000)
                    .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle())
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        } else {
            builder = new NotificationCompat.Builder(context,
                    channelId)
                    .setOngoing(true).setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("alarm")
                    .setContentIntent(intent)
                    .setTimeoutAfter(30000)
                    .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle())
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        return builder.build();


    }

    private Notification buildModelNotification(PushMessage model) {
        Intent notificationIntent = new Intent(context,
                NotificationActivity.class);
        // putExtra accepts the model only as a Serializable or Parcelable, which PushMessage
        // therefore is.
        notificationIntent.putExtra("KEY_DATA", model);
        int requestId = (int) System.currentTimeMillis();
        PendingIntent intent = PendingIntent.getActivity(context, requestId, notificationIntent,
                Utilities.addImmutableFlag(PendingIntent.FLAG_CANCEL_CURRENT));

        String channelId = App.getInstance()
                .getResourceText(R.string.default_notification_channel_id);
        String channelName = context.getString(R.string.app_name);
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            // The channel is raised from IMPORTANCE_NONE to high before registration, so a newly
            // created channel is registered at high importance.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context,
                    channelId)
                    .setOngoing(true).setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(model.getTitle())
                    .setContentText(model.getMessage())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("alarm")
                    .setContentIntent(intent)
                    .setTimeoutAfter(30000)
                    .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle())
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        } else {
            builder = new NotificationCompat.Builder(context,
                    channelId)
                    .setOngoing(true).setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle(model.getTitle())
                    .setContentText(model.getMessage())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("alarm")
                    .setContentIntent(intent)
                    .setTimeoutAfter(30000)
                    .setAutoCancel(true).setStyle(new NotificationCompat.BigTextStyle())
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        return builder.build();

    }

    public void sendModelNotification(PushMessage model) {
        showModelNotification(model);
    }

    public void sendAlarmNotification(String title, String content) {
        this.acquireWakeLock(context);
        this.releaseWakeLock();
        // onAlarmReceived runs before the notification is built, so it has already run even if
        // building or posting fails.
        App.getInstance().getSyncBussiness().onAlarmReceived();
        // The id is the hash of the content text, so two alarms with identical content share one
        // entry and the later replaces the earlier; a null content throws a NullPointerException
        // here and nothing is posted.
        notificationManager.notify(content.hashCode(), buildAlarmNotification(title, content));
    }

    public void sendPrintNotification(String title, String content) {
        this.acquireWakeLock(context);
        this.releaseWakeLock();
        // The fixed id 22 makes each print notice replace the previous one, so this path shows at
        // most one at a time.
        notificationManager.notify(22, buildPrintNotification(title, content));
    }


    /**
     * Same effect as cancelNotifications: cancelAll removes every notification this app has
     * posted, including those from other code paths.
     */
    public void clearNotifications() {
        cancelNotifications();
    }
}
