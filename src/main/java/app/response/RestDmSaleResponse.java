/*
 * Pairs a SaleOrder read from "data" with a plain string read from the separate "extra" key.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.SaleOrder;

public class RestDmSaleResponse extends BaseResponse {
    @SerializedName("data")
    private SaleOrder data;
    @SerializedName("extra")
    private String extra;
    public SaleOrder getData() {
        // Only reading the order is session-checked. getExtra returns its string directly, and
        // toString leaves extra out.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }
    public String getExtra() {
        return extra;
    }
    @Override
    public String toString() {
        return "RestDmSale [data=" + data + "] error " + getError();
    }
}
