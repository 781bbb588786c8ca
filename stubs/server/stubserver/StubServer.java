// Server stand-in for tests and runs (not the real server): starts the cloud API, the store POS
// server's REST API and its web socket on 127.0.0.1, all backed by one StubState.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cloud API (PosClientApi, PdaOrderQueryApi, DeviceOrderApi, PosCheckInApi, TaxCodeApi) on one
 * port, the LAN POS server (PdaOrderApi) on a second and its web socket on a third. Port 0 picks
 * a free port.
 */
public class StubServer {

    static final String HOST = "127.0.0.1";

    private final StubState state;
    private final HttpServer cloud;
    private final HttpServer lan;
    private final LanSocket socket;
    private final ExecutorService cloudExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService lanExecutor = Executors.newSingleThreadExecutor();
    boolean verbose;

    private StubServer(int cloudPort, int lanPort, int wsPort, File dataFile, File printLog) throws IOException {
        state = new StubState(dataFile, printLog, HOST);
        cloud = HttpServer.create(new InetSocketAddress(HOST, cloudPort), 0);
        try {
            lan = HttpServer.create(new InetSocketAddress(HOST, lanPort), 0);
        } catch (IOException e) {
            cloud.stop(0);
            throw e;
        }
        Router cloudRouter = new Router("cloud");
        Router lanRouter = new Router("lan");
        new CloudApi(state).register(cloudRouter);
        new LanApi(state).register(lanRouter);
        cloud.createContext("/", cloudRouter);
        lan.createContext("/", lanRouter);
        cloud.setExecutor(cloudExecutor);
        lan.setExecutor(lanExecutor);
        socket = new LanSocket(new InetSocketAddress(HOST, wsPort), state);
        state.pushSink = socket::push;
    }

    public static StubServer start(int cloudPort, int lanPort, int wsPort, File dataFile, File printLog) {
        StubServer server;
        try {
            server = new StubServer(cloudPort, lanPort, wsPort, dataFile, printLog);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stub server: " + e.getMessage(), e);
        }
        server.cloud.start();
        server.lan.start();
        try {
            server.socket.startAndWait();
        } catch (IllegalStateException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    public int cloudPort() {
        return cloud.getAddress().getPort();
    }

    public int lanPort() {
        return lan.getAddress().getPort();
    }

    public int wsPort() {
        return socket.boundPort();
    }

    public StubState state() {
        return state;
    }

    public void stop() {
        cloud.stop(0);
        lan.stop(0);
        socket.shutdown();
        cloudExecutor.shutdownNow();
        lanExecutor.shutdownNow();
    }

    /**
     * Arguments: [cloudPort lanPort wsPort dataFile printLog].
     */
    public static void main(String[] args) {
        int cloudPort = args.length > 0 ? Integer.parseInt(args[0]) : 8585;
        int lanPort = args.length > 1 ? Integer.parseInt(args[1]) : 8686;
        int wsPort = args.length > 2 ? Integer.parseInt(args[2]) : 8887;
        File data = new File(args.length > 3 ? args[3] : "stubs/data.json");
        File log = new File(args.length > 4 ? args[4] : "target/stub-print.log");
        StubServer server = start(cloudPort, lanPort, wsPort, data, log);
        server.verbose = true;
        System.out.println("stub server: cloud " + server.cloudPort() + ", lan " + server.lanPort()
                + ", ws " + server.wsPort());
    }

    /**
     * An error answer: a non-2xx status with {"error":{"message","code"}}.
     */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    interface Route {
        JsonElement handle(Req req);
    }

    /**
     * One HTTP request: query parameters, JSON body and the session token of the Authorization
     * header.
     */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final String body;
        final String token;

        Req(String method, String path, Map<String, String> query, String body, String token) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        long qLong(String name, long def) {
            try {
                return Long.parseLong(q(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JsonObject json() {
            JsonElement e = jsonElement();
            if (!e.isJsonObject()) {
                throw new ApiError(400, "BAD_REQUEST", "A JSON object body is required");
            }
            return e.getAsJsonObject();
        }

        JsonElement jsonElement() {
            try {
                JsonElement e = JsonParser.parseString(body == null || body.isEmpty() ? "{}" : body);
                return e.isJsonNull() ? new JsonObject() : e;
            } catch (RuntimeException ex) {
                throw new ApiError(400, "BAD_REQUEST", "Malformed JSON body");
            }
        }
    }

    /**
     * Dispatches "METHOD path" to a route. Every request runs while holding the state's lock, so
     * the web socket and both HTTP servers see one consistent state.
     */
    final class Router implements HttpHandler {
        private final String name;
        private final Map<String, Route> routes = new HashMap<>();

        Router(String name) {
            this.name = name;
        }

        void on(String method, String path, Route route) {
            routes.put(method + " " + path, route);
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("/+$", "");
            String method = ex.getRequestMethod();
            String token = ex.getRequestHeaders().getFirst("Authorization");
            if (token != null && token.startsWith("Bearer ")) {
                token = token.substring(7);
            }
            Req req = new Req(method, path, parseQuery(ex.getRequestURI().getRawQuery()), readBody(ex.getRequestBody()),
                    token == null ? "" : token.trim());
            int status = 200;
            JsonElement answer;
            try {
                Route route = routes.get(method + " " + path);
                if (route == null) {
                    throw new ApiError(404, "NOT_FOUND", "No such endpoint: " + method + " /" + path);
                }
                synchronized (state) {
                    answer = route.handle(req);
                }
            } catch (ApiError e) {
                status = e.status;
                answer = StubState.error(e.code, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                answer = StubState.error("SERVER_ERROR", String.valueOf(e));
            }
            if (verbose) {
                System.out.println(name + " " + method + " /" + path + " -> " + status);
            }
            byte[] bytes = state.gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
