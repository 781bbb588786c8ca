package network;

import android.content.Intent;
import android.os.Handler;

import com.google.gson.Gson;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.NotificationHelper;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.model.sale.OrderItem;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

import broadcast.BroadcastActions;
import app.device.DeviceConfig;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;

/**
 * state is static and shared across clients: 0 after close() or a close, 1 while connect() starts, 2 once
 * opened. Every change is broadcast.
 */
public class KdsWebSocketClient extends WebSocketClient {
    /**
     * Static, so a change affects only clients built afterwards.
     */
    public static int port = 8887;
    public static int state = 0;
    public static final String TAG = "x3.d";

    private String host = "";
    protected Gson gson = App.getInstance().getGson();
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so a client must be
     * created on a thread that has one; retries run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * One fixed instance, so removeCallbacks in scheduleRetry and close can find a queued retry.
     */
    private Runnable retryTask = () -> retryConnect();

    /**
     * Volatile because close() runs on an app thread while onClose runs on the socket's thread.
     */
    private volatile boolean closedByApp = false;

    public KdsWebSocketClient(String host) {
        super(buildUri(host, port));
        this.host = host;
        // The library drops the connection if no pong arrives within 30 seconds, which leads to
        // onClose and a retry.
        setConnectionLostTimeout(30);
        DebugLog.logDebug(TAG, "Create WSclient " + host);
    }

    private static URI buildUri(String host, int port) {
        try {
            return new URI("ws://" + host + ":" + port);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A malformed host falls back to localhost on the same port rather than failing
            // construction.
            return URI.create("ws://" + "localhost" + ":" + KdsWebSocketClient.port);
        }
    }

    public static boolean isConnected() {
        return state == 2;
    }

    private void retryConnect() {
        DebugLog.logDebug(TAG, "Retry Run "+this.host);
        reconnect();
    }

    private void scheduleRetry() {
        DebugLog.logDebug(TAG, "Remove and Call");
        // Removing first keeps at most one retry queued, however many closes arrive.
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, 2000);
    }

    // xu ly thong bao mon da nau xong
    private void handleKdsDone (DmMessageLocalService message) {
        // The body is re-serialized and read as an OrderItem whose name and table fill the #name
        // and #table placeholders of the message text.
        OrderItem item = gson.fromJson(message.getBody().toString(), OrderItem.class);
        String title = App.getInstance().getResourceText(R.string.thongbao);
        String content = App.getInstance().getResourceText(R.string.kds_receive).replace("#name", item.getName()).replace("#table", item.getTableName());
        NotificationHelper notificationHelper = new NotificationHelper(App.getInstance());
        notificationHelper.sendAlarmNotification(title, content);
        // Setting KEYKDSNOTI and broadcasting KDS_UPDATE happen after the notification so
        // listeners see the stored flag.
        App.getInstance().getPreferences().putString("KEYKDSNOTI", "**");
        Utilities.broadcastValue(BroadcastActions.KDS_UPDATE, "");
    }

    // xu ly thong bao xac nhan no
    private void handleKdsResponse (DmMessageLocalService message) {
        OrderItem item = gson.fromJson(message.getBody().toString(), OrderItem.class);
        NotificationHelper notificationHelper = new NotificationHelper(App.getInstance());
        String title = App.getInstance().getResourceText(R.string.thongbao);
        String content = App.getInstance().getResourceText(R.string.kds_reponse_del).replace("#name", item.getName()).replace("#table", item.getTableName());
        // Any status other than ACCEPT, null included, takes the not-accepted text for #ans.
        if ("ACCEPT".equals(item.getStatus())) {
            content = content.replace("#ans", App.getInstance().getResourceText(R.string.accept_kds));
        } else {
            content = content.replace("#ans", App.getInstance().getResourceText(R.string.not_accept_kds));
        }
        notificationHelper.sendAlarmNotification(title, content);
        App.getInstance().getPreferences().putString("KEYKDSNOTI", "**");
        Utilities.broadcastValue(BroadcastActions.KDS_UPDATE, "");
    }

    public static void broadcastState() {
        Intent intent = new Intent();
        intent.setAction("CON_LOCAL_SV");
        // Receivers read the int state (0, 1 or 2) from KEY_DATA on action CON_LOCAL_SV.
        intent.putExtra("KEY_DATA", state);
        App.getInstance().dispatchLocalIntent(intent);
    }

    public static void broadcastMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("ACTION_LOCAL_SERVICE");
        intent.putExtra("KEY_DATA", message);
        App.getInstance().dispatchLocalIntent(intent);
    }

    @Override
    public void close() {
        // Set before super.close() so the onClose it triggers does not schedule a retry.
        closedByApp = true;
        super.close();
        setState(0);
        // Drops a retry that an earlier drop may already have queued.
        handler.removeCallbacks(retryTask);
    }

    @Override
    public void connect() {
        // Cleared so later unplanned drops retry again.
        closedByApp = false;
        setState(1);
        super.connect();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        DebugLog.logWarning(TAG, "Closed " + reason);
        // Every close schedules a retry, remote or not, unless close() was called.
        setState(0);
        if (!closedByApp) {
            scheduleRetry();
        }
    }

    @Override
    public void onError(Exception ex) {
        DebugLog.logWarning(TAG, "Error " + ex.getMessage());
    }

    @Override
    public void onMessage(String message) {
        DebugLog.logDebug(TAG, "Message recei " + message);
        // Listeners get every message, including ones that fail to parse or carry unhandled
        // commands.
        broadcastMessage(message);
        String messageId = "";
        try {
            // messageId is captured before dispatch, so a failure inside a handler still echoes
            // the sender's id.
            DmMessageLocalService parsed = gson.fromJson(message, DmMessageLocalService.class);
            messageId = parsed.getMessageId();
            dispatch(parsed);
        } catch (Exception e) {
            try {
                e.printStackTrace();
                DmMessageLocalService result = new DmMessageLocalService();
                // The error reply carries code 520 and the exception message; a failure while
                // sending it is only logged.
                result.setCode(520);
                result.setMessageId(messageId);
                result.setData(e.getMessage());
                send(gson.toJson(result));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        DebugLog.logWarning(TAG, "Opened");
        setState(2);
        DmMessageLocalService message = new DmMessageLocalService();
        // Registration is the first message on each new connection; its param is the device's
        // enableTabKds setting as text.
        message.setCommand(DmMessageLocalService.REGISTER_DEVICE);
        message.setParam(DeviceConfig.getInstance().getEnableTabKds() + "");
        DebugLog.logWarning(TAG,"messageRegister: " + App.getInstance().getGson().toJson(message));
        send(App.getInstance().getGson().toJson(message));
        SynService.sendStringMessage("");
    }

    public String getHost() {
        // Never returns null.
        return this.host == null ? "" : this.host;
    }

    protected void dispatch(DmMessageLocalService message) {
        // Only these two commands are acted on; every other message was already broadcast in onMessage.
        if ("KDS_DONE_SALE_DETAIL".equals(message.getCommand())) {
            handleKdsDone(message);
        } else if ("KDS_RESPONSE_DEL".equals(message.getCommand())) {
            handleKdsResponse(message);
        }
    }

    public void setState(int newState) {
        DebugLog.logDebug(TAG, "state connect " + state + " => " + newState);
        // The write goes to the static field, so it changes the state every client and receiver
        // sees.
        this.state = newState;
        broadcastState();
    }
}
