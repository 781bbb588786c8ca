/*
 * Gson reads the "objects" key, not "data", into a list of OrderDocument, and setData lets callers
 * replace that list.
 */
package app.response;

import app.order.model.OrderDocument;
import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.util.ArrayList;

public class DmRevisionObjectsAltResponse extends BaseResponse {
    @SerializedName("objects")
    private ArrayList<OrderDocument> data;

    public ArrayList getData() {
        // Logout happens only when needsSessionCheck returns true.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    /**
     * Takes a raw ArrayList, so element types are not checked against OrderDocument here.
     */
    public void setData(ArrayList data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
