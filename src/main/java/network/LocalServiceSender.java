/*
 * Queues outgoing strings and sends them over one static KdsWebSocketClient shared by all
 * instances, or broadcasts a locally built reply when that socket is not open. enqueue adds a
 * message and sends the head at once; each send removes it and schedules another flush 100 ms
 * later, so leftovers drain one at a time until the list is empty. setHost creates, replaces or
 * keeps the client according to the configured IP. enqueue, setHost and sending all do nothing
 * while Utilities.isConfigured() returns true.
 */
package network;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;

import java.util.ArrayList;

public class LocalServiceSender {
    private static final String TAG = "x3.b";
    /**
     * Static, so setHost on any instance changes the socket every sender uses.
     */
    private static KdsWebSocketClient client;

    private Handler handler;
    /**
     * Holds String messages in arrival order; only index 0 is ever sent.
     */
    private ArrayList pending;

    public LocalServiceSender() {
        super();
        pending = new ArrayList();
        handler = new Handler();
        DebugLog.logDebug(TAG, "Create contrus");
    }

    private void retryFlush() {
        flushPending();
    }

    private void sendLocally(String data) {
        Gson gson = App.getInstance().getGson();
        // No connected server: answer the message locally
        DmMessageLocalService message = gson.fromJson(data, DmMessageLocalService.class);
        // The reply reuses the parsed request and marks code and data with -111, clearing the sale
        // and printer fields before broadcasting it as if it came from the server.
        message.setCode(-111);
        message.setData(-111);
        message.setSaleOts(null);
        message.setSaleChange(null);
        message.setPrinterList(null);
        KdsWebSocketClient.broadcastMessage(gson.toJson(message));
    }

    private void flushPending() {
        if(pending.size() == 0) {
            return;
        }
        String message = (String) pending.get(0);
        sendMessage(message);
    }

    private void sendMessage(String data) {
        // Returning here leaves the message in pending, unsent and unanswered.
        if (Utilities.isConfigured()) {
            return;
        }
        if(null != client && client.isOpen()){
            DebugLog.logDebug(TAG, "Send from Client to SV: " + data);
            client.send(data);
        } else {
            // With no client, or isOpen() false, the message is answered locally rather than kept for
            // later.
            sendLocally(data);
        }
        // ArrayList.remove(Object) drops the first equal string, so one of two identical messages
        // stays for the next flush.
        pending.remove(data);
        // Each send schedules one more flush; flushPending stops the chain once pending is empty.
        handler.postDelayed(() -> retryFlush(), 100);
    }

    public void enqueue(String data) {
        if (Utilities.isConfigured()) {
            return;
        }
        // Null or empty data is not queued, but the flush still runs to push older messages.
        if (!TextUtils.isEmpty(data)) {
            pending.add(data);
        }
        flushPending();
    }

    public void setHost(DeviceConfig config) {
        if (Utilities.isConfigured()) {
            return;
        }
        if(null == client){
            // No client is created until an IP address is configured.
            if(TextUtils.isEmpty(config.getIpAddress())) return;
            client = new KdsWebSocketClient(config.getIpAddress());
        } else {
            // The same host keeps the current socket; a null IP never equals the host, so it
            // replaces the client.
            if(client.getHost().equals(config.getIpAddress())) return;
            // close(1, ...) sends a close frame with that code; the following override close()
            // marks the close as intended, so the old client does not retry.
            client.close(1, "Change host");
            client.close();
            client = new KdsWebSocketClient(config.getIpAddress());
        }
        client.connect();
    }
}
