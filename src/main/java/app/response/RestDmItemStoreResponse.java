/*
 * Wraps a single PosStore object read from the "data" key.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.store.PosStore;

public class RestDmItemStoreResponse extends BaseResponse {
    @SerializedName("data")
    private PosStore data;

    public PosStore getData() {
        // The session check runs before the return. It logs out only when needsSessionCheck
        // answers true, and the store, possibly null, is returned either way.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestDmItem [data=" + data + "] error " + getError();
    }
}
