/*
 * Gson reads the "objects" key into a list of OrderRequest, and setData lets callers swap in
 * another list.
 */
package app.response;

import app.order.model.OrderRequest;
import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.util.ArrayList;

public class DmRevisionObjectsResponse extends BaseResponse {
    @SerializedName("objects")
    private ArrayList<OrderRequest> data;

    public ArrayList getData() {
        // Logout happens only if needsSessionCheck returns true.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    /**
     * Takes a raw ArrayList, so element types are not checked against OrderRequest when it is
     * stored.
     */
    public void setData(ArrayList data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
