/*
 * Wraps a single DeviceInfo under "data" for reading through getData.
 */
package app.response;

import app.device.DeviceInfo;
import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

public class RestDmItemResponse extends BaseResponse {
    @SerializedName("data")
    private DeviceInfo data;

    public DeviceInfo getData() {
        // Logout through App.getInstance() runs only when needsSessionCheck returns true. The
        // object, or null, is returned either way.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    @Override
    public String toString() {
        return "RestDmItem [data=" + data + "] error " + getError();
    }
}
