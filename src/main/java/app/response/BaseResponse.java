/*
 * Shared base for the JSON reply wrappers. Gson fills the "error" key into an ErrorResponse, and
 * every subclass shows it through getError and its own toString.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.ErrorResponse;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    @SerializedName("error")
    private ErrorResponse error;

    public ErrorResponse getError() {
        return error;
    }

    // Always reports that no session check is needed.
    public boolean needsSessionCheck() {
        return false;
    }
}
