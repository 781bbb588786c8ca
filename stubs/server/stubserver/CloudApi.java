// Server stand-in for tests and runs (not the real server): the cloud API (PosClientApi,
// PdaOrderQueryApi, DeviceOrderApi, PosCheckInApi, TaxCodeApi) and the customer-side actions of
// a customer's phone that a test or run triggers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.StubServer.Router;

import static stubserver.StubState.arr;
import static stubserver.StubState.data;
import static stubserver.StubState.num;
import static stubserver.StubState.objects;
import static stubserver.StubState.str;

/**
 * Device and session calls work without a session (the app makes them before anyone logs in),
 * as do the master-data lists the sync service loads for the registered device. Calls made for a
 * user need the session token and answer 521 without one.
 */
class CloudApi {
    /**
     * The one StubState all handlers read and change; registerPda builds its LanApi on this same
     * instance, so the routes it adds work on the same data as the rest.
     */
    private final StubState state;

    CloudApi(StubState state) {
        this.state = state;
    }

    /**
     * Adds the routes group by group. Each handler takes the request q and returns the JSON to
     * answer with. Errors in this class are thrown as StubState.fail(status, code, message), as in
     * saleOrder and members/check-in.
     */
    void register(Router r) {
        registerSession(r);
        registerDevices(r);
        registerMasterData(r);
        registerSales(r);
        registerPda(r);
        registerO2o(r);
        registerPayments(r);
        registerCustomerSide(r);
    }

    private void registerSession(Router r) {
        // Login takes no token: the JSON body goes straight to state.login.
        r.on("POST", "pos/auth/login", q -> data(state.login(q.json())));
        r.on("POST", "pos/auth/logout", q -> {
            // The user is looked up and turned into JSON before state.logout runs, so the answer
            // describes the user who held the session when the call came in.
            JsonObject user = state.userJson(state.requireUser(q.token));
            state.logout(q.token);
            return data(user);
        });
        r.on("POST", "pos/auth/refresh-token", q -> data(state.refreshToken(q.token)));
        r.on("POST", "pos/auth/quick-login/user", q -> data(state.linkStore(q.json())));
        r.on("POST", "pos/auth/quick-login/device", q -> data(state.deviceJson(state.moveDeviceToStore(q.json()))));
        // changePassword runs before the answer is built, and requireUser then reads the user
        // again for the id. Unlike most routes here, the answer is returned bare rather than
        // passed through data().
        r.on("POST", "pos/auth/password", q -> {
            JsonObject body = q.json();
            state.changePassword(q.token, body);
            // answered as PasswordRequest, without the passwords
            JsonObject answer = new JsonObject();
            answer.addProperty("user_uid", str(state.requireUser(q.token), "id"));
            return answer;
        });
        r.on("GET", "pos/session", q -> data(state.sessionJson(q.token, state.requireUser(q.token))));
    }

    private void registerDevices(Router r) {
        r.on("GET", "pos/devices", q -> {
            // The device is found by the deviceId query value. An unknown id answers data(null)
            // rather than an error.
            JsonObject d = state.deviceByHardwareId(q.q("deviceId"));
            return data(d == null ? null : state.deviceJson(d));
        });
        r.on("PUT", "pos/devices", q -> data(state.deviceJson(state.updateDevice(q.json()))));
        r.on("POST", "pos/devices/register", q -> data(state.deviceJson(state.registerDevice(q.json()))));
        r.on("POST", "pos/devices/activate", q -> data(state.deviceJson(state.activateDevice(q.json()))));
        r.on("POST", "pos/devices/check-code", q -> data(state.deviceJson(state.checkDeviceCode(q.json()))));
        r.on("POST", "pos/devices/delete-code", q -> data(state.deviceJson(state.deleteDeviceCode(q.json()))));
        r.on("POST", "pos/devices/link-store", q -> data(state.linkStore(q.json())));
        // Lists the devices whose type matches the type query value.
        r.on("GET", "pos/devices/by-type", q -> data(state.devicesByType(q.q("type"))));
        r.on("GET", "pos/app-versions", q -> data(state.appVersions()));
    }

    private void registerMasterData(Router r) {
        // None of these master-data reads check the token. Only the printer save and delete below
        // call requireUser.
        r.on("GET", "pos/revisions", q -> data(state.revisionList()));
        list(r, "pos/items", "item");
        list(r, "pos/item-types", "item_type");
        list(r, "pos/item-classes", "item_class");
        list(r, "pos/packages", "package");
        list(r, "pos/customizations", "customization");
        list(r, "pos/units", "unit");
        list(r, "pos/cities", "city");
        list(r, "pos/areas", "area");
        list(r, "pos/tables", "table");
        list(r, "pos/sources", "source");
        list(r, "pos/promotions", "promotion");
        list(r, "pos/discounts", "discount");
        list(r, "pos/discount-payments", "discount_payment");
        list(r, "pos/discount-memberships", "discount_membership");
        list(r, "pos/service-charges", "service_charge");
        list(r, "pos/payment-methods", "payment_method");
        list(r, "pos/printer-positions", "printer_position");
        // pos/printers and pos/printer-devices both read the printer table, so they give the same
        // rows.
        list(r, "pos/printers", "printer");
        list(r, "pos/printer-devices", "printer");
        // deepCopy hands out a separate copy of the store object, so nothing done to the answer
        // reaches state.store.
        r.on("GET", "pos/stores", q -> data(state.store.deepCopy()));
        r.on("POST", "pos/printers", q -> {
            state.requireUser(q.token);
            return data(state.savePrinter(q.json()));
        });
        r.on("DELETE", "pos/printers", q -> {
            state.requireUser(q.token);
            return data(state.deletePrinter(q.q("printerId")));
        });
    }

    /** A master table as the sync loads it, at most limit rows. */
    private void list(Router r, String path, String table) {
        // Rows are deep-copied one by one until limit is reached. With limit=2 over five rows, the
        // loop breaks once out holds two, and two rows are answered. A missing limit gives 0, and
        // 0 or a negative limit means every row is copied.
        r.on("GET", path, q -> {
            JsonArray rows = state.table(table);
            long limit = q.qLong("limit", 0);
            JsonArray out = new JsonArray();
            for (JsonElement e : rows) {
                if (limit > 0 && out.size() >= limit) break;
                out.add(e.deepCopy());
            }
            return data(out);
        });
    }

    private void registerSales(Router r) {
        // Every sales route calls requireUser first, so none of them works without a session.
        r.on("GET", "pos/employees", q -> {
            state.requireUser(q.token);
            return data(state.employees());
        });
        r.on("POST", "pos/sales", q -> {
            state.requireUser(q.token);
            return data(state.upload("sale", q.json()));
        });
        r.on("GET", "pos/sales", q -> {
            state.requireUser(q.token);
            // The sale found by tranId is passed through StubState.publicSale before it is
            // answered.
            return data(StubState.publicSale(state.anySale(q.q("tranId"))));
        });
        r.on("POST", "pos/shifts", q -> {
            state.requireUser(q.token);
            return data(state.upload("shift", q.json()));
        });
        r.on("POST", "pos/promotion-records", q -> {
            state.requireUser(q.token);
            return data(state.upload("promotion_record", q.json()));
        });
        r.on("POST", "pos/sale-change-logs", q -> {
            state.requireUser(q.token);
            return data(state.upload("sale_change", q.json()));
        });
        r.on("POST", "pos/sale-change-logs/after-print", q -> {
            state.requireUser(q.token);
            state.upload("sale_change_after_print", q.json());
            // The upload's result is dropped and the answer carries no data. The cast gives the
            // null a static JsonElement type for the data call.
            return data((JsonElement) null);
        });
        r.on("GET", "pos/sale-change-logs", q -> {
            state.requireUser(q.token);
            // Missing fromTime and toTime query values both default to 0.
            return data(state.saleLogs(q.q("tranId"), q.qLong("fromTime", 0), q.qLong("toTime", 0)));
        });
        r.on("GET", "pos/order-history/sales", q -> {
            state.requireUser(q.token);
            return data(state.historyBySale(filter(q)));
        });
        r.on("GET", "pos/order-history/items", q -> {
            state.requireUser(q.token);
            return data(state.historyByItem(filter(q)));
        });
        r.on("GET", "pos/orders/by-token", q -> {
            state.requireUser(q.token);
            return data(state.tokenOrder(q.q("token")));
        });
        r.on("POST", "pos/o2o-orders", q -> {
            state.requireUser(q.token);
            // Same updateOrders as the o2o/orders routes, but with the state "confirmed" and the
            // third argument true.
            return objects(state.updateOrders(arr(q.json(), "objects"), "confirmed", true));
        });
    }

    /**
     * Collects the history filters into one object. For example, ?search=tea&fromTime=100 gives
     * search "tea", fromTime 100 and toTime 0, plus the other four string keys with whatever q.q
     * returns for them.
     */
    private static JsonObject filter(StubServer.Req q) {
        JsonObject f = new JsonObject();
        for (String k : new String[]{"deviceCode", "search", "employeeId", "tableId", "itemId"}) {
            f.addProperty(k, q.q(k));
        }
        f.addProperty("fromTime", q.qLong("fromTime", 0));
        f.addProperty("toTime", q.qLong("toTime", 0));
        return f;
    }

    /** PdaOrderQueryApi: the POS server's calls through the cloud (configured devices). */
    private void registerPda(Router r) {
        // A LanApi on the same state registers its shared handlers on this router with the flag
        // true. PDA calls sent through the cloud therefore reach the same sales as LanApi's
        // handlers.
        new LanApi(state).registerShared(r, true);
        r.on("GET", "pda/sales/by-table", q -> {
            state.requireUser(q.token);
            return data(state.salesOf(q.q("areaId"), q.q("tableId")));
        });
        r.on("POST", "pda/orders/unlock", q -> {
            state.requireUser(q.token);
            // Unlocks by the deviceCode query value, passing an empty string as the second
            // argument. The answer's success is true whenever unlock returns without throwing.
            state.unlock(q.q("deviceCode"), "");
            JsonObject result = new JsonObject();
            result.addProperty("success", true);
            return data(result);
        });
        r.on("POST", "pda/sale-orders", q -> {
            state.requireUser(q.token);
            JsonObject body = q.json();
            // The caller comes from the session token and the body together. saleOrder then picks
            // the action from the body's command.
            return data(saleOrder(body, state.caller(q.token, body)));
        });
        r.on("POST", "pda/sale-orders/o2o", q -> {
            state.requireUser(q.token);
            JsonObject body = q.json();
            // The result of adding the O2O lines is wrapped the same way as UPDATE_SALE_IN_TABLE
            // and PAYMENT_BY_PDA in saleOrder.
            return data(state.wrap(state.addO2oLines(body, state.caller(q.token, body)), null, null));
        });
    }

    /** The command of a SaleRequest says what to do with the sale. */
    private JsonObject saleOrder(JsonObject body, StubState.Caller c) {
        String command = str(body, "command");
        // Three commands (save, O2O lines elsewhere, pay) go through state.wrap(result, null,
        // null). Split, merge, switch table, print and voucher return their own answer. Any other
        // command, such as a misspelled one, fails with 400 UNKNOWN_COMMAND.
        switch (command) {
            case "UPDATE_SALE_IN_TABLE":
                return state.wrap(state.saveSale(body, c), null, null);
            case "SPLIT_SALE_IN_TABLE":
                return state.split(body, c);
            case "MERGE_ORDER_SALE":
                return state.merge(body, c);
            case "SWITCH_TABLE":
                return state.switchTable(body, c);
            case "PRINT_FOOD_CHECK":
                // The body's param decides, through LanApi.isProvisional, whether the food check
                // is printed as provisional.
                return state.printCheck(body, c, LanApi.isProvisional(str(body, "param")));
            case "VOUCHER_PDA":
                return state.applyVoucher(body, c);
            case "PAYMENT_BY_PDA":
                return state.wrap(state.pay(body, c), null, null);
            default:
                throw StubState.fail(400, "UNKNOWN_COMMAND", "Unknown command " + command);
        }
    }

    /** DeviceOrderApi: O2O orders and call-waiter requests as the waiters handle them. */
    private void registerO2o(Router r) {
        r.on("GET", "o2o/orders", q -> {
            state.requireUser(q.token);
            return objects(state.pendingOrders(q.q("tableName")));
        });
        r.on("POST", "o2o/orders", q -> {
            state.requireUser(q.token);
            // POST and PUT on o2o/orders differ only in the arguments passed to updateOrders: the
            // POST adds the third argument true. Neither sets a state, unlike confirm.
            return objects(state.updateOrders(arr(q.json(), "objects"), null, true));
        });
        r.on("PUT", "o2o/orders", q -> {
            state.requireUser(q.token);
            return objects(state.updateOrders(arr(q.json(), "objects"), null));
        });
        r.on("POST", "o2o/orders/confirm", q -> {
            state.requireUser(q.token);
            return objects(state.updateOrders(arr(q.json(), "objects"), "confirmed"));
        });
        r.on("POST", "o2o/orders/state", q -> {
            state.requireUser(q.token);
            return objects(state.updateOrders(arr(q.json(), "objects"), null));
        });
        r.on("GET", "o2o/requests", q -> {
            state.requireUser(q.token);
            return objects(state.inbox());
        });
        r.on("POST", "o2o/requests", q -> {
            state.requireUser(q.token);
            return objects(state.updateRequests(arr(q.json(), "objects"), null));
        });
        r.on("POST", "o2o/requests/cancel-order", q -> {
            state.requireUser(q.token);
            // cancel-order and cancel-service do the same thing: both set the requests' state to
            // "cancelled".
            return objects(state.updateRequests(arr(q.json(), "objects"), "cancelled"));
        });
        r.on("POST", "o2o/requests/cancel-service", q -> {
            state.requireUser(q.token);
            return objects(state.updateRequests(arr(q.json(), "objects"), "cancelled"));
        });
        r.on("GET", "o2o/call-waiter", q -> {
            state.requireUser(q.token);
            // Pending calls are filtered by the tableName query value, as o2o/orders GET filters
            // pending orders.
            return objects(state.pendingCalls(q.q("tableName")));
        });
    }

    /** PosCheckInApi and TaxCodeApi: members, vouchers, QR and wallet payments, VAT buyers. */
    private void registerPayments(Router r) {
        r.on("GET", "members/check-in", q -> {
            state.requireUser(q.token);
            JsonObject m = state.member(q.q("phoneNumber"));
            // An unknown phone number answers 404 MEMBER_NOT_FOUND. A member that is found is
            // deep-copied, so the answer is not the stored object.
            if (m == null) {
                throw StubState.fail(404, "MEMBER_NOT_FOUND", "No member with phone " + q.q("phoneNumber"));
            }
            return data(m.deepCopy());
        });
        r.on("PUT", "members", q -> {
            state.requireUser(q.token);
            return data(state.saveMember(q.json()));
        });
        r.on("GET", "campaigns/many-time", q -> {
            state.requireUser(q.token);
            return data(state.vouchers().deepCopy());
        });
        r.on("POST", "payments/qr", q -> {
            state.requireUser(q.token);
            double amount;
            try {
                // The amount query value is trimmed, then parsed. "12.5 " gives 12.5, while "abc"
                // answers 400 BAD_AMOUNT. The createQr result is returned without data().
                amount = Double.parseDouble(q.q("amount").trim());
            } catch (NumberFormatException e) {
                throw StubState.fail(400, "BAD_AMOUNT", "Amount " + q.q("amount") + " is not a number");
            }
            return state.createQr(q.q("paymentMethodId"), amount, q.q("requestId"), q.q("order"));
        });
        r.on("GET", "payments/status", q -> {
            state.requireUser(q.token);
            // Both status routes end in qrStatus. This one passes transactionNo and
            // paymentMethodId; charge-status passes orderId and paymentMethodCode.
            return data(state.qrStatus(q.q("transactionNo"), q.q("paymentMethodId")));
        });
        r.on("GET", "payments/charge-status", q -> {
            state.requireUser(q.token);
            return data(state.qrStatus(q.q("orderId"), q.q("paymentMethodCode")));
        });
        r.on("GET", "pos/static-wallet-charges", q -> {
            state.requireUser(q.token);
            // Wallet charges are filtered by fromTime and toTime, each 0 when missing.
            return data(state.walletCharges(q.qLong("fromTime", 0), q.qLong("toTime", 0)));
        });
        r.on("GET", "tax-codes", q -> {
            state.requireUser(q.token);
            // The tax-code record is deep-copied before it is answered.
            return data(state.taxCode(q.q("taxCode")).deepCopy());
        });
    }

    /** What a customer's phone and the store's back office do; the app never calls these. */
    private void registerCustomerSide(Router r) {
        // None of the customer-side routes calls requireUser, so a test can drive them without
        // logging in. Each one reads its inputs from named fields of the JSON body.
        r.on("POST", "o2o/customer/orders", q -> {
            JsonObject b = q.json();
            return data(state.customerOrder(str(b, "table_name"), arr(b, "items"), str(b, "membership_name"),
                    str(b, "membership_phone_number"), str(b, "note")));
        });
        r.on("POST", "o2o/customer/call-waiter", q -> {
            JsonObject b = q.json();
            return data(state.customerCallWaiter(str(b, "table_name"), str(b, "note"), str(b, "membership_name")));
        });
        r.on("POST", "o2o/customer/token-orders", q -> {
            JsonObject b = q.json();
            return data(state.customerTokenOrder(arr(b, "items"), str(b, "phone")));
        });
        r.on("POST", "payments/customer/pay", q -> {
            JsonObject b = q.json();
            // The QR payment named by the body's id is marked paid with the body's amount.
            return data(state.markQrPaid(str(b, "id"), num(b, "amount")));
        });
        r.on("POST", "payments/customer/wallet-transfer", q -> {
            JsonObject b = q.json();
            return data(state.receiveWalletTransfer(num(b, "amount"), str(b, "note")));
        });
        r.on("POST", "store/link-otp", q -> {
            // The QR payload is built from the same OTP that was just issued, so both answer
            // fields carry one code.
            String otp = state.issueLinkOtp(str(q.json(), "user"));
            JsonObject answer = new JsonObject();
            answer.addProperty("otp", otp);
            answer.addProperty("qr", state.linkQrPayload(otp));
            return data(answer);
        });
    }
}
