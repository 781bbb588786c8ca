package loyalty;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Loyalty settings of a member; the point rate is taken from the member record.
 */
public class LoyaltyConfig implements Serializable {
    @SerializedName("point_rate")
    private double pointRate;

    public double getPointRate() {
        return pointRate;
    }

    public void setPointRate(double pointRate) {
        this.pointRate = pointRate;
    }
}
