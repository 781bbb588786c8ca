/*
 * Wraps a single Payment under "data". getData returns it directly with no session check, or null
 * when absent.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import response.Payment;

public class RestPaymentCheckWraptSaleResponse extends BaseResponse {

    @SerializedName("data")
    private Payment data;

    public Payment getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RestPaymentCheckWraptSale [data=" + data + "] error " + getError();
    }
}
