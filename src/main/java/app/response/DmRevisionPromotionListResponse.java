/*
 * Holds BirthdayPromotion entries from "data". getData calls needsSessionCheck but ignores the
 * result, so it never logs out and just returns the list.
 */
package app.response;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.promotion.BirthdayPromotion;

import java.util.ArrayList;

public class DmRevisionPromotionListResponse extends BaseResponse {
    @SerializedName("data")
    private ArrayList<BirthdayPromotion> data;

    public ArrayList getData() {
        needsSessionCheck();
        return data;
    }

    @Override
    public String toString() {
        return "DmRevision [data=" + data + "] error " + getError();
    }
}
