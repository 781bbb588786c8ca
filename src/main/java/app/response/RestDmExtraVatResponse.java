/*
 * Holds one VatInvoiceInfo under "data". getData calls needsSessionCheck but drops its answer, so
 * it never logs out and just returns the object.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.sale.VatInvoiceInfo;

public class RestDmExtraVatResponse extends BaseResponse {
    @SerializedName("data")
    private VatInvoiceInfo data;

    public VatInvoiceInfo getData() {
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "RestDmExtraVat [data=" + data + "] error " + getError();
    }
}
