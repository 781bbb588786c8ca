/*
 * Extends the Promotion discount model with birthday values that Gson fills from JSON keys: two
 * discount amounts, an int read from birth_time_range_apply, and a membership type id and name.
 * All matching, source, item and time checks come from Promotion unchanged; this class adds only
 * plain accessors for its own fields.
 */
package com.norrevik.fabipda.model.promotion;

import com.google.gson.annotations.SerializedName;

public class BirthdayPromotion extends Promotion {

    @SerializedName("birth_ots_discount")
    private double birthOtsDiscount;

    @SerializedName("birth_time_range_apply")
    private int birthTimeRangeApply;

    @SerializedName("birth_ta_discount")
    private double birthTaDiscount;

    @SerializedName("membership_type_id")
    private String membershipTypeId;

    @SerializedName("membership_type_name")
    private String membershipTypeName;

    /**
     * getter
     */
    public double getBirthOtsDiscount() {
        return birthOtsDiscount;
    }

    public int getBirthTimeRangeApply() {
        return birthTimeRangeApply;
    }

    public double getBirthTaDiscount() {
        return birthTaDiscount;
    }

    /**
     * Unlike getMembershipTypeName, a missing id comes back as an empty string, so callers can
     * test emptiness or compare it without a null check.
     */
    public String getMembershipTypeId() {
        if(membershipTypeId == null) {
            return "";
        }

        return membershipTypeId;
    }

    public String getMembershipTypeName() {
        return membershipTypeName;
    }

    /**
     * setter
     */
    public void setBirthOtsDiscount(double birthOtsDiscount) {
        this.birthOtsDiscount = birthOtsDiscount;
    }

    public void setBirthTimeRangeApply(int birthTimeRangeApply) {
        this.birthTimeRangeApply = birthTimeRangeApply;
    }

    public void setBirthTaDiscount(double birthTaDiscount) {
        this.birthTaDiscount = birthTaDiscount;
    }

    public void setMembershipTypeId(String membershipTypeId) {
        this.membershipTypeId = membershipTypeId;
    }

    public void setMembershipTypeName(String membershipTypeName) {
        this.membershipTypeName = membershipTypeName;
    }
}
