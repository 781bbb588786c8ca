/*
 * Wraps a Member under "data". getData calls needsSessionCheck but drops its answer, so it never
 * logs out and returns the member.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.Member;

public class RestUserTokenResponse extends BaseResponse {
    @SerializedName("data")
    private Member data;

    public Member getData() {
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "RestUserToken [data=" + data + "] error " + getError();
    }
}
