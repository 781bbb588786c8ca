/*
 * Maps the "data" key straight onto a Session object. getData returns the stored field with no
 * session check.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;

public class DmRemoveSaleResponse extends BaseResponse {
    @SerializedName("data")
    private Session data;

    public Session getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DmRemoveSale [data=" + data + "] error " + getError();
    }
}
