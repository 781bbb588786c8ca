package app.response;

import json.JsonKey;
import com.norrevik.fabipda.model.OrderSummary;

public class RestOrderTokenResponse extends BaseResponse{
    @JsonKey("data")
    private OrderSummary data;

    /**
     * Returns null when "data" is absent; no session check here.
     */
    public OrderSummary getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RestOrderToken [data=" + data + "] error " + getError();
    }
}
