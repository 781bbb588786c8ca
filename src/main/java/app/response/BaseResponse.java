package app.response;

import json.JsonKey;
import com.norrevik.fabipda.model.ErrorResponse;

import java.io.Serializable;

/**
 * Common envelope; the "error" JSON field stays null when the payload omits it.
 */
public class BaseResponse implements Serializable {
    @JsonKey("error")
    private ErrorResponse error;

    public ErrorResponse getError() {
        return error;
    }

    // Always reports that no session check is needed.
    public boolean needsSessionCheck() {
        return false;
    }
}
