/*
 * Carries one SaleChange under the "data" key. No getter is declared here, so the record appears
 * in the toString text next to the error.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.sale.SaleChange;

public class DmChangeSaleLogResponse extends BaseResponse {
    @SerializedName("data")
    private SaleChange data;

    @Override
    public String toString() {
        return "DmChangeSaleLog [data=" + data + "] error " + getError();
    }
}
