package com.norrevik.fabipda.model.store;

import android.text.TextUtils;

import com.norrevik.fabipda.model.MemberExtraInfo;
import com.norrevik.fabipda.util.Utilities;

import java.io.Serializable;

import c2.c_2;

/**
 * Several string fields start as "" so their getters return "" when never set. customerId, name
 * and address have no initial value and stay null.
 */
public class Customer implements Serializable {
  @c_2("id")
  private String customerId;

  @c_2("pos_id")
  private long posId;

  @c_2("phone")
  private String phone = "";

  @c_2("first_name")
  private String firstName = "";

  @c_2("last_name")
  private String lastName = "";

  @c_2("name")
  private String name;

  @c_2("email")
  private String email = "";

  @c_2("address")
  private String address;

  @c_2("birthday")
  private String birthday = "";

  @c_2("Membership_Type_Id")
  private String membershipTypeId = "";

  @c_2("point")
  private double point;

  @c_2("Membership_Type_Name")
  private String membershipTypeName = "";

  @c_2("pos_parent")
  private String posParent;

  @c_2("memberExtraInfo")
  MemberExtraInfo memberExtraInfo;

  @c_2("created_at")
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
    // A null phone also counts as empty here. The result can still be null when customerId was
    // never set.
    if (TextUtils.isEmpty(phone)) {
      return customerId;
    } else {
      return phone;
    }
  }

  public void setAddress(String address) {
    // Only address goes through Utilities.removeSupplementaryChars; every other setter stores its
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
    // Only phone and point appear in the text; no other field is ever included.
    return "DmCustomer{" +
      ", phone='" + phone + '\'' +
      ", memberShipPoint=" + point +
      '}';
  }
}
