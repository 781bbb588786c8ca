/*
 * Customer details that a caller fills through setters and that Gson writes as JSON. Name, phone,
 * birthday and pos_parent start as empty strings, and gender starts at 0.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustomerProfile implements Serializable {
  /**
   * Unlike the other strings, email has no default and no setter, so it stays null unless
   * deserialization sets it.
   */
  @SerializedName("email")
  private String email;
  @SerializedName("gender")
  private int gender;
  @SerializedName("pos_parent")
  private String posParent = "";
  @SerializedName("phone_number")
  private String phoneNumber = "";
  @SerializedName("name")
  private String name = "";
  @SerializedName("birthday")
  private String birthday = "";

  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  public void setGender(int gender) {
    this.gender = gender;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public void setPosParent(String posParent) {
    this.posParent = posParent;
  }
}
