// Server stand-in for tests and runs (not the real server): the POS server's web socket, which
// answers DmMessageLocalService requests under their message id and pushes server events.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer.ApiError;

import static stubserver.StubState.arr;
import static stubserver.StubState.obj;
import static stubserver.StubState.str;

/**
 * Messages are DmMessageLocalService JSON. A reply keeps the request's id and command, carries
 * code 200 on success or the error's status code with its message as data, and sends
 * structured data as JSON text, which the app parses from data.toString().
 */
class LanSocket extends WebSocketServer {
    private final StubState state;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    LanSocket(InetSocketAddress address, StubState state) {
        super(address);
        this.state = state;
        setReuseAddr(true);
    }

    void startAndWait() {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
                throw new IllegalStateException("The web socket did not start: " + startError, startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    int boundPort() {
        return getPort();
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends a server event to every connected client. */
    void push(JsonObject message) {
        broadcast(state.gson.toJson(message));
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // failure of the server itself, e.g. the port is taken
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        if (state.lanSilent) {
            return;
        }
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String command = str(msg, "command").isEmpty() ? str(msg, "type") : str(msg, "command");
        JsonObject reply = new JsonObject();
        reply.addProperty("command", command);
        reply.addProperty("param", str(msg, "param"));
        reply.addProperty("id", str(msg, "id"));
        reply.addProperty("code", 200);
        reply.addProperty("version_local", "v1");
        try {
            synchronized (state) {
                handle(command, msg, reply);
            }
        } catch (ApiError e) {
            reply.addProperty("code", e.status);
            if (!reply.has("data") || e.status != 521) {
                reply.addProperty("data", e.getMessage());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply.addProperty("code", 500);
            reply.addProperty("data", String.valueOf(e));
        }
        conn.send(state.gson.toJson(reply));
    }

    private void handle(String command, JsonObject msg, JsonObject reply) {
        StubState.Caller caller = state.caller("", msg);
        String param = str(msg, "param");
        switch (command) {
            case "REGISTER_DEVICE":
                reply.addProperty("data", state.serverVersion);
                break;
            case "TABLE_IN_AREA_FOR_MERGE_ORDER":
                reply.addProperty("data", state.gson.toJson(tablesWithOrders(caller)));
                break;
            case "TABLE_IN_AREA_FOR_SWITCH_TABLE":
                reply.addProperty("data", state.gson.toJson(activeTables("")));
                break;
            case "ALL_TABLE_INSTORE":
                reply.addProperty("data", state.gson.toJson(activeTables(formValue(param, "tranid"))));
                break;
            case "SALE_TABLE_NOT_LOCK":
                reply.addProperty("data", state.gson.toJson(state.unlockedSalesOf(param, caller)));
                break;
            case "GET_SALE_FUL_DETAIL":
                lockReply(state.lock(param, caller, false), reply);
                break;
            case "FORCE_LOCK":
            case "REPLACE_LOCK":
                lockReply(state.lock(param, caller, true), reply);
                break;
            case "RELEASE_LOCK":
                reply.addProperty("data", String.valueOf(state.unlock(caller.deviceCode, str(obj(msg, "user_client"), "tranid"))));
                break;
            case "PRINT_TEST":
                state.printTest(asArray(msg.get("data")));
                reply.addProperty("data", "OK");
                break;
            case "PRINT_ORDER": {
                JsonObject request = new JsonObject();
                request.add("sale", asObject(msg.get("data")));
                request.add("sale_change", arr(msg, "sale_change"));
                request.add("printer_list", arr(msg, "printer_list"));
                reply.addProperty("data", state.reprint(request, caller));
                break;
            }
            case "KDS_SEND_REQ_DEL_FROM_CLIENT":
                state.kitchenRequest(param, asObject(msg.get("data")), arr(msg, "sale_change"), caller);
                reply.addProperty("data", "OK");
                break;
            case "KDS_ACTION_PDA": {
                String action = str(msg, "action").isEmpty() ? param : str(msg, "action");
                JsonObject sale = state.kdsAction(action, asObject(msg.get("data")), caller);
                JsonArray sales = new JsonArray();
                if (sale != null) sales.add(StubState.publicSale(sale));
                reply.add("sale_ots", sales);
                reply.addProperty("data", "OK");
                break;
            }
            case "PROCESS_O2O_ORDER":
                state.push("PROCESS_O2O_ORDER", "", str(msg, "data"));
                reply.addProperty("data", str(msg, "data"));
                break;
            case "UPDATE_SALE_O2O_V2":
                reply.addProperty("data", state.gson.toJson(state.addO2oLines(msg, caller)));
                break;
            default:
                throw StubState.fail(400, "UNKNOWN_COMMAND", "Unknown command " + command);
        }
    }

    /** GET_SALE_FUL_DETAIL / FORCE_LOCK: the sale and the caller's lock, or 521 with the holder. */
    private void lockReply(JsonObject result, JsonObject reply) {
        JsonObject lock = obj(result, "order");
        if (!StubState.bool(result, "success")) {
            reply.addProperty("data", state.gson.toJson(StubState.userLocal(lock)));
            throw StubState.fail(521, "LOCKED", "Order is open on " + str(lock, "device_name"));
        }
        reply.addProperty("data", state.gson.toJson(obj(result, "sale")));
        reply.add("user_client", StubState.userLocal(lock));
    }

    private JsonArray tablesWithOrders(StubState.Caller caller) {
        JsonArray list = new JsonArray();
        for (JsonElement e : state.liveTables("")) {
            JsonObject t = e.getAsJsonObject();
            if (state.unlockedSalesOf(str(t, "table_id"), caller).size() > 0) list.add(t);
        }
        return list;
    }

    /** Active tables, without the table of the given sale. */
    private JsonArray activeTables(String tranId) {
        String own = "";
        if (!tranId.isEmpty() && state.openSales.containsKey(tranId)) {
            own = str(state.openSales.get(tranId), "table_id");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : state.liveTables("")) {
            JsonObject t = e.getAsJsonObject();
            if (StubState.lng(t, "active") == 1 && !str(t, "table_id").equals(own)) list.add(t);
        }
        return list;
    }

    /** A value of a form-encoded param such as "lstable=T1,T2&tranid=X". */
    private static String formValue(String param, String key) {
        for (String pair : param.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) return pair.substring(eq + 1);
        }
        return "";
    }

    /** data may be sent as JSON text (the app's usual form) or as JSON itself. */
    private static JsonObject asObject(JsonElement data) {
        JsonElement e = parsed(data);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray asArray(JsonElement data) {
        JsonElement e = parsed(data);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonElement parsed(JsonElement data) {
        if (data == null || data.isJsonNull()) return null;
        if (data.isJsonPrimitive()) {
            try {
                return JsonParser.parseString(data.getAsString());
            } catch (RuntimeException e) {
                return null;
            }
        }
        return data;
    }
}
