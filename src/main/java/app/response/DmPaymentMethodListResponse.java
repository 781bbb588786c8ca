/*
 * Reads a "data" array of PaymentMethod entries through Gson and exposes it as a raw list.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;

import java.util.ArrayList;

public class DmPaymentMethodListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<PaymentMethod> data;

    public ArrayList getData() {
        // The session check comes before the return, so a logout still happens when the list is
        // null, as long as needsSessionCheck asks for one.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "DmPaymentMethold [data=" + data + "] error " + getError();
    }
}
