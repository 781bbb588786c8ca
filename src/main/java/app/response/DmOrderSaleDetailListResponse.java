/*
 * Wraps a "data" array of OrderItem entries. getData returns the stored list as a raw ArrayList
 * with no session check, or null when the key is absent.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.sale.OrderItem;

import java.util.ArrayList;

public class DmOrderSaleDetailListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<OrderItem> data;

    public ArrayList getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DmOrderSaleDetail [data=" + data + "] error " + getError();
    }
}
