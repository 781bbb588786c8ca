// Server stand-in for tests and runs (not the real server): REST API of the store's POS server on
// the LAN (PdaOrderApi), plus the kitchen and store-side actions a test or run triggers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Req;
import stubserver.StubServer.Router;

import static stubserver.StubState.arr;
import static stubserver.StubState.bool;
import static stubserver.StubState.data;
import static stubserver.StubState.num;
import static stubserver.StubState.str;

/**
 * PdaOrderApi on the LAN port. The POS server knows its store, so company, brand and store query
 * parameters are accepted and ignored. It does not check the cloud session; the device and
 * employee come from the body and, when the token is known, from the session.
 */
class LanApi {
    private final StubState state;

    LanApi(StubState state) {
        this.state = state;
    }

    void register(Router r) {
        registerShared(r, false);
        r.on("GET", "pda/tables", q -> data(state.liveTables(q.q("areaId"))));
        r.on("GET", "pda/kds-notifications", q -> data(state.kdsNotices(q.q("deviceCode"))));
        r.on("POST", "pda/orders/open", q -> {
            JsonObject body = q.json();
            return data(state.lock(tranId(body), state.caller(q.token, body), false));
        });
        r.on("POST", "pda/sales/save", q -> {
            JsonObject body = q.json();
            return data(str(state.saveSale(body, state.caller(q.token, body)), "tran_id"));
        });
        r.on("POST", "pda/sales/merge", q -> {
            JsonObject body = q.json();
            return data(state.merge(body, state.caller(q.token, body)));
        });
        r.on("POST", "pda/sales/split", q -> {
            JsonObject body = q.json();
            return data(state.split(body, state.caller(q.token, body)));
        });
        r.on("POST", "pda/sales/voucher", q -> {
            JsonObject body = q.json();
            return data(state.applyVoucher(body, state.caller(q.token, body)));
        });
        r.on("POST", "pda/sales/print-check", q -> {
            JsonObject body = q.json();
            return data(state.printCheck(body, state.caller(q.token, body), isProvisional(str(body, "param"))));
        });
        r.on("POST", "pda/sales/reprint", q -> {
            JsonObject body = q.json();
            return data(state.reprint(body, state.caller(q.token, body)));
        });
        r.on("POST", "pda/sales/payment", q -> {
            JsonObject body = q.json();
            return data(str(state.pay(body, state.caller(q.token, body)), "tran_no"));
        });
        r.on("GET", "pda/o2o-orders", q -> data(state.buffetOrderOf(q.q("tableId"))));
        r.on("POST", "pda/o2o-orders", q -> {
            JsonObject body = q.json();
            JsonObject answer = data(state.addO2oLines(body, state.caller(q.token, body)));
            answer.addProperty("extra", "");
            return answer;
        });
        r.on("POST", "pda/qr-payments/log", q -> data(state.logQr(q.q("orderId"), q.q("qrId"))));
        r.on("POST", "pda/qr-payments/log-order", q -> data(state.logQr(q.q("saleTranId"), q.q("transId"))));

        // kitchen and store side (not called by the app): what the KDS and the cashier do
        r.on("POST", "kitchen/done", q -> {
            JsonObject body = q.json();
            return data(state.kitchenDone(str(body, "tran_id"), str(body, "id_sale_detail"), num(body, "quantity")));
        });
        r.on("POST", "kitchen/answer", q -> {
            JsonObject body = q.json();
            return data(state.kitchenAnswer(str(body, "id_order"), bool(body, "accept")));
        });
        r.on("POST", "store/out-of-stock", q -> {
            JsonObject body = q.json();
            state.setOutOfStock(strings(arr(body, "out")), strings(arr(body, "back")));
            return data(state.posConfig());
        });
        r.on("POST", "store/shift", q -> {
            state.setShiftOpen(bool(q.json(), "open"));
            return data(state.posConfig());
        });
    }

    /**
     * Paths PdaOrderApi and PdaOrderQueryApi share; the cloud registers them too, with a session
     * required.
     */
    void registerShared(Router r, boolean needsUser) {
        r.on("GET", "pda/configs", q -> {
            check(q, needsUser);
            return data(state.posConfig());
        });
        r.on("GET", "pda/sales", q -> {
            check(q, needsUser);
            return data(state.salesOf(q.q("areaId"), q.q("tableId")));
        });
        r.on("GET", "pda/sales/view", q -> {
            check(q, needsUser);
            JsonObject sale = state.anySale(q.q("tranId"));
            return data(StubState.publicSale(state.saleFor(sale, state.locks.get(q.q("tranId")))));
        });
        r.on("GET", "pda/sales/pre-payment", q -> {
            check(q, needsUser);
            return data(state.prePayment(q.q("tranId"), q.q("revision"), state.caller(q.token, new JsonObject())));
        });
        r.on("GET", "pda/summary", q -> {
            check(q, needsUser);
            return data(state.summary(q.q("deviceCode")));
        });
        r.on("POST", "pda/orders/lock", q -> {
            check(q, needsUser);
            JsonObject body = q.json();
            return data(state.lock(tranId(body), state.caller(q.token, body), false));
        });
        r.on("POST", "pda/orders/replace", q -> {
            check(q, needsUser);
            JsonObject body = q.json();
            // the cloud take-over names the holder's lock by its id instead of the order
            String tranId = str(body, "tran_id").isEmpty() ? state.tranIdOfLock(str(body, "id")) : tranId(body);
            return data(state.lock(tranId, state.caller(q.token, body), true));
        });
        r.on("POST", "pda/payments/qr-status", q -> {
            check(q, needsUser);
            JsonObject body = q.json();
            return data(state.qrPaidFlag(str(body, "tran_id"), str(body, "payment_method_id")));
        });
        r.on("POST", "pda/payments/charge-status", q -> {
            check(q, needsUser);
            JsonObject body = q.json();
            return data(state.qrPaidFlag(str(body, "tran_id"), str(body, "payment_method")));
        });
    }

    private void check(Req q, boolean needsUser) {
        if (needsUser) {
            state.requireUser(q.token);
        }
    }

    private static String tranId(JsonObject orderInfo) {
        String tranId = str(orderInfo, "tran_id");
        if (tranId.isEmpty()) {
            throw StubState.fail(400, "TRAN_ID_REQUIRED", "No order was given");
        }
        return tranId;
    }

    /** The provisional bill is asked for as PRINT_TEMPRICE; anything else prints the check list. */
    static boolean isProvisional(String param) {
        return param.contains("TEMPRICE") || param.contains("PROVISIONAL");
    }

    static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : a) {
            list.add(e.getAsString());
        }
        return list;
    }
}
