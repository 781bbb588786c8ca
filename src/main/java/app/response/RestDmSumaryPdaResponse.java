/*
 * Wraps a single SalesSummary under "data". getData returns it with no session check, or null when
 * the key is absent.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import response.SalesSummary;

public class RestDmSumaryPdaResponse extends BaseResponse {
    @SerializedName("data")
    private SalesSummary data;

    public SalesSummary getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RestDmSumaryPda [data=" + data + "] error " + getError();
    }
}
