package com.norrevik.fabipda.service.pdanet;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.DebugLog;

import network.KdsWebSocketClient;

/**
 * The device's link to the store over the cloud, used instead of the LAN link
 * (network.LocalServiceSender) when the device is configured for the cloud API. It is the same
 * web socket client on the cloud API's host, so its state is the one the home screen shows.
 */
public class MyPdaLinkManager {
    private static final String TAG = "MyPdaLinkManager";
    private KdsWebSocketClient client;

    /**
     * Connects on the first call. Later calls reconnect a closed link; a link that is still
     * connecting is left alone.
     */
    public void start() {
        if (client == null) {
            client = new KdsWebSocketClient(RetrofitClients.getPosApiRetrofit().baseUrl().host());
            client.connect();
        } else if (KdsWebSocketClient.state == 0) {
            client.reconnect();
        }
    }

    /**
     * Sends the event as a message whose command is the event type and whose data is the JSON
     * text. An event sent while the link is down is dropped.
     */
    public void sendEvent(String data, String type) {
        if (client == null || !client.isOpen()) {
            DebugLog.logDebug(TAG, "Link down, event dropped " + type);
            return;
        }
        DmMessageLocalService message = new DmMessageLocalService();
        message.setCommand(type);
        message.setData(data);
        client.send(App.getInstance().getGson().toJson(message));
    }
}
