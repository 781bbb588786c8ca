package app.response;

import app.order.model.OrderRequest;
import app.session.Session;
import json.JsonKey;
import com.norrevik.fabipda.app.App;

import java.util.ArrayList;

public class DmRevisionObjectsResponse extends BaseResponse {
    /**
     * Bound to "objects" rather than "data".
     */
    @JsonKey("objects")
    private ArrayList<OrderRequest> data;

    public ArrayList getData() {
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    /**
     * Stores the given list reference as is; the raw type admits any element type.
     */
    public void setData(ArrayList data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
