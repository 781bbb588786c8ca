/*
 * Holds a plain string under "data", which getData and hasData both read after the same session
 * check.
 */
package app.response;

import app.session.Session;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

public class RestStringResponse extends BaseResponse {
    @SerializedName("data")
    private String data;

    public String getData() {
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data;
    }

    public boolean hasData() {
        // hasData reports only whether the string is present, so an empty string still counts as
        // data. A missing key gives false.
        if (needsSessionCheck()) Session.logout(App.getInstance());
        return data != null;
    }

    @Override
    public String toString() {
        return "RestString {data=" + data + "} error { " + getError() + "}";
    }
}
