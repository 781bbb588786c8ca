// Server stand-in for tests and runs (not the real server): the in-memory state shared by the
// cloud API, the LAN REST API and the LAN web socket, seeded from one data file.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrevik.fabipda.model.store.DeviceRegistration;
import com.norrevik.fabipda.model.SyncRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import app.session.User;
import stubserver.StubServer.ApiError;

/**
 * Everything the stand-in knows: store, devices, users and sessions, master data with revision
 * numbers, open and closed sales with their table locks, change logs, QR payments, O2O orders and
 * requests, kitchen notices and the print log. Entities are kept as JSON objects with the keys of
 * the app's model classes. Callers hold this object's monitor while they use it.
 */
public class StubState {

    /** Master tables in the order of GET pos/revisions; the names are the app's revision names. */
    static final String[] TABLES = {"item", "item_type", "item_class", "store", "city", "unit", "promotion",
            "source", "discount", "discount_payment", "discount_membership", "service_charge", "area", "table",
            "customization", "package", "payment_method", "printer_position", "printer"};
    private static final String[] DATA_KEYS = {"items", "item_types", "item_classes", null, "cities", "units",
            "promotions", "sources", "discounts", "discount_payments", "discount_memberships", "service_charges",
            "areas", "tables", "customizations", "packages", "payment_methods", "printer_positions", "printers"};

    public static final int STATUS_PRINTED = 1;
    public static final int STATUS_PAID = 3;

    final Gson gson = new GsonBuilder().serializeNulls().create();
    Consumer<JsonObject> pushSink = m -> { };

    private final File printLog;
    private final String lanHost;
    private final JsonObject seed;
    final String serverVersion;
    final JsonObject company;
    final JsonObject brand;
    JsonObject store;
    private final Map<String, JsonArray> master = new HashMap<>();
    private final Map<String, Long> revisions = new LinkedHashMap<>();

    final List<JsonObject> devices = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** A refreshed token -> the token that replaced it; the old one keeps working until its user logs out. */
    private final Map<String, String> replacedBy = new HashMap<>();
    private final Map<String, String> linkOtps = new LinkedHashMap<>();

    final Map<String, JsonObject> openSales = new LinkedHashMap<>();
    final Map<String, JsonObject> closedSales = new LinkedHashMap<>();
    final Map<String, JsonObject> locks = new HashMap<>();
    final List<JsonObject> changeLogs = new ArrayList<>();
    private int tranNoCounter;
    private long lastRevision;

    final Map<String, JsonObject> qrPayments = new LinkedHashMap<>();
    final List<JsonObject> walletCharges = new ArrayList<>();
    final Map<String, JsonObject> o2oOrders = new LinkedHashMap<>();
    final Map<String, JsonObject> o2oRequests = new LinkedHashMap<>();
    final Map<String, JsonObject> tokenOrders = new LinkedHashMap<>();
    final List<JsonObject> kdsNotices = new ArrayList<>();
    final List<JsonObject> uploads = new ArrayList<>();
    final List<String> outOfStock = new ArrayList<>();
    private final List<String> printLines = new ArrayList<>();
    boolean shiftOpen;
    String shiftId;
    volatile boolean lanSilent;

    StubState(File dataFile, File printLog, String lanHost) throws IOException {
        this.printLog = printLog;
        this.lanHost = lanHost;
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        serverVersion = str(seed, "server_version");
        company = obj(seed, "company");
        brand = obj(seed, "brand");
        store = obj(seed, "store").deepCopy();
        for (int i = 0; i < TABLES.length; i++) {
            if (DATA_KEYS[i] != null) {
                master.put(TABLES[i], seed.has(DATA_KEYS[i]) ? seed.getAsJsonArray(DATA_KEYS[i]).deepCopy() : new JsonArray());
            }
            revisions.put(TABLES[i], 1L);
        }
        for (JsonElement d : arr(seed, "devices")) {
            JsonObject device = d.getAsJsonObject().deepCopy();
            fillDevice(device);
            devices.add(device);
        }
        for (JsonElement u : arr(seed, "users")) {
            users.add(u.getAsJsonObject().deepCopy());
        }
        for (JsonElement o : arr(seed, "link_otps")) {
            linkOtps.put(str(o.getAsJsonObject(), "otp"), str(o.getAsJsonObject(), "user"));
        }
        JsonObject shift = obj(seed, "shift");
        shiftOpen = bool(shift, "open");
        shiftId = str(shift, "shift_id_pos");
        if (printLog.getParentFile() != null) {
            printLog.getParentFile().mkdirs();
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) {
            return 0;
        }
        try {
            return o.get(key).getAsDouble();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long lng(JsonObject o, String key) {
        return (long) num(o, key);
    }

    static boolean bool(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) {
            return false;
        }
        JsonElement e = o.get(key);
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : num(o, key) != 0;
    }

    static JsonObject obj(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonObject()) {
            return new JsonObject();
        }
        return o.getAsJsonObject(key);
    }

    /** The object under key, created when missing, so it can be written to. */
    static JsonObject child(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) {
            o.add(key, new JsonObject());
        }
        return o.getAsJsonObject(key);
    }

    static JsonArray arr(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonArray()) {
            return new JsonArray();
        }
        return o.getAsJsonArray(key);
    }

    static JsonObject data(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    static JsonObject data(String data) {
        JsonObject o = new JsonObject();
        o.addProperty("data", data);
        return o;
    }

    static JsonObject objects(JsonElement list) {
        JsonObject o = new JsonObject();
        o.add("objects", list);
        return o;
    }

    static JsonObject error(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("code", code);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    static ApiError fail(int status, String code, String message) {
        return new ApiError(status, code, message);
    }

    static double round(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    private static boolean same(String a, String b) {
        return a != null && !a.isEmpty() && a.equalsIgnoreCase(b);
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    // ---------------------------------------------------------------- print log and pushes

    /** Appends one print job as one line: time, kind, printer, text. */
    void print(String kind, String printer, String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " " + kind
                + " [" + (printer.isEmpty() ? "default" : printer) + "] " + text;
        printLines.add(line);
        try (Writer w = new FileWriter(printLog, StandardCharsets.UTF_8, true)) {
            w.write(line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the print log " + printLog, e);
        }
    }

    /** Sends a server event to every connected POS client. data is sent as JSON text. */
    void push(String command, String param, String data) {
        JsonObject m = new JsonObject();
        m.addProperty("command", command);
        m.addProperty("param", param);
        m.addProperty("data", data);
        m.addProperty("id", "");
        m.addProperty("code", 200);
        m.addProperty("version_local", "v1");
        pushSink.accept(m);
    }

    private void pushTableState(String tableId) {
        push("BROAD_TABLESTATE", "", tableId);
    }

    // ---------------------------------------------------------------- users and sessions

    private JsonObject userByLogin(String login) {
        for (JsonObject u : users) {
            if (same(str(u, "email"), login) || same(str(u, "phone"), login) || same(str(u, "id"), login)) {
                return u;
            }
        }
        return null;
    }

    /** The user of the session token, or 521 as the app expects for a missing or unknown session. */
    JsonObject requireUser(String token) {
        JsonObject u = token == null || token.isEmpty() ? null : sessions.get(token);
        if (u == null) {
            throw fail(521, "INVALID_SESSION", "Your session has expired, please log in again");
        }
        return u;
    }

    JsonObject userOf(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Session as app.session.Session: token, role with its rejected permissions, user, tables, stores. */
    JsonObject sessionJson(String token, JsonObject u) {
        JsonObject s = new JsonObject();
        s.addProperty("token", token);
        s.add("user_role", obj(u, "role").deepCopy());
        s.add("user", userJson(u));
        JsonObject perms = new JsonObject();
        perms.addProperty("id", str(u, "id"));
        perms.add("tables", obj(u, "tables").deepCopy());
        s.add("user_permissions", perms);
        JsonArray stores = new JsonArray();
        JsonObject sb = new JsonObject();
        sb.addProperty("id", str(store, "id"));
        sb.addProperty("store_id", str(store, "store_id"));
        sb.addProperty("store_name", str(store, "store_name"));
        sb.addProperty("company_uid", str(company, "uid"));
        sb.addProperty("brand_uid", str(brand, "uid"));
        stores.add(sb);
        s.add("stores", stores);
        return s;
    }

    /** User as app.session.User, without the password. */
    JsonObject userJson(JsonObject u) {
        JsonObject j = new JsonObject();
        for (String k : new String[]{"id", "full_name", "email", "phone"}) {
            j.addProperty(k, str(u, k));
        }
        j.addProperty("active", lng(u, "active"));
        j.addProperty("brand_uid", str(brand, "uid"));
        j.addProperty("store_uid", str(store, "id"));
        return j;
    }

    private String openSession(JsonObject u) {
        String token = "tok-" + UUID.randomUUID();
        sessions.put(token, u);
        return token;
    }

    /** Password login; a wrong user or password is 521 and an inactive user 523, as the login screen reads them. */
    JsonObject login(JsonObject body) {
        User user = gson.fromJson(body, User.class);
        JsonObject u = userByLogin(user.getEmail());
        if (u == null || !str(u, "password").equals(user.getPassword())) {
            throw fail(521, "WRONG_CREDENTIALS", "Wrong user name or password");
        }
        if (lng(u, "active") != 1) {
            throw fail(523, "USER_INACTIVE", "This account may not log in to the store");
        }
        return sessionJson(openSession(u), u);
    }

    /** Ends the session of the token and of every earlier token it replaced. */
    void logout(String token) {
        requireUser(token);
        sessions.remove(token);
        boolean found = true;
        while (found) {
            found = false;
            for (Iterator<Map.Entry<String, String>> it = replacedBy.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> e = it.next();
                if (!sessions.containsKey(e.getValue())) {
                    sessions.remove(e.getKey());
                    it.remove();
                    found = true;
                }
            }
        }
    }

    /**
     * A new token for the same user. The old one stays valid, so that calls the app sent with it
     * before the answer arrived are still served; it ends with the new one's logout.
     */
    String refreshToken(String token) {
        JsonObject u = requireUser(token);
        String fresh = openSession(u);
        replacedBy.put(token, fresh);
        return fresh;
    }

    void changePassword(String token, JsonObject body) {
        JsonObject u = requireUser(token);
        if (!str(u, "password").equals(str(body, "current_password"))) {
            throw fail(400, "WRONG_PASSWORD", "The current password is not correct");
        }
        String next = str(body, "new_password");
        if (next.isEmpty()) {
            throw fail(400, "EMPTY_PASSWORD", "The new password must not be empty");
        }
        if (body.has("confirm_password") && !str(body, "confirm_password").isEmpty()
                && !next.equals(str(body, "confirm_password"))) {
            throw fail(400, "PASSWORD_MISMATCH", "The new password and its confirmation differ");
        }
        u.addProperty("password", next);
    }

    /** The user a store-link OTP (from the QR code shown by the POS) belongs to. */
    private JsonObject otpUser(String otp) {
        String login = linkOtps.get(otp);
        JsonObject u = login == null ? null : userByLogin(login);
        if (u == null) {
            throw fail(400, "INVALID_OTP", "The QR code is not valid any more");
        }
        return u;
    }

    /**
     * Link or quick login by QR: the device must exist; the session is the QR issuer's. This last
     * step of a registration or store move by QR (which check the same OTP first) uses the OTP up.
     */
    JsonObject linkStore(JsonObject body) {
        DeviceRegistration reg = gson.fromJson(body, DeviceRegistration.class);
        JsonObject u = otpUser(reg.getOtp());
        JsonObject device = deviceByCode(reg.getDeviceCode());
        if (device == null) {
            throw fail(404, "DEVICE_NOT_FOUND", "Device code " + reg.getDeviceCode() + " is not registered");
        }
        if (reg.getDeviceName() != null && !reg.getDeviceName().isEmpty()) {
            device.addProperty("device_name", reg.getDeviceName());
        }
        linkOtps.remove(reg.getOtp());
        return sessionJson(openSession(u), u);
    }

    /** Moves the device to the QR's store; this server has one store, so the device is re-bound to it. */
    JsonObject moveDeviceToStore(JsonObject body) {
        DeviceRegistration reg = gson.fromJson(body, DeviceRegistration.class);
        otpUser(reg.getOtp());
        if (reg.getStoreUid() != null && !reg.getStoreUid().isEmpty() && !reg.getStoreUid().equals(str(store, "id"))) {
            throw fail(404, "STORE_NOT_FOUND", "Store " + reg.getStoreUid() + " is not known");
        }
        JsonObject device = deviceByCode(reg.getDeviceCode());
        if (device == null) {
            throw fail(404, "DEVICE_NOT_FOUND", "Device code " + reg.getDeviceCode() + " is not registered");
        }
        fillDevice(device);
        return device;
    }

    // ---------------------------------------------------------------- devices

    private void fillDevice(JsonObject d) {
        d.addProperty("company_id", str(company, "id"));
        d.addProperty("company_uid", str(company, "uid"));
        d.addProperty("brand_id", str(brand, "id"));
        d.addProperty("brand_uid", str(brand, "uid"));
        d.addProperty("store_id", str(store, "store_id"));
        d.addProperty("store_uid", str(store, "id"));
        d.addProperty("city_uid", str(obj(store, "city"), "id"));
        d.addProperty("address", str(store, "address"));
        d.addProperty("ip_local_server", lanHost);
        if (!d.has("id")) d.addProperty("id", newId("dev-"));
        if (!d.has("active")) d.addProperty("active", 1);
        if (!d.has("extra_data")) d.add("extra_data", new JsonObject());
    }

    JsonObject deviceByCode(String code) {
        for (JsonObject d : devices) {
            if (same(str(d, "device_code"), code) && !bool(d, "_deleted")) {
                return d;
            }
        }
        return null;
    }

    /** The device bound to this hardware id, or null. */
    JsonObject deviceByHardwareId(String deviceId) {
        for (JsonObject d : devices) {
            if (same(str(d, "device_id"), deviceId) && !bool(d, "_deleted")) {
                return d;
            }
        }
        return null;
    }

    /** Device record without the server's own bookkeeping keys. */
    JsonObject deviceJson(JsonObject d) {
        return publicSale(d);
    }

    /** Registers by device code: binds the code to this hardware id. */
    JsonObject checkDeviceCode(JsonObject body) {
        String code = str(body, "device_code");
        JsonObject d = deviceByCode(code);
        if (d == null) {
            throw fail(404, "DEVICE_CODE_NOT_FOUND", "Device code " + code + " does not exist");
        }
        String hw = str(body, "device_id");
        if (!str(d, "device_id").isEmpty() && !hw.isEmpty() && !same(str(d, "device_id"), hw)) {
            throw fail(400, "DEVICE_CODE_IN_USE", "Device code " + code + " is already used by another device");
        }
        d.addProperty("device_id", hw);
        d.addProperty("active", 1);
        return d;
    }

    /** Registers by QR and OTP: the server makes a new device code for this hardware id. */
    JsonObject registerDevice(JsonObject body) {
        otpUser(str(body, "otp"));
        String hw = str(body, "device_id");
        JsonObject d = deviceByHardwareId(hw);
        if (d == null) {
            d = new JsonObject();
            d.addProperty("device_code", "PDA-" + UUID.randomUUID().toString().substring(0, 4).toUpperCase(Locale.ROOT));
            d.addProperty("type", str(body, "type").isEmpty() ? "PDA" : str(body, "type"));
            d.addProperty("device_id", hw);
            fillDevice(d);
            devices.add(d);
        }
        String name = str(body, "device_name");
        d.addProperty("device_name", name.isEmpty() ? str(d, "device_code") : name);
        return d;
    }

    /** Unregisters the code; the typed store id must be this device's store. */
    JsonObject deleteDeviceCode(JsonObject body) {
        JsonObject d = deviceByCode(str(body, "device_code"));
        if (d == null) {
            throw fail(404, "DEVICE_CODE_NOT_FOUND", "Device code " + str(body, "device_code") + " does not exist");
        }
        String storeId = str(body, "store_id").trim();
        if (!storeId.equals(str(store, "store_id")) && !storeId.equals(str(store, "id"))) {
            throw fail(400, "STORE_MISMATCH", "Store id " + storeId + " is not the store of this device");
        }
        d.addProperty("_deleted", true);
        d.addProperty("active", 0);
        for (Iterator<Map.Entry<String, JsonObject>> it = locks.entrySet().iterator(); it.hasNext(); ) {
            if (same(str(it.next().getValue(), "device_code"), str(d, "device_code"))) it.remove();
        }
        return d;
    }

    /** Heartbeat: 521 for a deleted or unknown device, 524 when another phone holds the code. */
    JsonObject activateDevice(JsonObject body) {
        String code = str(body, "device_code");
        JsonObject d = deviceByCode(code);
        if (d == null) {
            throw fail(521, "DEVICE_REMOVED", "Device " + code + " was removed from the store");
        }
        String hw = str(body, "device_id");
        if (!hw.isEmpty() && !str(d, "device_id").isEmpty() && !same(str(d, "device_id"), hw)) {
            throw fail(524, "DEVICE_MOVED", "Device code " + code + " is used by another device");
        }
        if (body.has("extra_info")) d.add("extra_info", body.get("extra_info"));
        if (!str(body, "version_app").isEmpty()) d.addProperty("version_app", str(body, "version_app"));
        if (!str(body, "my_ip_local").isEmpty()) d.addProperty("my_ip_local", str(body, "my_ip_local"));
        d.addProperty("_last_seen", System.currentTimeMillis());
        return d;
    }

    /** Saves the device's name, description and settings (server ip, tables not served, ...). */
    JsonObject updateDevice(JsonObject body) {
        JsonObject d = deviceByCode(str(body, "device_code"));
        if (d == null) {
            throw fail(404, "DEVICE_NOT_FOUND", "Device " + str(body, "device_code") + " is not registered");
        }
        for (String k : new String[]{"device_name", "description", "extra_data", "push_id", "version_app", "hardware_info",
                "software_info"}) {
            if (body.has(k) && !body.get(k).isJsonNull()) d.add(k, body.get(k));
        }
        return d;
    }

    JsonArray devicesByType(String type) {
        JsonArray list = new JsonArray();
        for (JsonObject d : devices) {
            if (!bool(d, "_deleted") && (type.isEmpty() || same(str(d, "type"), type))) list.add(deviceJson(d));
        }
        return list;
    }

    // ---------------------------------------------------------------- master data and revisions

    JsonArray table(String name) {
        JsonArray rows = master.get(name);
        if (rows == null) {
            throw new IllegalArgumentException("No master table " + name);
        }
        return rows;
    }

    JsonArray revisionList() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> e : revisions.entrySet()) {
            SyncRecord r = new SyncRecord();
            r.setId("rev-" + e.getKey());
            r.setTableName(e.getKey());
            r.setServerRevision(e.getValue());
            r.setBrandUid(str(brand, "uid"));
            JsonObject j = gson.toJsonTree(r).getAsJsonObject();
            j.addProperty("store_uid", str(store, "id"));
            j.remove("local_revision");
            list.add(j);
        }
        return list;
    }

    /** Marks a master table changed, so the app's next revision check reloads it. */
    public synchronized long bumpRevision(String tableName) {
        Long r = revisions.get(tableName);
        if (r == null) {
            throw new IllegalArgumentException("No master table " + tableName);
        }
        revisions.put(tableName, r + 1);
        return r + 1;
    }

    public synchronized long revision(String tableName) {
        return revisions.get(tableName);
    }

    JsonObject item(String itemId) {
        for (JsonElement e : table("item")) {
            if (same(str(e.getAsJsonObject(), "item_id"), itemId)) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject diningTable(String tableId) {
        for (JsonElement e : table("table")) {
            if (same(str(e.getAsJsonObject(), "table_id"), tableId)) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject diningTableByName(String name) {
        for (JsonElement e : table("table")) {
            if (same(str(e.getAsJsonObject(), "table_name"), name)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject paymentMethod(String id) {
        for (JsonElement e : table("payment_method")) {
            if (same(str(e.getAsJsonObject(), "payment_method_id"), id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Dining tables of an area ("" = all) with their live state: open sales, totals, printing. */
    JsonArray liveTables(String areaId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : table("table")) {
            JsonObject t = e.getAsJsonObject();
            if (!areaId.isEmpty() && !same(str(t, "area_id"), areaId)) continue;
            list.add(liveTable(t));
        }
        return list;
    }

    JsonObject liveTable(JsonObject t) {
        JsonObject j = t.deepCopy();
        JsonArray tranIds = new JsonArray();
        double total = 0;
        double notDone = 0;
        long lastOrder = 0;
        int printed = 0;
        String group = "";
        for (JsonObject s : openSales.values()) {
            // the table is in a group of merged tables when an open sale lists it in merge_table_id
            for (String id : str(s, "merge_table_id").split(",")) {
                if (group.isEmpty() && same(id.trim(), str(t, "table_id"))) group = str(s, "tran_id");
            }
            if (!same(str(s, "table_id"), str(t, "table_id"))) continue;
            tranIds.add(str(s, "tran_id"));
            total += num(s, "total_amount");
            notDone += num(s, "item_not_done");
            lastOrder = Math.max(lastOrder, lng(s, "last_order"));
            if (lng(s, "state_action_bill") == STATUS_PRINTED) printed = 1;
        }
        j.add("tran_ids", tranIds);
        j.addProperty("tran_id_group", group);
        j.addProperty("is_have_order", tranIds.size() > 0);
        j.addProperty("sale_on_board", tranIds.size());
        j.addProperty("total_amount", round(total));
        j.addProperty("item_not_done", notDone);
        j.addProperty("last_order", lastOrder);
        j.addProperty("print_temp", printed);
        j.addProperty("is_print", printed == 1);
        return j;
    }

    // ---------------------------------------------------------------- callers and locks

    /** Who sends a sale request: the session's user, and the device named in the body. */
    static final class Caller {
        String deviceCode = "";
        String deviceName = "";
        String employeeId = "";
        String employeeName = "";
    }

    /** body holds device_code/device_name/employee_name directly (OrderInfo) or under user_client (SaleRequest). */
    Caller caller(String token, JsonObject body) {
        Caller c = new Caller();
        JsonObject src = body.has("user_client") ? obj(body, "user_client") : body;
        c.deviceCode = str(src, "device_code");
        c.deviceName = str(src, "device_name");
        c.employeeName = str(src, "employee_name");
        if (!body.has("user_client")) c.employeeId = str(src, "employee_id");
        if (c.deviceCode.isEmpty()) c.deviceCode = str(obj(body, "sale"), "device_code");
        JsonObject u = userOf(token);
        if (u != null) {
            c.employeeId = str(u, "id");
            c.employeeName = str(u, "full_name");
        }
        JsonObject d = deviceByCode(c.deviceCode);
        if (d != null && c.deviceName.isEmpty()) c.deviceName = str(d, "device_name");
        return c;
    }

    Caller deviceCaller(String deviceCode) {
        Caller c = new Caller();
        c.deviceCode = deviceCode;
        JsonObject d = deviceByCode(deviceCode);
        c.deviceName = d == null ? deviceCode : str(d, "device_name");
        return c;
    }

    private long nextRevision() {
        lastRevision = Math.max(lastRevision + 1, System.currentTimeMillis());
        return lastRevision;
    }

    /** The lock as app.pos.model.OrderInfo. */
    private JsonObject takeLock(JsonObject sale, Caller c) {
        JsonObject lock = new JsonObject();
        lock.addProperty("id", newId("ord-"));
        lock.addProperty("tran_id", str(sale, "tran_id"));
        lock.addProperty("table_id", str(sale, "table_id"));
        lock.addProperty("area_id", str(sale, "area_id"));
        lock.addProperty("device_code", c.deviceCode);
        lock.addProperty("device_name", c.deviceName);
        lock.addProperty("employee_id", c.employeeId);
        lock.addProperty("employee_name", c.employeeName);
        lock.addProperty("revision", nextRevision());
        lock.addProperty("source", "PDA");
        lock.addProperty("company_uid", str(company, "uid"));
        lock.addProperty("brand_uid", str(brand, "uid"));
        lock.addProperty("store_uid", str(store, "id"));
        locks.put(str(sale, "tran_id"), lock);
        return lock;
    }

    /** The lock as the UserLocal the app reads from BROAD_LOCKTABLE, user_client and 521 replies. */
    static JsonObject userLocal(JsonObject lock) {
        JsonObject u = new JsonObject();
        u.addProperty("device_code", str(lock, "device_code"));
        u.addProperty("device_name", str(lock, "device_name"));
        u.addProperty("employee_name", str(lock, "employee_name"));
        u.addProperty("employee_id", str(lock, "revision"));
        u.addProperty("revision", lng(lock, "revision"));
        u.addProperty("time", lng(lock, "revision"));
        u.addProperty("tranid", str(lock, "tran_id"));
        u.addProperty("table_id", str(lock, "table_id"));
        u.addProperty("area_id", str(lock, "area_id"));
        u.addProperty("store_uid", str(lock, "store_uid"));
        return u;
    }

    /**
     * Locks an open sale for the caller. A sale held by another device is refused (success false
     * with the holder) unless force is set; a forced take-over tells the old holder through
     * BROAD_LOCKTABLE. Answers app.pos.model.SaleResult.
     */
    JsonObject lock(String tranId, Caller c, boolean force) {
        JsonObject sale = openSale(tranId);
        JsonObject held = locks.get(tranId);
        JsonObject result = new JsonObject();
        if (held != null && !same(str(held, "device_code"), c.deviceCode) && !force) {
            result.addProperty("success", false);
            result.add("sale", saleFor(sale, null));
            result.add("order", held.deepCopy());
            return result;
        }
        JsonObject lock = takeLock(sale, c);
        if (held != null && !same(str(held, "device_code"), c.deviceCode)) {
            push("BROAD_LOCKTABLE", "", gson.toJson(userLocal(lock)));
            addLog(sale, "KICK_POS_PDA", c);
        }
        pushTableState(str(sale, "table_id"));
        result.addProperty("success", true);
        result.add("sale", saleFor(sale, lock));
        result.add("order", lock.deepCopy());
        return result;
    }

    /** The order a lock (OrderInfo id) is held on; 404 for no such lock. */
    String tranIdOfLock(String lockId) {
        for (Map.Entry<String, JsonObject> e : locks.entrySet()) {
            if (!lockId.isEmpty() && str(e.getValue(), "id").equals(lockId)) return e.getKey();
        }
        throw fail(404, "LOCK_NOT_FOUND", "No open order " + lockId);
    }

    /** Releases the caller's locks: one sale, or all of the device when tranId is empty. */
    int unlock(String deviceCode, String tranId) {
        int n = 0;
        for (Iterator<Map.Entry<String, JsonObject>> it = locks.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JsonObject> e = it.next();
            if (same(str(e.getValue(), "device_code"), deviceCode) && (tranId.isEmpty() || e.getKey().equals(tranId))) {
                it.remove();
                pushTableState(str(e.getValue(), "table_id"));
                n++;
            }
        }
        return n;
    }

    /**
     * 519 when the sale's lock is held by another device or carries another revision than the
     * request (the screen was taken over since it opened).
     */
    private void checkRevision(String tranId, Caller c, long revision) {
        JsonObject held = locks.get(tranId);
        if (held == null) {
            return;
        }
        if (!same(str(held, "device_code"), c.deviceCode) || lng(held, "revision") != revision) {
            throw fail(519, "REVISION_CONFLICT", "Order is being edited on " + str(held, "device_name") + " ("
                    + str(held, "employee_name") + ")");
        }
    }

    /** The sale's revision the app sends: sale.rev_local, else the number in user_client.employee_id. */
    static long revisionOf(JsonObject request, JsonObject sale) {
        long rev = lng(sale, "rev_local");
        if (rev == 0) {
            try {
                rev = Long.parseLong(str(obj(request, "user_client"), "employee_id").trim());
            } catch (NumberFormatException e) {
                rev = 0;
            }
        }
        return rev;
    }

    // ---------------------------------------------------------------- sales

    JsonObject openSale(String tranId) {
        JsonObject s = openSales.get(tranId);
        if (s == null) {
            if (closedSales.containsKey(tranId)) {
                throw fail(400, "ORDER_CLOSED", "Order " + str(closedSales.get(tranId), "tran_no") + " is already closed");
            }
            throw fail(404, "ORDER_NOT_FOUND", "Order " + tranId + " was not found");
        }
        return s;
    }

    JsonObject anySale(String tranId) {
        JsonObject s = openSales.get(tranId);
        if (s == null) s = closedSales.get(tranId);
        if (s == null) throw fail(404, "ORDER_NOT_FOUND", "Order " + tranId + " was not found");
        return s;
    }

    /** A copy of the sale to send out; rev_local carries the lock's revision when there is one. */
    JsonObject saleFor(JsonObject sale, JsonObject lock) {
        JsonObject s = publicSale(sale);
        s.addProperty("rev_local", lock == null ? 0 : lng(lock, "revision"));
        return s;
    }

    private static double lineAmount(JsonObject line) {
        double qty = num(line, "quantity");
        double price = num(line, "price");
        double rate = num(line, "discount");
        double discount;
        if (rate > 0) {
            discount = Math.min(rate, 1) * qty * price;
        } else {
            discount = Math.min(num(line, "discount_values_amount"), price) * qty;
        }
        line.addProperty("discount_amount", round(discount));
        double amount = qty * price - discount;
        double toppings = 0;
        for (JsonElement t : arr(line, "toppings")) {
            toppings += lineAmount(t.getAsJsonObject());
        }
        line.addProperty("amount", round(Math.max(amount, 0)));
        line.addProperty("amount_all_topping", round(Math.max(amount + toppings, 0)));
        return Math.max(amount + toppings, 0);
    }

    private static double grossAmount(JsonObject line) {
        double g = num(line, "quantity") * num(line, "price");
        for (JsonElement t : arr(line, "toppings")) {
            g += grossAmount(t.getAsJsonObject());
        }
        return g;
    }

    /**
     * Recomputes line and sale amounts from the lines: base after line discounts, minus the extra
     * discount, plus service charge, partner marketing and bill VAT, minus commission and voucher
     * (not below zero), plus the ship fee.
     */
    static void computeTotals(JsonObject sale) {
        double base = 0;
        double origin = 0;
        double notDone = 0;
        for (JsonElement e : arr(sale, "sale_detail")) {
            JsonObject line = e.getAsJsonObject();
            base += lineAmount(line);
            origin += grossAmount(line);
            notDone += Math.max(0, num(line, "quantity") - num(line, "quantity_done"));
        }
        double discount = num(sale, "discount_extra") > 0 ? base * Math.min(num(sale, "discount_extra"), 1)
                : Math.min(num(sale, "discount_extra_amount"), base);
        double service = num(sale, "service_charge") > 0 ? (base - discount) * num(sale, "service_charge")
                : num(sale, "service_charge_amount");
        double vat = num(sale, "vat_extra") > 0 ? (base - discount + service) * num(sale, "vat_extra")
                : num(sale, "vat_amount");
        double voucher = num(sale, "voucher_extra") > 0 ? base * num(sale, "voucher_extra") : num(sale, "voucher_amount");
        // as SaleOrder.recalcTotals: partner marketing is its share of the discount, added while the
        // bill is above zero; commission is taken on the bill after it and VAT (computeTotalPayable)
        double marketing = num(sale, "partner_marketing") > 0 ? discount * num(sale, "partner_marketing")
                : num(sale, "partner_marketing_amount");
        double payable = base - discount + service + (base - discount + service > 0 ? marketing : 0) + vat;
        double commission = num(sale, "commission") > 0 ? Math.max(0, payable) * num(sale, "commission")
                : num(sale, "commission_amount");
        double beforeVoucher = Math.max(0, payable - commission);
        double total = Math.max(0, beforeVoucher - voucher) + num(sale, "ship_fee_amount");
        sale.addProperty("amount_origin", round(origin));
        sale.addProperty("discount_extra_amount", round(discount));
        sale.addProperty("service_charge_amount", round(service));
        sale.addProperty("vat_amount", round(vat));
        sale.addProperty("partner_marketing_amount", round(marketing));
        sale.addProperty("commission_amount", round(commission));
        sale.addProperty("voucher_amount", round(voucher));
        sale.addProperty("voucher_amount_paid", round(Math.min(voucher, beforeVoucher)));
        sale.addProperty("total_amount", round(total));
        sale.addProperty("item_not_done", notDone);
    }

    /**
     * Turns a sale sent by the app into the stored one: keeps the server's number, fills store,
     * table and employee, stamps every line with the tran id and recomputes the totals.
     */
    private JsonObject prepare(JsonObject incoming, JsonObject existing, Caller c) {
        JsonObject s = incoming.deepCopy();
        String tranId = str(s, "tran_id");
        if (tranId.isEmpty()) {
            tranId = newId("TR");
            s.addProperty("tran_id", tranId);
        }
        String tranNo = existing != null ? str(existing, "tran_no") : str(s, "tran_no");
        if (tranNo.isEmpty()) {
            tranNo = String.format(Locale.ROOT, "%05d", ++tranNoCounter);
        }
        s.addProperty("tran_no", tranNo);
        if (str(s, "id").isEmpty()) s.addProperty("id", existing != null ? str(existing, "id") : newId("sale-"));
        s.addProperty("company_uid", str(company, "uid"));
        s.addProperty("brand_uid", str(brand, "uid"));
        s.addProperty("store_uid", str(store, "id"));
        if (str(s, "device_code").isEmpty()) s.addProperty("device_code", c.deviceCode);
        if (str(s, "employee_id").isEmpty()) s.addProperty("employee_id", c.employeeId);
        if (str(s, "employee_name").isEmpty()) s.addProperty("employee_name", c.employeeName);
        JsonObject t = diningTable(str(s, "table_id"));
        if (t != null) {
            s.addProperty("table_name", str(t, "table_name"));
            s.addProperty("area_id", str(t, "area_id"));
            if (str(s, "source_deli").isEmpty() && !str(t, "source_id").isEmpty()) {
                s.addProperty("source_deli", str(t, "source_id"));
            }
        }
        if (lng(s, "tran_date") == 0) s.addProperty("tran_date", System.currentTimeMillis());
        if (lng(s, "start_date") == 0) s.addProperty("start_date", System.currentTimeMillis());
        s.addProperty("sale_updated_at", System.currentTimeMillis());
        s.addProperty("shift_id", shiftId);
        s.remove("rev_local");
        for (JsonElement e : arr(s, "sale_detail")) {
            JsonObject line = e.getAsJsonObject();
            line.addProperty("tran_id", tranId);
            if (str(line, "id_sale_detail").isEmpty()) line.addProperty("id_sale_detail", newId("SD"));
            line.addProperty("table_id", str(s, "table_id"));
            line.addProperty("table_name", str(s, "table_name"));
            if (str(line, "item_name").isEmpty()) {
                JsonObject it = item(str(line, "item_id"));
                if (it != null) line.addProperty("item_name", str(it, "item_name"));
            }
        }
        computeTotals(s);
        return s;
    }

    /** Change log entry as com.norrevik.fabipda.model.sale.SaleChange. */
    private void addLog(JsonObject sale, String type, Caller c) {
        JsonObject log = new JsonObject();
        log.addProperty("sale_change_id", newId("log-"));
        log.addProperty("log_type", type);
        log.addProperty("tran_id", str(sale, "tran_id"));
        log.addProperty("city_uid", str(obj(store, "city"), "id"));
        log.addProperty("log_date", System.currentTimeMillis());
        log.add("change_data", publicSale(sale));
        log.add("sale_current", publicSale(sale));
        log.addProperty("_device_code", c.deviceCode);
        changeLogs.add(log);
    }

    private String lineText(JsonArray lines) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            if (b.length() > 0) b.append(", ");
            double q = num(l, "quantity");
            b.append(q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q)).append("x ").append(str(l, "item_name"));
            for (JsonElement t : arr(l, "toppings")) {
                b.append(" + ").append(str(t.getAsJsonObject(), "item_name"));
            }
            if (!str(l, "note").isEmpty()) b.append(" (").append(str(l, "note")).append(")");
        }
        return b.toString();
    }

    private static String printerName(JsonObject request) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : arr(request, "printer_list")) {
            JsonObject p = e.getAsJsonObject();
            String n = str(p, "printer_name").isEmpty() ? str(p, "printer_device_id") : str(p, "printer_name");
            if (n.isEmpty()) continue;
            if (b.length() > 0) b.append(",");
            b.append(n);
        }
        return b.toString();
    }

    private String saleTitle(JsonObject s) {
        return "#" + str(s, "tran_no") + " " + (str(s, "table_name").isEmpty() ? "take-away" : str(s, "table_name"));
    }

    /** A SaleRequest answer (RestDmWraptDmSaleResponse data) with the caller's lock in user_client. */
    JsonObject wrap(JsonObject sale, JsonObject saleLogic, JsonObject lock) {
        JsonObject r = new JsonObject();
        r.add("sale", saleFor(sale, lock));
        if (saleLogic != null) r.add("sale_logic", saleLogic);
        r.add("user_client", lock == null ? new JsonObject() : userLocal(lock));
        return r;
    }

    /**
     * UPDATE_SALE_IN_TABLE: creates or replaces the sale from the app's copy, sends the changed
     * lines (sale_change) to the kitchen printer and releases the caller's lock, since the waiter
     * leaves the table.
     */
    JsonObject saveSale(JsonObject request, Caller c) {
        JsonObject incoming = obj(request, "sale");
        String tranId = str(incoming, "tran_id");
        if (closedSales.containsKey(tranId)) {
            throw fail(400, "ORDER_CLOSED", "Order " + str(closedSales.get(tranId), "tran_no") + " is already closed");
        }
        JsonObject existing = openSales.get(tranId);
        checkRevision(tranId, c, revisionOf(request, incoming));
        String oldTable = existing == null ? "" : str(existing, "table_id");
        JsonObject sale = prepare(incoming, existing, c);
        if (existing == null) {
            sale.addProperty("last_order", System.currentTimeMillis());
        }
        JsonArray changes = arr(request, "sale_change");
        if (changes.size() > 0) {
            sale.addProperty("last_order", System.currentTimeMillis());
            for (JsonElement e : changes) {
                JsonObject l = e.getAsJsonObject();
                if (str(l, "item_name").isEmpty() && item(str(l, "item_id")) != null) {
                    l.addProperty("item_name", str(item(str(l, "item_id")), "item_name"));
                }
            }
            print("ORDER", printerName(request), saleTitle(sale) + ": " + lineText(changes));
        }
        openSales.put(str(sale, "tran_id"), sale);
        locks.remove(str(sale, "tran_id"));
        addLog(sale, !oldTable.isEmpty() && !oldTable.equals(str(sale, "table_id")) ? "SWITCH_TABLE" : "SALE_CHANGE", c);
        if (!oldTable.isEmpty() && !oldTable.equals(str(sale, "table_id"))) pushTableState(oldTable);
        pushTableState(str(sale, "table_id"));
        return sale;
    }

    /** Moves the sale to another table (cloud SWITCH_TABLE). */
    JsonObject switchTable(JsonObject request, Caller c) {
        JsonObject incoming = obj(request, "sale");
        JsonObject sale = openSale(str(incoming, "tran_id"));
        checkRevision(str(sale, "tran_id"), c, revisionOf(request, incoming));
        JsonObject target = diningTable(str(request, "param"));
        if (target == null) {
            throw fail(404, "TABLE_NOT_FOUND", "Table " + str(request, "param") + " does not exist");
        }
        String oldTable = str(sale, "table_id");
        JsonObject moved = prepare(incoming, sale, c);
        moved.addProperty("table_id", str(target, "table_id"));
        moved = prepare(moved, sale, c);
        openSales.put(str(moved, "tran_id"), moved);
        locks.remove(str(moved, "tran_id"));
        addLog(moved, "SWITCH_TABLE", c);
        pushTableState(oldTable);
        pushTableState(str(target, "table_id"));
        return wrap(moved, null, null);
    }

    /**
     * Splits the selected lines (sale_logic, a new tran id) off the sale (sale = the lines that
     * stay). The caller gets the new sale locked; the old one is released.
     */
    JsonObject split(JsonObject request, Caller c) {
        JsonObject rest = obj(request, "sale");
        JsonObject part = obj(request, "sale_logic");
        JsonObject original = openSale(str(rest, "tran_id"));
        checkRevision(str(original, "tran_id"), c, revisionOf(request, rest));
        if (arr(part, "sale_detail").size() == 0) {
            throw fail(400, "NOTHING_TO_SPLIT", "Choose the items to split off");
        }
        if (str(part, "tran_id").isEmpty() || str(part, "tran_id").equals(str(original, "tran_id"))) {
            part = part.deepCopy();
            part.addProperty("tran_id", newId("TR"));
        }
        part = part.deepCopy();
        part.addProperty("tran_no", "");
        part.addProperty("id", "");
        JsonObject remaining = prepare(rest, original, c);
        JsonObject created = prepare(part, null, c);
        created.addProperty("origin_tran_id", str(original, "tran_id"));
        created.addProperty("last_order", System.currentTimeMillis());
        openSales.put(str(remaining, "tran_id"), remaining);
        openSales.put(str(created, "tran_id"), created);
        locks.remove(str(remaining, "tran_id"));
        JsonObject lock = takeLock(created, c);
        addLog(remaining, "SALE_SPLIT_ORDER", c);
        addLog(created, "SALE_SPLIT_ORDER", c);
        pushTableState(str(remaining, "table_id"));
        JsonObject answer = wrap(remaining, saleFor(created, lock), null);
        answer.add("user_client", userLocal(lock));
        return answer;
    }

    /**
     * Merges sale_logic (another open sale, not held by another device) into sale; the merged-in
     * sale is closed as merged. The caller keeps the lock on the result.
     */
    JsonObject merge(JsonObject request, Caller c) {
        JsonObject current = obj(request, "sale");
        JsonObject other = openSale(str(obj(request, "sale_logic"), "tran_id"));
        String tranId = str(current, "tran_id");
        if (str(other, "tran_id").equals(tranId)) {
            throw fail(400, "SAME_ORDER", "An order cannot be merged into itself");
        }
        JsonObject existing = openSales.get(tranId);
        checkRevision(tranId, c, revisionOf(request, current));
        JsonObject otherLock = locks.get(str(other, "tran_id"));
        if (otherLock != null && !same(str(otherLock, "device_code"), c.deviceCode)) {
            throw fail(400, "ORDER_LOCKED", "Order " + str(other, "tran_no") + " is open on " + str(otherLock, "device_name"));
        }
        JsonObject merged = current.deepCopy();
        JsonArray lines = arr(merged, "sale_detail").deepCopy();
        for (JsonElement e : arr(other, "sale_detail")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("tran_id", tranId);
            lines.add(l);
        }
        merged.add("sale_detail", lines);
        merged = prepare(merged, existing, c);
        openSales.put(tranId, merged);
        openSales.remove(str(other, "tran_id"));
        locks.remove(str(other, "tran_id"));
        JsonObject closed = other.deepCopy();
        closed.addProperty("_merged_into", tranId);
        closedSales.put(str(other, "tran_id"), closed);
        JsonObject lock = takeLock(merged, c);
        addLog(merged, "SALE_MERGE_ORDER", c);
        addLog(closed, "SALE_MERGE_ORDER", c);
        pushTableState(str(other, "table_id"));
        pushTableState(str(merged, "table_id"));
        return wrap(merged, null, lock);
    }

    /**
     * Prints a check list (food check) or a provisional bill of the sale as the app shows it,
     * stores that copy and keeps the caller on the order with a valid lock.
     */
    JsonObject printCheck(JsonObject request, Caller c, boolean provisional) {
        JsonObject incoming = obj(request, "sale");
        String tranId = str(incoming, "tran_id");
        JsonObject existing = openSale(tranId);
        checkRevision(tranId, c, revisionOf(request, incoming));
        JsonObject sale = prepare(incoming, existing, c);
        JsonObject info = child(sale, "extra_data");
        if (provisional) {
            sale.addProperty("state_action_bill", STATUS_PRINTED);
            info.addProperty("print_price_temp", lng(info, "print_price_temp") + 1);
            print("PROVISIONAL_BILL", printerName(request), saleTitle(sale) + ": " + lineText(arr(sale, "sale_detail"))
                    + " total " + (long) num(sale, "total_amount"));
        } else {
            info.addProperty("number_print_check_list", lng(info, "number_print_check_list") + 1);
            print("CHECK_LIST", printerName(request), saleTitle(sale) + ": " + lineText(arr(sale, "sale_detail")));
        }
        openSales.put(tranId, sale);
        JsonObject lock = locks.get(tranId);
        if (lock == null || !same(str(lock, "device_code"), c.deviceCode)) lock = takeLock(sale, c);
        addLog(sale, provisional ? "PRINT_PROVISIONAL_INVOICE" : "PRINT_CHECK_LIST", c);
        pushTableState(str(sale, "table_id"));
        return wrap(sale, null, lock);
    }

    /** Reprints the given lines (or the whole sale) of an order. */
    String reprint(JsonObject request, Caller c) {
        JsonObject sale = obj(request, "sale");
        JsonObject stored = anySale(str(sale, "tran_id"));
        JsonArray lines = arr(sale, "sale_detail").size() > 0 ? arr(sale, "sale_detail") : arr(stored, "sale_detail");
        print("REPRINT", printerName(request), saleTitle(stored) + ": " + lineText(lines)
                + (str(sale, "sale_note").isEmpty() ? "" : " note " + str(sale, "sale_note")));
        addLog(stored, "RE_PRINT_ORDER", c);
        return str(stored, "tran_id");
    }

    /** A PRINT_TEST job for each printer in the list. */
    void printTest(JsonArray printers) {
        if (printers.size() == 0) {
            throw fail(400, "NO_PRINTER", "No printer to test");
        }
        for (JsonElement e : printers) {
            JsonObject p = e.getAsJsonObject();
            print("PRINT_TEST", str(p, "printer_name").isEmpty() ? str(p, "printer_device_id") : str(p, "printer_name"),
                    "test page " + str(p, "type_printer") + " " + str(p, "ip") + (lng(p, "port") > 0 ? ":" + lng(p, "port") : ""));
        }
    }

    /** Applies a voucher code to the sale the app sends and to its open sale; answers the new totals. */
    JsonObject applyVoucher(JsonObject request, Caller c) {
        String code = str(request, "param").trim();
        JsonObject voucher = null;
        for (JsonElement e : arr(seed, "vouchers")) {
            if (same(str(e.getAsJsonObject(), "voucher_code"), code) && lng(e.getAsJsonObject(), "active") == 1) {
                voucher = e.getAsJsonObject();
            }
        }
        if (voucher == null) {
            throw fail(404, "VOUCHER_NOT_FOUND", "Voucher " + code + " does not exist or has expired");
        }
        JsonObject sale = obj(request, "sale").deepCopy();
        sale.addProperty("voucher_code", str(voucher, "voucher_code"));
        sale.addProperty("voucher_name", str(voucher, "voucher_description"));
        sale.addProperty("voucher_extra", num(voucher, "discount_extra"));
        sale.addProperty("voucher_amount", num(voucher, "discount_amount"));
        sale.addProperty("source_voucher", "POS");
        computeTotals(sale);
        JsonObject open = openSales.get(str(sale, "tran_id"));
        if (open != null) {
            // the open sale keeps the voucher, so the app finds it when it reads the order again
            for (String k : new String[]{"voucher_code", "voucher_name", "voucher_extra", "voucher_amount", "source_voucher"}) {
                open.add(k, sale.get(k));
            }
            computeTotals(open);
            addLog(open, "SALE_CHANGE", c);
        }
        JsonObject lock = locks.get(str(sale, "tran_id"));
        JsonObject answer = new JsonObject();
        answer.add("sale", sale);
        answer.addProperty("param", code);
        answer.add("user_client", lock == null ? new JsonObject() : userLocal(lock));
        return answer;
    }

    /** response.Payment: the amount to pay and the sale, or null data while the POS shift is closed. */
    JsonObject prePayment(String tranId, String revision, Caller c) {
        JsonObject sale = openSale(tranId);
        JsonObject lock = locks.get(tranId);
        long rev;
        try {
            rev = Long.parseLong(revision.trim());
        } catch (NumberFormatException e) {
            rev = 0;
        }
        if (lock != null && lng(lock, "revision") != rev) {
            throw fail(519, "REVISION_CONFLICT", "Order is being edited on " + str(lock, "device_name"));
        }
        if (!shiftOpen) {
            return null;
        }
        computeTotals(sale);
        JsonObject p = new JsonObject();
        p.addProperty("payment_amount", num(sale, "total_amount"));
        p.add("sale", saleFor(sale, lock));
        return p;
    }

    /**
     * Pays and closes the sale: the payments (PaymentDetail) must cover the total computed from
     * the lines. Prints the bill when asked and frees the table.
     */
    JsonObject pay(JsonObject request, Caller c) {
        JsonObject incoming = obj(request, "sale");
        String tranId = str(incoming, "tran_id");
        if (closedSales.containsKey(tranId)) {
            throw fail(400, "ORDER_CLOSED", "Order " + str(closedSales.get(tranId), "tran_no") + " is already paid");
        }
        if (!shiftOpen) {
            throw fail(400, "SHIFT_CLOSED", "The POS shift is not open");
        }
        JsonObject existing = openSales.get(tranId);
        checkRevision(tranId, c, revisionOf(request, incoming));
        JsonObject sale = prepare(incoming, existing, c);
        JsonArray payments = arr(request, "payments");
        if (payments.size() == 0) {
            payments = arr(incoming, "sale_payment_method");
        }
        double paid = 0;
        JsonArray methods = new JsonArray();
        for (JsonElement e : payments) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            JsonObject m = paymentMethod(str(p, "payment_method_id"));
            if (m == null) {
                throw fail(400, "UNKNOWN_PAYMENT_METHOD", "Payment method " + str(p, "payment_method_id") + " is not available");
            }
            if (str(p, "payment_method_name").isEmpty()) p.addProperty("payment_method_name", str(m, "payment_method_name"));
            JsonObject qr = lng(m, "payment_type") == 4 ? findQr(tranId, str(p, "payment_method_id")) : null;
            if (qr != null && !"SUCCESS".equals(str(qr, "status"))) {
                throw fail(400, "QR_NOT_PAID", "The " + str(m, "payment_method_name") + " payment has not been received");
            }
            paid += num(p, "amount");
            methods.add(p);
        }
        if (methods.size() == 0) {
            throw fail(400, "NO_PAYMENT", "No payment was given");
        }
        double total = num(sale, "total_amount");
        if (paid + 0.5 < total) {
            throw fail(400, "UNDERPAID", "Paid " + (long) paid + " is less than the total " + (long) total);
        }
        JsonObject details = obj(request, "extra_data");
        JsonObject info = child(sale, "extra_data");
        if (details.has("money_received")) info.addProperty("money_received", num(details, "money_received"));
        if (details.has("excess_cash")) info.addProperty("excess_cash", num(details, "excess_cash"));
        if (!str(details, "customer_name").isEmpty()) info.addProperty("customer_name", str(details, "customer_name"));
        if (!str(details, "customer_phone").isEmpty()) info.addProperty("customer_phone", str(details, "customer_phone"));
        sale.add("sale_payment_method", methods);
        sale.addProperty("state_action_bill", STATUS_PAID);
        Calendar now = Calendar.getInstance();
        sale.addProperty("end_hour", now.get(Calendar.HOUR_OF_DAY));
        sale.addProperty("end_minute", now.get(Calendar.MINUTE));
        sale.addProperty("_paid_at", now.getTimeInMillis());
        sale.addProperty("_paid_by_device", c.deviceCode);
        openSales.remove(tranId);
        closedSales.put(tranId, sale);
        locks.remove(tranId);
        if (!details.has("is_print_bill") || lng(details, "is_print_bill") == 1) {
            print("BILL", printerName(request), saleTitle(sale) + ": " + lineText(arr(sale, "sale_detail")) + " total "
                    + (long) total + " paid " + (long) paid);
        }
        addLog(sale, "SALE_CHANGE", c);
        pushTableState(str(sale, "table_id"));
        return sale;
    }

    /** Open sales of a table, of an area, or all ("" matches all). */
    JsonArray salesOf(String areaId, String tableId) {
        JsonArray list = new JsonArray();
        for (JsonObject s : openSales.values()) {
            if (!tableId.isEmpty() && !same(str(s, "table_id"), tableId)) continue;
            if (!areaId.isEmpty() && !same(str(s, "area_id"), areaId)) continue;
            list.add(saleFor(s, locks.get(str(s, "tran_id"))));
        }
        return list;
    }

    /** Open sales of a table that no other device holds (SALE_TABLE_NOT_LOCK). */
    JsonArray unlockedSalesOf(String tableId, Caller c) {
        JsonArray list = new JsonArray();
        for (JsonObject s : openSales.values()) {
            JsonObject lock = locks.get(str(s, "tran_id"));
            if (same(str(s, "table_id"), tableId) && (lock == null || same(str(lock, "device_code"), c.deviceCode))) {
                list.add(saleFor(s, null));
            }
        }
        return list;
    }

    /** Today's closed sales paid on this device ("" = every device) with totals per payment method. */
    JsonObject summary(String deviceCode) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        JsonArray sales = new JsonArray();
        Map<String, JsonObject> byMethod = new LinkedHashMap<>();
        for (JsonObject s : closedSales.values()) {
            if (lng(s, "state_action_bill") != STATUS_PAID || lng(s, "_paid_at") < start.getTimeInMillis()) continue;
            if (!deviceCode.isEmpty() && !same(str(s, "_paid_by_device"), deviceCode) && !same(str(s, "device_code"), deviceCode)) {
                continue;
            }
            sales.add(publicSale(s));
            for (JsonElement e : arr(s, "sale_payment_method")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject sum = byMethod.computeIfAbsent(str(p, "payment_method_id"), k -> {
                    JsonObject n = new JsonObject();
                    n.addProperty("payment_method_id", k);
                    n.addProperty("payment_method_name", str(p, "payment_method_name"));
                    n.addProperty("amount", 0);
                    n.addProperty("order_count", 0);
                    return n;
                });
                sum.addProperty("amount", num(sum, "amount") + num(p, "amount"));
                sum.addProperty("order_count", lng(sum, "order_count") + 1);
            }
        }
        JsonObject summary = new JsonObject();
        JsonArray payments = new JsonArray();
        byMethod.values().forEach(payments::add);
        summary.add("payment_summary", payments);
        summary.add("sales", sales);
        return summary;
    }

    /** A stored record without the server's bookkeeping keys (those start with "_"). */
    static JsonObject publicSale(JsonObject s) {
        JsonObject j = s.deepCopy();
        for (String k : new ArrayList<>(j.keySet())) {
            if (k.startsWith("_")) j.remove(k);
        }
        return j;
    }

    /** Uploads of the device's offline records (sales, shifts, logs, promotions) are kept as sent. */
    JsonObject upload(String kind, JsonObject body) {
        JsonObject j = body.deepCopy();
        j.addProperty("_kind", kind);
        uploads.add(j);
        if ("sale".equals(kind) && !str(body, "tran_id").isEmpty() && !openSales.containsKey(str(body, "tran_id"))) {
            JsonObject s = body.deepCopy();
            computeTotals(s);
            if (!closedSales.containsKey(str(s, "tran_id"))) closedSales.put(str(s, "tran_id"), s);
        }
        if ("sale_change".equals(kind)) {
            JsonObject log = body.deepCopy();
            if (str(log, "sale_change_id").isEmpty()) log.addProperty("sale_change_id", newId("log-"));
            if (lng(log, "log_date") == 0) log.addProperty("log_date", System.currentTimeMillis());
            changeLogs.add(log);
        }
        return body;
    }

    /** Change log of one sale between two times (0 = open ended). */
    JsonArray saleLogs(String tranId, long from, long to) {
        JsonArray list = new JsonArray();
        for (JsonObject log : changeLogs) {
            long at = lng(log, "log_date");
            if (!str(log, "tran_id").equals(tranId)) continue;
            if (from > 0 && at < from || to > 0 && at > to) continue;
            list.add(publicSale(log));
        }
        return list;
    }

    private List<JsonObject> historySales(JsonObject f) {
        List<JsonObject> all = new ArrayList<>(closedSales.values());
        all.addAll(openSales.values());
        List<JsonObject> out = new ArrayList<>();
        String search = str(f, "search").toLowerCase(Locale.ROOT);
        for (JsonObject s : all) {
            long at = lng(s, "tran_date");
            if (lng(f, "fromTime") > 0 && at < lng(f, "fromTime") || lng(f, "toTime") > 0 && at > lng(f, "toTime")) continue;
            if (!str(f, "deviceCode").isEmpty() && !same(str(s, "device_code"), str(f, "deviceCode"))) continue;
            if (!str(f, "employeeId").isEmpty() && !same(str(s, "employee_id"), str(f, "employeeId"))) continue;
            if (!str(f, "tableId").isEmpty() && !same(str(s, "table_id"), str(f, "tableId"))) continue;
            if (!search.isEmpty() && !(str(s, "tran_no") + " " + str(s, "tran_id") + " " + str(s, "table_name"))
                    .toLowerCase(Locale.ROOT).contains(search)) {
                continue;
            }
            out.add(s);
        }
        return out;
    }

    /** Order history: one SaleChange per matching sale, newest first. */
    JsonArray historyBySale(JsonObject filter) {
        JsonArray list = new JsonArray();
        List<JsonObject> sales = historySales(filter);
        for (int i = sales.size() - 1; i >= 0; i--) {
            JsonObject s = publicSale(sales.get(i));
            JsonObject h = new JsonObject();
            h.addProperty("sale_change_id", "H-" + str(s, "tran_id"));
            h.addProperty("log_type", "SALE_CHANGE");
            h.addProperty("tran_id", str(s, "tran_id"));
            h.addProperty("state_action", lng(s, "state_action_bill"));
            h.addProperty("log_date", lng(s, "sale_updated_at"));
            h.add("change_data", s);
            h.add("sale_current", s);
            list.add(h);
        }
        return list;
    }

    /** Order history by item: the matching sales' lines, each with its table, employee and time. */
    JsonArray historyByItem(JsonObject filter) {
        JsonArray list = new JsonArray();
        for (JsonObject s : historySales(filter)) {
            for (JsonElement e : arr(s, "sale_detail")) {
                JsonObject l = e.getAsJsonObject().deepCopy();
                if (!str(filter, "itemId").isEmpty() && !same(str(l, "item_id"), str(filter, "itemId"))) continue;
                l.addProperty("table_id", str(s, "table_id"));
                l.addProperty("table_name", str(s, "table_name"));
                l.addProperty("employee_name", str(s, "employee_name"));
                l.addProperty("start_date", lng(s, "tran_date"));
                list.add(l);
            }
        }
        return list;
    }

    JsonArray employees() {
        JsonArray list = new JsonArray();
        for (JsonObject u : users) list.add(userJson(u));
        return list;
    }

    // ---------------------------------------------------------------- QR and wallet payments

    /** Creates (or renews) the dynamic QR of a payment request; the payload is what the customer scans. */
    JsonObject createQr(String methodId, double amount, String requestId, String orderJson) {
        if (paymentMethod(methodId) == null) {
            throw fail(400, "UNKNOWN_PAYMENT_METHOD", "Payment method " + methodId + " is not available");
        }
        if (amount <= 0) {
            throw fail(400, "BAD_AMOUNT", "The amount must be above zero");
        }
        String tranId = requestId;
        try {
            JsonObject order = JsonParser.parseString(orderJson).getAsJsonObject();
            if (!str(order, "tranId").isEmpty()) tranId = str(order, "tranId");
            if (!str(order, "tran_id").isEmpty()) tranId = str(order, "tran_id");
        } catch (RuntimeException ignored) {
            // the order text is optional
        }
        JsonObject qr = qrPayments.get(requestId);
        if (qr == null || !"SUCCESS".equals(str(qr, "status"))) {
            qr = new JsonObject();
            qr.addProperty("request_id", requestId);
            qr.addProperty("tran_id", tranId);
            qr.addProperty("payment_method_id", methodId);
            qr.addProperty("amount", amount);
            qr.addProperty("status", "PENDING");
            qr.addProperty("payload", "STUBPAY|" + methodId + "|" + requestId + "|" + (long) amount);
            qr.addProperty("created_at", System.currentTimeMillis());
            qrPayments.put(requestId, qr);
        }
        JsonObject answer = data(str(qr, "payload"));
        JsonObject extra = new JsonObject();
        extra.addProperty("requestId", requestId);
        extra.addProperty("qrType", "DYNAMIC");
        answer.add("extra_data", extra);
        return answer;
    }

    /** The QR payment of a request id or of a sale's tran id (newest), or null. */
    JsonObject findQr(String key, String methodId) {
        JsonObject found = qrPayments.get(key);
        if (found == null) {
            for (JsonObject q : qrPayments.values()) {
                if ((str(q, "tran_id").equals(key) || str(q, "trans_id").equals(key))
                        && (methodId.isEmpty() || same(str(q, "payment_method_id"), methodId))) {
                    found = q;
                }
            }
        }
        return found;
    }

    /** The status as momo.MomoResponse: SUCCESS once paid, PENDING before, NOT_EXIST for no QR. */
    JsonObject qrStatus(String key, String methodId) {
        JsonObject q = findQr(key, methodId);
        JsonObject r = new JsonObject();
        if (q == null) {
            r.addProperty("status", "NOT_EXIST");
            r.addProperty("message", "No QR payment for " + key);
            return r;
        }
        r.addProperty("status", str(q, "status"));
        r.addProperty("message", "SUCCESS".equals(str(q, "status")) ? "Paid" : "Waiting for the customer");
        r.addProperty("amount", "SUCCESS".equals(str(q, "status")) ? num(q, "paid_amount") : 0);
        r.addProperty("fee", 0);
        r.addProperty("voucherAmount", 0);
        r.addProperty("tranId", str(q, "tran_id"));
        r.addProperty("transId", str(q, "trans_id"));
        r.addProperty("partnerCode", str(q, "payment_method_id"));
        return r;
    }

    /**
     * "1" when the sale's QR for this method is paid, else "0". The POS records a paid QR itself:
     * a sale still open is closed with that payment, its bill printed and its table freed.
     */
    String qrPaidFlag(String tranId, String methodId) {
        JsonObject q = findQr(tranId, methodId);
        if (q == null || !"SUCCESS".equals(str(q, "status"))) return "0";
        JsonObject sale = openSales.get(tranId);
        if (sale != null) {
            JsonObject m = paymentMethod(str(q, "payment_method_id"));
            JsonObject line = new JsonObject();
            line.addProperty("payment_method_id", str(q, "payment_method_id"));
            line.addProperty("payment_method_name", m == null ? "" : str(m, "payment_method_name"));
            line.addProperty("amount", num(q, "paid_amount"));
            line.addProperty("trace_no", str(q, "trans_id"));
            JsonArray methods = new JsonArray();
            methods.add(line);
            computeTotals(sale);
            sale.add("sale_payment_method", methods);
            sale.addProperty("state_action_bill", STATUS_PAID);
            sale.addProperty("_paid_at", System.currentTimeMillis());
            openSales.remove(tranId);
            closedSales.put(tranId, sale);
            locks.remove(tranId);
            print("BILL", "", saleTitle(sale) + ": " + lineText(arr(sale, "sale_detail")) + " total "
                    + (long) num(sale, "total_amount") + " paid " + (long) num(q, "paid_amount"));
            addLog(sale, "SALE_CHANGE", deviceCaller(str(sale, "device_code")));
            pushTableState(str(sale, "table_id"));
        }
        return "1";
    }

    /** Records the QR transaction the app matched to a sale. */
    String logQr(String tranId, String transId) {
        JsonObject q = findQr(transId, "");
        if (q == null) q = findQr(tranId, "");
        if (q == null) {
            throw fail(404, "QR_NOT_FOUND", "No QR payment " + transId);
        }
        q.addProperty("logged_tran_id", tranId);
        return str(q, "request_id");
    }

    JsonArray walletCharges(long from, long to) {
        JsonArray list = new JsonArray();
        for (JsonObject w : walletCharges) {
            long at = lng(w, "response_time");
            if (from > 0 && at < from || to > 0 && at > to) continue;
            list.add(w.deepCopy());
        }
        return list;
    }

    /** Customer-side hook: the customer paid the QR of a request id or tran id (amount 0 = the asked amount). */
    public synchronized JsonObject markQrPaid(String requestOrTranId, double amount) {
        JsonObject q = findQr(requestOrTranId, "");
        if (q == null) {
            throw fail(404, "QR_NOT_FOUND", "No QR payment for " + requestOrTranId);
        }
        q.addProperty("status", "SUCCESS");
        q.addProperty("paid_amount", amount > 0 ? amount : num(q, "amount"));
        q.addProperty("trans_id", "MT" + System.currentTimeMillis());
        return q;
    }

    /** Customer-side hook: a transfer to the store's static wallet QR (PaymentResponse). */
    public synchronized JsonObject receiveWalletTransfer(double amount, String orderInfo) {
        JsonObject w = new JsonObject();
        w.addProperty("trans_id", "ST" + System.currentTimeMillis());
        w.addProperty("payment_method", "MOMO_STATIC_QR");
        w.addProperty("brand_id", str(brand, "id"));
        w.addProperty("store_id", str(store, "store_id"));
        w.addProperty("order_info", orderInfo);
        w.addProperty("order_id", newId("W"));
        w.addProperty("amount", amount);
        w.addProperty("response_time", System.currentTimeMillis());
        w.addProperty("message", "Successful.");
        walletCharges.add(w);
        return w;
    }

    // ---------------------------------------------------------------- O2O orders and requests

    private String itemSummary(JsonArray items) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            if (b.length() > 0) b.append(", ");
            b.append((long) num(i, "quantity")).append("x ").append(str(i, "item_name"));
        }
        return b.toString();
    }

    private static boolean pendingOrder(JsonObject doc) {
        String s = str(doc, "order_state");
        return !"confirmed".equals(s) && !"cancelled".equals(s);
    }

    private static boolean pendingRequest(JsonObject r) {
        String s = str(r, "state");
        return !"confirmed".equals(s) && !"cancelled".equals(s);
    }

    /** Customer-side: an order placed from a table (app.order.model.OrderDocument with SaleItem lines). */
    public synchronized JsonObject customerOrder(String tableName, JsonArray lines, String customerName, String phone, String note) {
        if (diningTableByName(tableName) == null) {
            throw fail(404, "TABLE_NOT_FOUND", "Table " + tableName + " does not exist");
        }
        if (lines == null || lines.size() == 0) {
            throw fail(400, "EMPTY_ORDER", "The order has no items");
        }
        long now = System.currentTimeMillis() / 1000;
        JsonArray items = new JsonArray();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            JsonObject it = item(str(l, "item_id"));
            if (it == null) {
                throw fail(404, "ITEM_NOT_FOUND", "Item " + str(l, "item_id") + " does not exist");
            }
            if (outOfStock.contains(str(it, "item_id"))) {
                throw fail(400, "OUT_OF_STOCK", str(it, "item_name") + " is out of stock");
            }
            JsonObject i = new JsonObject();
            double q = num(l, "quantity") > 0 ? num(l, "quantity") : 1;
            i.addProperty("item_id", str(it, "item_id"));
            i.addProperty("item_name", str(it, "item_name"));
            i.addProperty("item_type_id", str(it, "item_type_id"));
            i.addProperty("quantity", q);
            i.addProperty("price", num(it, "ots_price"));
            i.addProperty("amount", q * num(it, "ots_price"));
            i.addProperty("note", str(l, "note"));
            i.addProperty("created_at", now);
            items.add(i);
        }
        JsonObject doc = new JsonObject();
        String id = newId("o2o-");
        doc.addProperty("_id", id);
        doc.addProperty("_rev", "1");
        doc.addProperty("brand_id", str(brand, "id"));
        doc.addProperty("store_id", str(store, "store_id"));
        doc.addProperty("table_name", tableName);
        doc.addProperty("app_id", "O2O");
        doc.addProperty("membership_name", customerName == null || customerName.isEmpty() ? "iPOS-O2O" : customerName);
        doc.addProperty("membership_phone_number", phone == null || phone.isEmpty() ? "0999999999" : phone);
        doc.addProperty("doc_type", "ORDER");
        doc.addProperty("type", "ORDER");
        doc.addProperty("order_id", id);
        doc.addProperty("created_at", now);
        doc.addProperty("updated_at", now);
        doc.addProperty("note", note == null ? "" : note);
        doc.addProperty("state", "new");
        doc.addProperty("status", "NEW");
        doc.addProperty("order_state", "new");
        doc.add("items", items);
        o2oOrders.put(id, doc);
        push("PROCESS_O2O_ORDER", "", tableName);
        return doc;
    }

    /** Customer-side: a call-waiter (service) request from a table (app.order.model.OrderRequest). */
    public synchronized JsonObject customerCallWaiter(String tableName, String note, String customerName) {
        if (diningTableByName(tableName) == null) {
            throw fail(404, "TABLE_NOT_FOUND", "Table " + tableName + " does not exist");
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject r = new JsonObject();
        String id = newId("req-");
        r.addProperty("_id", id);
        r.addProperty("type", "NORMAL_SERVICE");
        r.addProperty("table_name", tableName);
        r.addProperty("note", note == null || note.isEmpty() ? "Please come to the table" : note);
        r.addProperty("notes", str(r, "note"));
        r.addProperty("state", "new");
        r.addProperty("created_at", now);
        r.addProperty("first_time", now);
        r.addProperty("count", 1);
        r.addProperty("membership_name", customerName == null || customerName.isEmpty() ? "iPOS-O2O" : customerName);
        r.addProperty("membership_phone_number", "0999999999");
        r.addProperty("store_id", str(store, "store_id"));
        r.addProperty("brand_id", str(brand, "id"));
        o2oRequests.put(id, r);
        push("PROCESS_O2O_ORDER", "", tableName);
        return r;
    }

    /** The inbox: per table with pending O2O work, the order and call-waiter summaries (TableSummary). */
    JsonArray inbox() {
        Map<String, JsonObject> byTable = new LinkedHashMap<>();
        for (JsonObject d : o2oOrders.values()) {
            if (!pendingOrder(d)) continue;
            JsonObject t = tableSummary(byTable, str(d, "table_name"));
            JsonObject order = obj(t, "order");
            order.addProperty("count", lng(order, "count") + 1);
            String items = itemSummary(arr(d, "items"));
            order.addProperty("items", str(order, "items").isEmpty() ? items : str(order, "items") + ", " + items);
            if (lng(order, "created_at") == 0 || lng(d, "created_at") < lng(order, "created_at")) {
                order.addProperty("created_at", lng(d, "created_at"));
                order.addProperty("first_time", lng(d, "created_at"));
            }
            order.addProperty("membership_name", str(d, "membership_name"));
            order.addProperty("membership_phone_number", str(d, "membership_phone_number"));
            t.addProperty("total", lng(t, "total") + 1);
            // the order awaiting confirmation, as an OrderRequest
            JsonObject pending = new JsonObject();
            for (String k : new String[]{"_id", "order_id", "table_name", "membership_name", "membership_phone_number",
                    "created_at", "state", "store_id", "brand_id"}) {
                if (d.has(k)) pending.add(k, d.get(k).deepCopy());
            }
            pending.addProperty("type", "ORDER");
            pending.addProperty("note", items);
            arr(t, "new_request").add(pending);
        }
        for (JsonObject r : o2oRequests.values()) {
            if (!pendingRequest(r)) continue;
            JsonObject t = tableSummary(byTable, str(r, "table_name"));
            JsonObject calls = obj(t, "call_waiter");
            calls.addProperty("count", lng(calls, "count") + 1);
            calls.addProperty("notes", str(calls, "notes").isEmpty() ? str(r, "note") : str(calls, "notes") + "; " + str(r, "note"));
            if (lng(calls, "created_at") == 0 || lng(r, "created_at") < lng(calls, "created_at")) {
                calls.addProperty("created_at", lng(r, "created_at"));
                calls.addProperty("first_time", lng(r, "created_at"));
            }
            t.addProperty("total", lng(t, "total") + 1);
            arr(t, "new_request").add(r.deepCopy());
        }
        JsonArray list = new JsonArray();
        byTable.values().forEach(list::add);
        return list;
    }

    private JsonObject tableSummary(Map<String, JsonObject> byTable, String tableName) {
        return byTable.computeIfAbsent(tableName, n -> {
            JsonObject t = new JsonObject();
            t.addProperty("table_name", n);
            t.addProperty("total", 0);
            JsonObject order = new JsonObject();
            order.addProperty("_id", "ORDERS@" + n);
            order.addProperty("order_id", "ORDERS@" + n);
            order.addProperty("type", "ORDER");
            order.addProperty("table_name", n);
            order.addProperty("count", 0);
            order.addProperty("items", "");
            JsonObject calls = new JsonObject();
            calls.addProperty("_id", "CALLS@" + n);
            calls.addProperty("type", "NORMAL_SERVICE");
            calls.addProperty("table_name", n);
            calls.addProperty("count", 0);
            calls.addProperty("notes", "");
            t.add("order", order);
            t.add("call_waiter", calls);
            t.add("new_request", new JsonArray());
            return t;
        });
    }

    /** Pending orders of a table ("" = all tables). */
    JsonArray pendingOrders(String tableName) {
        JsonArray list = new JsonArray();
        for (JsonObject d : o2oOrders.values()) {
            if (pendingOrder(d) && (tableName.isEmpty() || same(str(d, "table_name"), tableName))) list.add(d.deepCopy());
        }
        return list;
    }

    JsonArray pendingCalls(String tableName) {
        JsonArray list = new JsonArray();
        for (JsonObject r : o2oRequests.values()) {
            if (pendingRequest(r) && (tableName.isEmpty() || same(str(r, "table_name"), tableName))) list.add(r.deepCopy());
        }
        return list;
    }

    /**
     * Saves the state the PDA gives the order documents (open, confirmed, cancelled with a
     * reason); a reason alone cancels. Tells the POS clients through PROCESS_O2O_ORDER.
     */
    JsonArray updateOrders(JsonArray docs, String forceState) {
        return updateOrders(docs, forceState, false);
    }

    /** lenient: a document the server does not know is added (the waiter built it on the PDA). */
    JsonArray updateOrders(JsonArray docs, String forceState, boolean lenient) {
        JsonArray out = new JsonArray();
        for (JsonElement e : docs) {
            JsonObject in = e.getAsJsonObject();
            String id = str(in, "_id").isEmpty() ? str(in, "order_id") : str(in, "_id");
            JsonObject doc = o2oOrders.get(id);
            if (doc == null && (o2oRequests.containsKey(id) || id.startsWith("CALLS@") || id.startsWith("ORDERS@"))) {
                // a call-waiter request or a table summary sent to an order endpoint
                String st = forceState != null ? forceState : !str(in, "state").isEmpty() ? str(in, "state") : str(in, "order_state");
                out.addAll(updateRequests(wrapOne(in), st.isEmpty() ? null : st));
                continue;
            }
            if (doc == null && lenient) {
                doc = in.deepCopy();
                if (id.isEmpty()) id = newId("o2o-");
                doc.addProperty("_id", id);
                if (str(doc, "order_id").isEmpty()) doc.addProperty("order_id", id);
                o2oOrders.put(id, doc);
            }
            if (doc == null) {
                throw fail(404, "O2O_ORDER_NOT_FOUND", "Online order " + id + " does not exist");
            }
            String state = forceState != null ? forceState : str(in, "order_state");
            if (forceState == null && !str(in, "reason_canceled").isEmpty() && (state.isEmpty() || "open".equals(state))) {
                state = "cancelled";
            }
            if (!state.isEmpty()) doc.addProperty("order_state", state);
            if ("confirmed".equals(state)) doc.addProperty("status", "CONFIRMED");
            if ("cancelled".equals(state)) doc.addProperty("status", "CANCELLED");
            if (!str(in, "reason_canceled").isEmpty()) doc.addProperty("reason_canceled", str(in, "reason_canceled"));
            if (in.has("items") && in.get("items").isJsonArray() && !"cancelled".equals(state)) doc.add("items", in.get("items"));
            doc.addProperty("updated_at", System.currentTimeMillis() / 1000);
            doc.addProperty("_rev", String.valueOf(lng(doc, "_rev") + 1));
            out.add(doc.deepCopy());
            push("PROCESS_O2O_ORDER", "", str(doc, "table_name"));
        }
        return out;
    }

    /**
     * Saves the state of call-waiter requests (confirmed, cancelled). A table summary id
     * (CALLS@table, ORDERS@table) stands for all pending requests or orders of that table.
     */
    JsonArray updateRequests(JsonArray requests, String forceState) {
        JsonArray out = new JsonArray();
        for (JsonElement e : requests) {
            JsonObject in = e.getAsJsonObject();
            String id = str(in, "_id").isEmpty() ? str(in, "order_id") : str(in, "_id");
            String state = forceState != null ? forceState : str(in, "state");
            if (id.startsWith("ORDERS@")) {
                for (JsonElement d : pendingOrders(id.substring(7))) {
                    JsonObject doc = d.getAsJsonObject();
                    doc.addProperty("reason_canceled", str(in, "reason_canceled"));
                    updateOrders(wrapOne(doc), state);
                }
                // the answer is read as requests (items is text there), so the request goes back as sent
                out.add(in.deepCopy());
                continue;
            }
            List<JsonObject> targets = new ArrayList<>();
            if (id.startsWith("CALLS@")) {
                for (JsonObject r : o2oRequests.values()) {
                    if (pendingRequest(r) && same(str(r, "table_name"), id.substring(6))) targets.add(r);
                }
            } else if (o2oRequests.containsKey(id)) {
                targets.add(o2oRequests.get(id));
            } else if (o2oOrders.containsKey(id)) {
                updateOrders(wrapOne(in), state.isEmpty() ? null : state);
                out.add(in.deepCopy());
                continue;
            } else {
                throw fail(404, "REQUEST_NOT_FOUND", "Request " + id + " does not exist");
            }
            for (JsonObject r : targets) {
                if (!state.isEmpty()) r.addProperty("state", state);
                if (!str(in, "reason_canceled").isEmpty()) r.addProperty("reason_canceled", str(in, "reason_canceled"));
                r.addProperty("updated_at", String.valueOf(System.currentTimeMillis() / 1000));
                out.add(r.deepCopy());
                push("PROCESS_O2O_ORDER", "", str(r, "table_name"));
            }
        }
        return out;
    }

    private static JsonArray wrapOne(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** The open buffet sale's tran id of a table; 520 when the table has no buffet order. */
    String buffetOrderOf(String tableId) {
        for (JsonObject s : openSales.values()) {
            if (same(str(s, "table_id"), tableId) && !str(obj(s, "extra_data"), "item_buffet").isEmpty()) {
                return str(s, "tran_id");
            }
        }
        JsonObject t = diningTable(tableId);
        throw fail(520, "TABLE_NOT_BUFFET", t == null ? tableId : str(t, "table_name"));
    }

    /**
     * Puts accepted O2O lines on the table's open sale (or a new one): param is the table id,
     * sale_change the lines, extra_data the customer. Answers the sale; sends the lines to the
     * kitchen.
     */
    JsonObject addO2oLines(JsonObject request, Caller c) {
        // the cloud request names the table in its sale instead of param
        String tableId = str(request, "param").isEmpty() ? str(obj(request, "sale"), "table_id") : str(request, "param");
        JsonObject table = diningTable(tableId);
        if (table == null) {
            throw fail(404, "TABLE_NOT_FOUND", "Table " + tableId + " does not exist");
        }
        JsonArray lines = arr(request, "sale_change");
        if (lines.size() == 0) {
            throw fail(400, "EMPTY_ORDER", "The order has no items");
        }
        JsonObject sale = null;
        for (JsonObject s : openSales.values()) {
            if (same(str(s, "table_id"), str(table, "table_id"))) {
                sale = s;
                break;
            }
        }
        JsonObject lock = sale == null ? null : locks.get(str(sale, "tran_id"));
        if (lock != null && !same(str(lock, "device_code"), c.deviceCode)) {
            throw fail(400, "ORDER_LOCKED", "Order on " + str(table, "table_name") + " is open on " + str(lock, "device_name"));
        }
        JsonObject next = sale == null ? new JsonObject() : sale.deepCopy();
        if (sale == null) {
            next.addProperty("tran_id", newId("TR"));
            next.addProperty("table_id", str(table, "table_id"));
            next.addProperty("sale_type", "OTS");
            next.addProperty("order_type", "OTS");
        }
        JsonArray all = arr(next, "sale_detail").deepCopy();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            l.addProperty("is_order_o2o", true);
            all.add(l);
        }
        next.add("sale_detail", all);
        JsonObject details = obj(request, "extra_data");
        JsonObject info = child(next, "extra_data");
        if (!str(details, "customer_name").isEmpty()) info.addProperty("customer_name", str(details, "customer_name"));
        if (!str(details, "customer_phone").isEmpty()) info.addProperty("customer_phone", str(details, "customer_phone"));
        JsonObject saved = prepare(next, sale, c);
        saved.addProperty("last_order", System.currentTimeMillis());
        openSales.put(str(saved, "tran_id"), saved);
        print("ORDER", printerName(request), saleTitle(saved) + " (online): " + lineText(lines));
        addLog(saved, "SALE_CHANGE", c);
        pushTableState(str(table, "table_id"));
        // the customer's order document (session_order) is now on the table's sale
        JsonObject doc = o2oOrders.get(str(request, "session_order"));
        if (doc != null && pendingOrder(doc)) {
            updateOrders(wrapOne(doc.deepCopy()), "confirmed");
        }
        return saved;
    }

    /** Customer-side: an order by token that the waiter imports (com.norrevik.fabipda.model.OrderSummary). */
    public synchronized String customerTokenOrder(JsonArray lines, String memberPhone) {
        JsonArray orders = new JsonArray();
        for (JsonElement e : lines) {
            JsonObject l = e.getAsJsonObject();
            JsonObject it = item(str(l, "item_id"));
            if (it == null) {
                throw fail(404, "ITEM_NOT_FOUND", "Item " + str(l, "item_id") + " does not exist");
            }
            JsonObject o = new JsonObject();
            o.addProperty("Item_Id", str(it, "item_id"));
            o.addProperty("Item_Name", str(it, "item_name"));
            o.addProperty("Item_Type_Id", str(it, "item_type_id"));
            o.addProperty("Price", num(it, "ots_price"));
            o.addProperty("Quantity", num(l, "quantity") > 0 ? num(l, "quantity") : 1);
            o.addProperty("Note", str(l, "note"));
            orders.add(o);
        }
        Calendar now = Calendar.getInstance();
        JsonObject summary = new JsonObject();
        summary.addProperty("HourOrder", now.get(Calendar.HOUR_OF_DAY));
        summary.addProperty("MinuteOrder", now.get(Calendar.MINUTE));
        summary.add("Orders", orders);
        JsonObject member = member(memberPhone);
        if (member != null) summary.add("UserInfo", member.deepCopy());
        String token;
        do {
            token = String.valueOf(100000 + (int) (Math.random() * 900000));
        } while (tokenOrders.containsKey(token));
        tokenOrders.put(token, summary);
        return token;
    }

    JsonObject tokenOrder(String token) {
        JsonObject o = tokenOrders.get(token.trim());
        if (o == null) {
            throw fail(404, "ORDER_TOKEN_NOT_FOUND", "No order with code " + token);
        }
        return o;
    }

    // ---------------------------------------------------------------- members, tax codes, vouchers

    JsonObject member(String phone) {
        for (JsonElement e : arr(seed, "members")) {
            if (same(str(e.getAsJsonObject(), "Phone_Number"), phone)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Saves a member profile (CustomerProfile keys are taken as sent, by phone number). */
    String saveMember(JsonObject profile) {
        String phone = str(profile, "phone").isEmpty() ? str(profile, "Phone_Number") : str(profile, "phone");
        if (phone.isEmpty()) {
            throw fail(400, "PHONE_REQUIRED", "A phone number is required");
        }
        JsonObject m = member(phone);
        if (m == null) {
            m = new JsonObject();
            m.addProperty("Id", newId("M"));
            m.addProperty("Phone_Number", phone);
            m.addProperty("Point", 0);
            arr(seed, "members").add(m);
        }
        String name = str(profile, "name").isEmpty() ? str(profile, "full_name") : str(profile, "name");
        if (!name.isEmpty()) m.addProperty("Member_Name", name);
        if (!str(profile, "birthday").isEmpty()) m.addProperty("Birthday", str(profile, "birthday"));
        return str(m, "Id");
    }

    JsonObject taxCode(String code) {
        for (JsonElement e : arr(seed, "tax_codes")) {
            if (same(str(e.getAsJsonObject(), "inv_buyerTaxCode"), code.trim())) return e.getAsJsonObject();
        }
        throw fail(404, "TAX_CODE_NOT_FOUND", "Tax code " + code + " was not found");
    }

    JsonArray vouchers() {
        return arr(seed, "vouchers");
    }

    JsonArray appVersions() {
        return arr(seed, "app_versions");
    }

    // ---------------------------------------------------------------- printers

    /** Creates or edits a printer (by printer_device_id) and bumps the "printer" revision. */
    JsonObject savePrinter(JsonObject printer) {
        JsonArray printers = table("printer");
        String id = str(printer, "printer_device_id");
        if (str(printer, "printer_name").isEmpty()) {
            throw fail(400, "PRINTER_NAME_REQUIRED", "The printer needs a name");
        }
        JsonObject saved = printer.deepCopy();
        if (id.isEmpty()) {
            id = newId("PRN-");
            saved.addProperty("printer_device_id", id);
        }
        for (int i = 0; i < printers.size(); i++) {
            if (str(printers.get(i).getAsJsonObject(), "printer_device_id").equals(id)) {
                printers.set(i, saved);
                bumpRevision("printer");
                return saved;
            }
        }
        printers.add(saved);
        bumpRevision("printer");
        return saved;
    }

    JsonObject deletePrinter(String id) {
        JsonArray printers = table("printer");
        for (int i = 0; i < printers.size(); i++) {
            if (str(printers.get(i).getAsJsonObject(), "printer_device_id").equals(id)) {
                JsonObject removed = printers.remove(i).getAsJsonObject();
                bumpRevision("printer");
                return removed;
            }
        }
        throw fail(404, "PRINTER_NOT_FOUND", "Printer " + id + " does not exist");
    }

    // ---------------------------------------------------------------- kitchen (KDS)

    /** A kitchen notice as com.norrevik.fabipda.model.sale.OrderItem. */
    private JsonObject notice(JsonObject sale, JsonObject line, String status, double quantity) {
        JsonObject n = new JsonObject();
        n.addProperty("id_order", newId("kds-"));
        n.addProperty("status", status);
        n.addProperty("order_no", str(sale, "tran_no"));
        n.addProperty("created_at", System.currentTimeMillis());
        n.addProperty("tran_date_sale", lng(sale, "tran_date"));
        n.addProperty("tran_id", str(sale, "tran_id"));
        n.addProperty("quantity", quantity);
        n.addProperty("name", str(line, "item_name"));
        n.addProperty("item_id", str(line, "item_id"));
        n.addProperty("item_type_id", str(line, "item_type_id"));
        n.addProperty("item_type_name", str(line, "item_type_name"));
        n.addProperty("table_name", str(sale, "table_name"));
        n.addProperty("table_id", str(sale, "table_id"));
        n.addProperty("employee_name", str(sale, "employee_name"));
        n.addProperty("id_sale_detail", str(line, "id_sale_detail"));
        n.addProperty("id_detail_order", str(line, "id_sale_detail"));
        n.addProperty("device_code", str(sale, "device_code"));
        n.add("data", line.deepCopy());
        return n;
    }

    private JsonObject saleLine(JsonObject sale, String saleDetailId) {
        for (JsonElement e : arr(sale, "sale_detail")) {
            if (str(e.getAsJsonObject(), "id_sale_detail").equals(saleDetailId)) return e.getAsJsonObject();
        }
        throw fail(404, "LINE_NOT_FOUND", "Order line " + saleDetailId + " was not found");
    }

    /**
     * Kitchen-side hook: the kitchen finished quantity (0 = all) of a line. Counts it done on the
     * sale, keeps a DONE notice and pushes KDS_DONE_SALE_DETAIL.
     */
    public synchronized JsonObject kitchenDone(String tranId, String saleDetailId, double quantity) {
        JsonObject sale = openSale(tranId);
        JsonObject line = saleLine(sale, saleDetailId);
        double left = num(line, "quantity") - num(line, "quantity_done");
        double q = quantity <= 0 ? left : Math.min(quantity, left);
        if (q <= 0) {
            throw fail(400, "ALREADY_DONE", str(line, "item_name") + " is already done");
        }
        line.addProperty("quantity_done", num(line, "quantity_done") + q);
        line.addProperty("status", num(line, "quantity_done") >= num(line, "quantity") ? "DONE" : "COOKING");
        computeTotals(sale);
        JsonObject n = notice(sale, line, "DONE", q);
        kdsNotices.add(n);
        push("KDS_DONE_SALE_DETAIL", "", gson.toJson(n));
        pushTableState(str(sale, "table_id"));
        return n;
    }

    /**
     * KDS_SEND_REQ_DEL_FROM_CLIENT: PRINTER_REQUEST_DELETE asks the kitchen to drop the lines
     * (negative quantities); PUSH_SALEDETAIL_ON_TOP / PUSH_SALE_ON_TOP put lines or the table first.
     */
    void kitchenRequest(String param, JsonObject sale, JsonArray lines, Caller c) {
        JsonObject stored = openSales.get(str(sale, "tran_id"));
        JsonObject s = stored != null ? stored : sale;
        if ("PRINTER_REQUEST_DELETE".equals(param)) {
            for (JsonElement e : lines) {
                JsonObject l = e.getAsJsonObject();
                kdsNotices.add(notice(s, l, "REQUEST", Math.abs(num(l, "quantity"))));
            }
            print("KITCHEN_DELETE_REQUEST", "", saleTitle(s) + ": " + lineText(lines));
        } else if ("PUSH_SALEDETAIL_ON_TOP".equals(param)) {
            print("KITCHEN_PRIORITY", "", saleTitle(s) + ": " + lineText(lines));
        } else if ("PUSH_SALE_ON_TOP".equals(param)) {
            print("KITCHEN_PRIORITY", "", saleTitle(s) + ": whole table");
        } else {
            throw fail(400, "UNKNOWN_REQUEST", "Unknown kitchen request " + param);
        }
        if (stored != null) addLog(stored, "SALE_CHANGE", c);
    }

    /** Kitchen-side hook: the kitchen accepts or denies a delete request; pushes KDS_RESPONSE_DEL. */
    public synchronized JsonObject kitchenAnswer(String noticeId, boolean accept) {
        for (JsonObject n : kdsNotices) {
            if (str(n, "id_order").equals(noticeId) && "REQUEST".equals(str(n, "status"))) {
                n.addProperty("status", accept ? "ACCEPT" : "DENY");
                push("KDS_RESPONSE_DEL", "", gson.toJson(n));
                return n;
            }
        }
        throw fail(404, "REQUEST_NOT_FOUND", "No open kitchen request " + noticeId);
    }

    JsonArray kdsNotices(String deviceCode) {
        JsonArray list = new JsonArray();
        for (JsonObject n : kdsNotices) {
            if (deviceCode.isEmpty() || same(str(n, "device_code"), deviceCode)) list.add(n.deepCopy());
        }
        return list;
    }

    /**
     * KDS_ACTION_PDA: DONE dismisses a notice; PROCESS applies an accepted delete request to the
     * sale (lowers the line) and answers the sale; CANCEL drops the request.
     */
    JsonObject kdsAction(String action, JsonObject item, Caller c) {
        String id = str(item, "id_order");
        JsonObject n = null;
        for (JsonObject k : kdsNotices) {
            if (str(k, "id_order").equals(id)) n = k;
        }
        if (n == null) {
            throw fail(404, "NOTICE_NOT_FOUND", "Kitchen notice " + id + " does not exist");
        }
        JsonObject sale = null;
        if ("PROCESS".equals(action)) {
            if (!"ACCEPT".equals(str(n, "status"))) {
                throw fail(400, "NOT_ACCEPTED", "The kitchen has not accepted this request");
            }
            sale = openSale(str(n, "tran_id"));
            JsonObject line = saleLine(sale, str(n, "id_sale_detail"));
            double q = Math.max(0, num(line, "quantity") - num(n, "quantity"));
            JsonArray lines = arr(sale, "sale_detail");
            if (q == 0) {
                lines.remove(line);
            } else {
                line.addProperty("quantity", q);
                line.addProperty("quantity_done", Math.min(num(line, "quantity_done"), q));
            }
            computeTotals(sale);
            addLog(sale, "SALE_CHANGE", c);
            pushTableState(str(sale, "table_id"));
        } else if (!"DONE".equals(action) && !"CANCEL".equals(action)) {
            throw fail(400, "UNKNOWN_ACTION", "Unknown kitchen action " + action);
        }
        kdsNotices.remove(n);
        return sale;
    }

    // ---------------------------------------------------------------- stock and shift

    /** POS-side hook: marks items out of stock (or back) and pushes BROAD_OUT_STOCK with their names. */
    public synchronized void setOutOfStock(List<String> itemIds, List<String> backInStock) {
        JsonArray outNames = new JsonArray();
        JsonArray liveNames = new JsonArray();
        for (String id : itemIds) {
            JsonObject it = item(id);
            if (it == null) throw fail(404, "ITEM_NOT_FOUND", "Item " + id + " does not exist");
            if (!outOfStock.contains(id)) outOfStock.add(id);
            outNames.add(str(it, "item_name"));
        }
        for (String id : backInStock) {
            JsonObject it = item(id);
            if (it != null && outOfStock.remove(id)) liveNames.add(str(it, "item_name"));
        }
        JsonObject names = new JsonObject();
        names.add("out_stock", outNames);
        names.add("live", liveNames);
        JsonArray ids = new JsonArray();
        outOfStock.forEach(ids::add);
        push("BROAD_OUT_STOCK", gson.toJson(names), gson.toJson(ids));
    }

    /** app.pos.model.StoreSettings as the POS server reports it: out-of-stock items and open shift. */
    JsonObject posConfig() {
        JsonObject s = new JsonObject();
        s.addProperty("store_uid", str(store, "id"));
        s.addProperty("brand_uid", str(brand, "uid"));
        s.addProperty("company_uid", str(company, "uid"));
        JsonObject config = new JsonObject();
        JsonArray ids = new JsonArray();
        outOfStock.forEach(ids::add);
        config.add("out_of_stock", ids);
        config.addProperty("shift_id_pos", shiftOpen ? shiftId : "");
        s.add("config", config);
        return s;
    }

    /** A store setting (the store's extra_data) as the store's manager would change it before the devices sync. */
    public synchronized void setStoreSetting(String key, int value) {
        store.getAsJsonObject("extra_data").addProperty(key, value);
        bumpRevision("store");
    }

    /** POS-side hook: while set, the web socket takes requests and answers none (pushes still go out). */
    public synchronized void setLanSilent(boolean silent) {
        lanSilent = silent;
    }

    /** POS-side hook: opens or closes the POS shift (payments need an open shift). */
    public synchronized void setShiftOpen(boolean open) {
        shiftOpen = open;
    }

    /**
     * Back-office hook: adds or replaces (by keyField) a row of a master table, e.g. ("item",
     * "item_id", row), and bumps the table's revision so the app reloads it.
     */
    public synchronized long putMasterRow(String tableName, String keyField, JsonObject row) {
        JsonArray rows = table(tableName);
        for (int i = 0; i < rows.size(); i++) {
            if (str(rows.get(i).getAsJsonObject(), keyField).equals(str(row, keyField))) {
                rows.set(i, row.deepCopy());
                return bumpRevision(tableName);
            }
        }
        rows.add(row.deepCopy());
        return bumpRevision(tableName);
    }

    /** Order lines for the customer-side hooks from "ITEM_ID:quantity" texts, e.g. items("ESP:2", "BANH"). */
    public static JsonArray items(String... itemIdAndQuantity) {
        JsonArray a = new JsonArray();
        for (String s : itemIdAndQuantity) {
            String[] p = s.split(":");
            JsonObject l = new JsonObject();
            l.addProperty("item_id", p[0]);
            l.addProperty("quantity", p.length > 1 ? Double.parseDouble(p[1]) : 1);
            a.add(l);
        }
        return a;
    }

    // ---------------------------------------------------------------- reading for tests

    public synchronized List<JsonObject> openSales() {
        return copies(openSales.values());
    }

    public synchronized List<JsonObject> closedSales() {
        return copies(closedSales.values());
    }

    public synchronized JsonObject sale(String tranId) {
        JsonObject s = openSales.get(tranId);
        if (s == null) s = closedSales.get(tranId);
        return s == null ? null : s.deepCopy();
    }

    /** Locks by tran id, as OrderInfo. */
    public synchronized Map<String, JsonObject> locks() {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        locks.forEach((k, v) -> m.put(k, v.deepCopy()));
        return m;
    }

    public synchronized List<JsonObject> devices() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : devices) list.add(d.deepCopy());
        return list;
    }

    public synchronized JsonObject device(String code) {
        JsonObject d = deviceByCode(code);
        return d == null ? null : d.deepCopy();
    }

    public synchronized List<JsonObject> o2oOrders() {
        return copies(o2oOrders.values());
    }

    public synchronized List<JsonObject> o2oRequests() {
        return copies(o2oRequests.values());
    }

    public synchronized List<JsonObject> kitchenNotices() {
        return copies(kdsNotices);
    }

    public synchronized List<JsonObject> changeLogs() {
        return copies(changeLogs);
    }

    public synchronized List<JsonObject> qrPayments() {
        return copies(qrPayments.values());
    }

    /** Print jobs of this run, one line each (also appended to the print log file). */
    public synchronized List<String> printLog() {
        return new ArrayList<>(printLines);
    }

    public synchronized List<JsonObject> uploads() {
        return copies(uploads);
    }

    /** POS-side hook: a fresh store-link OTP issued by a user; the QR payload is DeviceRegistration JSON. */
    public synchronized String issueLinkOtp(String userLogin) {
        if (userByLogin(userLogin) == null) {
            throw fail(404, "USER_NOT_FOUND", "No user " + userLogin);
        }
        String otp = String.valueOf(100000 + (int) (Math.random() * 900000));
        linkOtps.put(otp, userLogin);
        return otp;
    }

    /** The QR a POS shows for linking a device: DeviceRegistration JSON with the store and an OTP. */
    public synchronized String linkQrPayload(String otp) {
        JsonObject q = new JsonObject();
        q.addProperty("store_uid", str(store, "id"));
        q.addProperty("store_id", str(store, "store_id"));
        q.addProperty("company_uid", str(company, "uid"));
        q.addProperty("brand_uid", str(brand, "uid"));
        q.addProperty("city_uid", str(obj(store, "city"), "id"));
        q.addProperty("store_name", str(store, "store_name"));
        q.addProperty("otp", otp);
        return gson.toJson(q);
    }

    private static List<JsonObject> copies(Iterable<JsonObject> src) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : src) list.add(o.deepCopy());
        return list;
    }
}
