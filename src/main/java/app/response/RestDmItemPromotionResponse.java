/*
 * Carries one PromotionRecord under "data". No getter is declared, so it appears in the toString
 * text beside the error.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.promotion.PromotionRecord;

public class RestDmItemPromotionResponse extends BaseResponse {
    @SerializedName("data")
    private PromotionRecord data;

    @Override
    public String toString() {
        return "RestDmItem [data=" + data + "] error " + getError();
    }
}
