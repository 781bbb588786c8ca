/*
 * Holds one customer record mapped from JSON by Gson and kept Serializable so it can be passed
 * around whole. Most string fields start as "", so keys missing from the JSON leave empty text
 * rather than null. getPhoneOrId picks the identifier to show or send, and setAddress is the only
 * setter that changes its input before storing it.
 */
package com.norrevik.fabipda.model.store;

import android.text.TextUtils;

import com.norrevik.fabipda.model.MemberExtraInfo;
import com.norrevik.fabipda.util.Utilities;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Customer implements Serializable {
  @SerializedName("id")
  private String customerId;

  @SerializedName("pos_id")
  private long posId;

  /**
   * The "" default means getPhoneOrId falls back to customerId until a phone is parsed or set.
   */
  @SerializedName("phone")
  private String phone = "";

  @SerializedName("first_name")
  private String firstName = "";

  @SerializedName("last_name")
  private String lastName = "";

  @SerializedName("name")
  private String name;

  @SerializedName("email")
  private String email = "";

  @SerializedName("address")
  private String address;

  @SerializedName("birthday")
  private String birthday = "";

  @SerializedName("Membership_Type_Id")
  private String membershipTypeId = "";

  @SerializedName("point")
  private double point;

  @SerializedName("Membership_Type_Name")
  private String membershipTypeName = "";

  @SerializedName("pos_parent")
  private String posParent;

  @SerializedName("memberExtraInfo")
  MemberExtraInfo memberExtraInfo;

  @SerializedName("created_at")
  private String createdAt;

  public String getBirthday() {
    return birthday;
  }

  public double getPoint() {
    return point;
  }

  public String getMembershipTypeId() {
    return membershipTypeId;
  }

  public String getName() {
    return name;
  }

  /**
   * neu khach hang khong co so dien thoai thi tra ve id cua khach hang, nguoc lai tra ve phone
   */
  public String getPhoneOrId() {
    // TextUtils.isEmpty treats null and "" alike, so either one returns customerId, which is null
    // when no id was parsed or set.
    if (TextUtils.isEmpty(phone)) {
      return customerId;
    } else {
      return phone;
    }
  }

  public void setAddress(String address) {
    // The address passes through Utilities.removeSupplementaryChars; every other setter stores its
    // argument as given.
    this.address = Utilities.removeSupplementaryChars(address);
  }

  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public void setMembershipTypeId(String membershipTypeId) {
    this.membershipTypeId = membershipTypeId;
  }

  public void setMembershipTypeName(String membershipTypeName) {
    this.membershipTypeName = membershipTypeName;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  @Override
  public String toString() {
    // Only phone and point are printed, so the log text identifies a customer without the name,
    // email or birthday.
    return "DmCustomer{" +
      ", phone='" + phone + '\'' +
      ", memberShipPoint=" + point +
      '}';
  }
}
