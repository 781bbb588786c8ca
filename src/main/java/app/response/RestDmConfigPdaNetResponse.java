/*
 * Wraps a single StoreSettings object under "data". getData returns it directly with no session
 * check, or null when the key is absent.
 */
package app.response;

import app.pos.model.StoreSettings;
import com.google.gson.annotations.SerializedName;

public class RestDmConfigPdaNetResponse extends BaseResponse {
    @SerializedName("data")
    private StoreSettings data;

    public StoreSettings getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RestDmConfigPdaNet [data=" + data + "] error " + getError();
    }
}
