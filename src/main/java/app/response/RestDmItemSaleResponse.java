/*
 * Carries one SaleChangeLog under "data". No getter is declared, so the record appears in the
 * toString output.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.sale.SaleChangeLog;

public class RestDmItemSaleResponse extends BaseResponse {
    @SerializedName("data")
    private SaleChangeLog data;

    @Override
    public String toString() {
        return "RestDmItem [data=" + data + "] error " + getError();
    }
}
