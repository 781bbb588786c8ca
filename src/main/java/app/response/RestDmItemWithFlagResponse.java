/*
 * Wraps a SaleResult under "data". getData ignores the needsSessionCheck answer, and hasValidData
 * turns the result into a success flag.
 */
package app.response;

import app.pos.model.SaleResult;
import com.google.gson.annotations.SerializedName;

public class RestDmItemWithFlagResponse extends BaseResponse {
    @SerializedName("data")
    private SaleResult data;

    public SaleResult getData() {
        needsSessionCheck();
        return data;
    }

    public boolean hasValidData(){
        // A null payload counts as invalid. Otherwise validity is whatever isSuccess on the
        // SaleResult reports.
        if (data != null){
            return data.isSuccess();
        }
        return false;
    }

    @Override
    public String toString() {
        return "RestDmItem [data=" + data + "] error " + getError();
    }
}
