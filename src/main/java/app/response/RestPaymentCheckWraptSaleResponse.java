package app.response;

import json.JsonKey;
import response.Payment;

public class RestPaymentCheckWraptSaleResponse extends BaseResponse {

    @JsonKey("data")
    private Payment data;

    /**
     * Payment or null; this getter skips the session check.
     */
    public Payment getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RestPaymentCheckWraptSale [data=" + data + "] error " + getError();
    }
}
