/*
 * Wraps a SaleRequest under "data". getData calls needsSessionCheck but discards the answer, so it
 * never logs out and returns the request.
 */
package app.response;

import app.pos.model.SaleRequest;
import com.google.gson.annotations.SerializedName;

public class RestDmWraptDmSaleResponse extends BaseResponse {

    @SerializedName("data")
    private SaleRequest data;

    public SaleRequest getData() {
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "RestDmWraptDmSale [data=" + data + "] error " + getError();
    }
}
