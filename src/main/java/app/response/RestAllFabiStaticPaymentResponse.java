/*
 * Converts the PaymentResponse list that Gson reads from "data" into a new list of payment results
 * on each getData call.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.paymentmethold.PaymentResponse;

import java.util.ArrayList;

public class RestAllFabiStaticPaymentResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<PaymentResponse> data;

    public ArrayList getData() {
        // A missing "data" key gives null rather than an empty list, so callers must check for
        // null.
        if(data==null){
            return null;
        }
        ArrayList<Object> paymentMethodResults = new ArrayList<>();
        // Each entry maps one to one through toPaymentResult, in order. For example, two responses
        // give a two-element result list, and the stored field stays unchanged.
        for (PaymentResponse paymentResponse: data){
            Object paymentMethodResult = paymentResponse.toPaymentResult();
            paymentMethodResults.add(paymentMethodResult);
        }
        return paymentMethodResults;
    }

    @Override
    public String toString() {
        return "RestAllFabiStaticPayment [data=" + data + "] error " + getError();
    }
}
