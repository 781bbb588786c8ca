/*
 * Wraps a single Shift object read from the "data" key.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;
import shift.Shift;

public class RestDmItemStatResponse extends BaseResponse {
    @SerializedName("data")
    private Shift data;

    public Shift getData() {
        // Logout happens only on a true needsSessionCheck. The Shift is returned in every case and
        // is null if absent.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestDmItem [data=" + data + "] error " + getError();
    }
}
