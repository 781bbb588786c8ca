/*
 * Wraps a single OrderSummary under "data". getData returns it directly with no session check, or
 * null if absent.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.OrderSummary;

public class RestOrderTokenResponse extends BaseResponse{
    @SerializedName("data")
    private OrderSummary data;

    public OrderSummary getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RestOrderToken [data=" + data + "] error " + getError();
    }
}
