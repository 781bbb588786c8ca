/*
 * Sends requests to a local server through SynService and matches each reply to its caller.
 * sendWithTimeout gives every request a unique id, stores its callback and a RequestTimer under
 * that id, and drops any request still pending for the same command. Replies come back as local
 * broadcasts with action ACTION_LOCAL_SERVICE. handleBroadcast first runs the side effect tied to
 * the commands it knows, then removes the callback and timer for the reply's id and reports
 * success or failure. If no reply comes, the timer reports a timeout and removes the entries
 * instead.
 */
package com.norrevik.fabipda.service.localserver.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.NotificationHelper;
import com.norrevik.fabipda.bussiness.OutOfStockTrackBussiness;
import com.norrevik.fabipda.model.item.ItemStock;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalApiManager {
    private final static String TAG = "com.norrevik.fabipda.service.localserver.api.a";
    private Context context;
    /**
     * Both maps are keyed by the message id string and hold at most one entry per pending request.
     * They stay in step because every path removes from both.
     */
    private Map callbacks = new HashMap();
    private Map timers = new HashMap();
    /**
     * Static, so ids keep increasing across every instance in the process.
     */
    private static long lastMessageId;
    private LocalBroadcastReceiver receiver;

    public LocalApiManager(Context iContext) {
        context = iContext;
        registerReceiver();
    }

    private void handleBroadcast(Intent i) {
        String data = i.getStringExtra("KEY_DATA");
        if (!TextUtils.isEmpty(data)) {
            try {
                // Parsing or side-effect failures jump to the catch before the pending entries are
                // removed, so the waiting request ends later with the timeout error instead.
                DmMessageLocalService message = App.getInstance().getGson().fromJson(data, DmMessageLocalService.class);
                //lock table
                if ("BROAD_LOCKTABLE".equals(message.getCommand())) {
                    broadcastLockTable(message.getData().toString());
                } else if ("BROAD_TABLESTATE".equals(message.getCommand())) {
                    broadcastTableState(message);
                } else if ("BROAD_OUT_STOCK".equals(message.getCommand())) {
                    handleOutOfStock(message);
                } else if ("PROCESS_O2O_ORDER".equals(message.getCommand())) {
                    processO2oOrder(message);
                } else if (DmMessageLocalService.REGISTER_DEVICE.equals(message.getCommand())) {
                    storeServerKey(message);
                }

                // Side effects above ran whether or not a caller is waiting. An id with no pending
                // entry, such as a reply that arrives after its timeout, stops here.
                ResponseCallback responseCallback = (ResponseCallback) callbacks.remove(message.getMessageId());
                RequestTimer current = (RequestTimer) timers.remove(message.getMessageId());
                DebugLog.logDebug(TAG, "Call back to api " + message.getMessageId() + "/ " + message.getCommand() + "/" + message.getParam() + "/ " + current + "/map=>" + callbacks.size() + "/" + timers.size());
                if (current != null) {
                    // Cancelling keeps the timer from raising a timeout error after the reply has
                    // been delivered.
                    current.cancel();
                }
                if (responseCallback != null) {
                    // A reply reporting that the sale table is not locked is passed to the caller
                    // as an error, not a success.
                    if (message.isSaleTableNotLocked()) {
                        responseCallback.onError(new ApiException(new Throwable("Not Connect Local Server")));
                    } else {
                        responseCallback.onSuccess(message);
                    }
                }
            } catch (Exception e) {
                DebugLog.logDebug(TAG, "Excepton " + e.getMessage());
            }
        }
    }

    /**
     * Clears shown notifications, sends the two action broadcasts and resets the sync state. These
     * are the same broadcasts a pushed order request triggers.
     */
    private void processO2oOrder(DmMessageLocalService message) {
        new NotificationHelper(App.getInstance()).cancelNotifications();
        BroadcastSender.sendSecondaryAction();
        BroadcastSender.sendPrimaryAction();
        App.getInstance().getSyncBussiness().reset();
    }

    public static void handleOutOfStock(DmMessageLocalService message) {
        new OutOfStockTrackBussiness(App.getInstance())
                .updateFromJson(message.getData().toString());
        // handle out of stock notification
        String stockListJson = message.getParam();
        // Nothing is shown when param is empty. A param that fails to parse leaves both lists
        // empty, which also ends at the early return below.
        if (!TextUtils.isEmpty(stockListJson)) {
            NotificationHelper notificationHelper = new NotificationHelper(App.getInstance());
            ArrayList<String> stNameList = new ArrayList<>();
            ArrayList<String> liveNameList = new ArrayList<>();
            try {
                ItemStock itemStock = App.getInstance().getGson().fromJson(stockListJson, ItemStock.class);
                stNameList.addAll(itemStock.getOutStockList());
                liveNameList.addAll(itemStock.getLiveList());
            } catch (Exception e) {
            }
            DebugLog.logDebug(TAG, "param out of stock " + stockListJson);
            String title = App.getInstance().getResourceText(R.string.out_of_stock_message);
            // #name is replaced by the list's text form, so items Tea and Cake give [Tea, Cake].
            String stMess = App.getInstance().getResourceText(R.string.ds_out_of_st).replace("#name", "" + stNameList);
            stMess = stNameList.isEmpty() ? "" : stMess;

            String liveMess = App.getInstance().getResourceText(R.string.ds_live_of_st).replace("#name", "" + liveNameList);
            liveMess = liveNameList.isEmpty() ? "" : liveMess;

            if (TextUtils.isEmpty(stMess) && TextUtils.isEmpty(liveMess)) {
                return;
            }

            // With only one list filled, the other half is empty and the text ends or starts with
            // the line break.
            notificationHelper.sendPrintNotification(title, stMess + "\n" + liveMess);
        }
    }

    public static void broadcastLockTable(String data) {
        Intent lock = new Intent("BROAD_LOCKTABLE");
        lock.putExtra("KEY_DATA", data);
        App.getInstance().dispatchLocalIntent(lock);
    }

    private void broadcastTableState(DmMessageLocalService message) {
        Intent tableMap = new Intent("BROAD_TABLESTATE");
        tableMap.putExtra("KEY_DATA", message);
        App.getInstance().dispatchLocalIntent(tableMap);
    }

    public static void storeServerKey(DmMessageLocalService message) {
        // Concatenation stores a null data as the text "null" instead of throwing.
        App.getInstance().getPreferences().putString("KEY_SERVER", message.getData() + "");
    }

    /**
     * Sends the message with the default 30 second timeout.
     */
    public void send(DmMessageLocalService message, ResponseCallback callback) {
        sendWithTimeout(message, callback, 30 * 1000);
    }

    public void sendWithTimeout(DmMessageLocalService message, ResponseCallback callback, long timeout) {
        // Only one request per command is kept: the older one is dropped and its callback is never
        // called.
        cancelPending(message.getCommand());
        // The id is the current time in milliseconds, for example "1700000000000", raised past the
        // last id when needed so it is unique. Replies must carry it back so they reach this callback.
        long messageId = Math.max(System.currentTimeMillis(), lastMessageId + 1);
        // If two sends fall in the same millisecond 1000, the first gets 1000 and the second 1001.
        lastMessageId = messageId;
        message.setMessageId(messageId + "");
        // Registered before sending so the reply finds its callback.
        callbacks.put(message.getMessageId(), callback);
        DebugLog.logDebug(TAG, "Current id " + " " + message.getMessageId() + "/" + message.getCommand() + "/" + message.getParam());
        SynService.sendStringMessage(App.getInstance().getGson().toJson(message));
        // The interval equals the duration, so the timer only matters for onFinish after timeout
        // milliseconds.
        RequestTimer cdt = new RequestTimer(timeout, timeout, message.getMessageId()) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                DebugLog.logDebug(TAG, "Finish timeout " + getRequestId() + "/" + getAction() + "/" + getPayload() + "/" + this);
                String mess = App.getInstance().getResourceText(R.string.time_out_local);
                ApiException exception = new ApiException(mess, 0, mess);
                ResponseCallback back = (ResponseCallback) callbacks.get(getRequestId());
                if (back != null) {
                    back.onError(exception);
                }
                // After the error is delivered both entries go, so no second result reaches the
                // caller.
                callbacks.remove(getRequestId());
                timers.remove(getRequestId());
            }
        };
        cdt.setPayload(message.getParam());
        cdt.setAction(message.getCommand());
        cdt.start();
        timers.put(message.getMessageId(), cdt);
    }

    protected void registerReceiver() {
        receiver = new LocalBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOCAL_SERVICE");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Forgets every pending request, so no callback from before this call is reached by a reply or
     * a timeout.
     */
    public void clearPending() {
        callbacks.clear();
        timers.clear();
    }

    public void cancelPending(String action) {
        // Iterates over a copy because entries are removed from timers inside the loop.
        ArrayList<RequestTimer> listP = new ArrayList(timers.values());
        for (RequestTimer cur : listP) {
            if (cur.getAction().equals(action)) {
                cur.cancel();
                timers.remove(cur.getRequestId());
                callbacks.remove(cur.getRequestId());
                DebugLog.logDebug(TAG, "Remove remove");
            }
        }
        listP.clear();
    }

    /**
     * Each request gets at most one of these calls, and none if it is cancelled or cleared first.
     */
    public interface ResponseCallback {
        void onSuccess(DmMessageLocalService data);

        void onError(ApiException error);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    }
}
