/*
 * Carries one Account under "data". No getter is declared, so it shows up in the toString text.
 */
package app.response;

import app.session.Account;
import com.google.gson.annotations.SerializedName;

public class RestDmItemAltResponse extends BaseResponse{
    @SerializedName("data")
    private Account data;


    @Override
    public String toString() {
        return "RestDmItem [data=" + data + "] error " + getError();
    }
}
