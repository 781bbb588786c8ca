/*
 * Loyalty member as sent by the server. Besides the raw fields it offers derived views: a display
 * name that falls back to the phone number, a membership name that never comes back null, and a
 * sex label resolved through app resources. getLoyaltyConfig copies the member's point rate into
 * the nested config each time it is called.
 */
package com.norrevik.fabipda.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;

import java.io.Serializable;

import loyalty.LoyaltyConfig;

public class Member implements Serializable {

  @SerializedName("Id")
  private String id;

  @SerializedName("Member_Name")
  private String memberName = "";

  @SerializedName("Phone_Number")
  private String phoneNumber = "";

  @SerializedName("Membership_Type_Id")
  private String membershipTypeId = "";

  @SerializedName("Membership_Type_Name")
  private String membershipTypeName = "";

  @SerializedName("Point")
  private double point = 0;

  @SerializedName("point_rate")
  private double pointRate;

  @SerializedName("loyalty_config")
  private LoyaltyConfig loyaltyConfig;

  @SerializedName("Member_Extra_Info")
  private MemberExtraInfo extraInfo;

  @SerializedName("source_fb_id")
  private String sourceFbId = "0";

  @SerializedName("Birthday")
  private String birthday = "";

  @SerializedName("Sex")
  private int sex;

  @SerializedName("text_address")
  private String textAddress;

  /**
   * Sex values are compared against these two codes in getSexLabel. Any other value is shown with
   * the "other" label.
   */
  public static int maleCode = 1, femaleCode = 0;

  public String getTextAddress() {
    return textAddress;
  }

  public Member() {
  }

  public String getBirthday() {
    return birthday;
  }

  public String getId() {
    return id;
  }

  /**
   * The server sends point_rate on the member, not inside the config, so it is copied over on
   * every call. When loyalty_config is absent, the method returns null and nothing is copied.
   */
  public LoyaltyConfig getLoyaltyConfig() {
    if (loyaltyConfig != null) {
      loyaltyConfig.setPointRate(pointRate);
    }
    return loyaltyConfig;
  }

  /**
   * An empty or null memberName falls back to the phone number. For example, name "" with phone
   * "0901" displays "0901".
   */
  public String getDisplayName() {
    return TextUtils.isEmpty(memberName) ? phoneNumber : memberName;
  }

  public String getMembershipTypeId() {
    return membershipTypeId;
  }

  public String getMembershipTypeName() {
    // A null or empty membership type name both come back as "", so callers never receive null.
    return TextUtils.isEmpty(membershipTypeName) ? "" : membershipTypeName;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public double getPoint() {
    return point;
  }

  /**
   * With sex 1 it returns the male string and with 0 the female string. Any other value, for
   * example 2, returns the "other" string.
   */
  public String getSexLabel() {
    return App.getInstance().getResourceText(sex == maleCode ? R.string.male : (sex == femaleCode ? R.string.female : R.string.other));
  }

  public String getSourceFbId() {
    return sourceFbId;
  }

  public String getName() {
    return memberName;
  }

  public String getPhone() {
    return phoneNumber;
  }
}
