/*
 * Password-change request body with the current, new and confirmation passwords and the user id,
 * built through setters.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * There are no getters, so Gson reads the fields directly when the body is serialized. Any field
 * that is not set stays null.
 */
public class PasswordRequest implements Serializable {
  @SerializedName("current_password")
  private String currentPassword;
  @SerializedName("new_password")
  private String newPassword;
  @SerializedName("confirm_password")
  private String confirmPassword;
  @SerializedName("user_uid")
  private String userUid;

  public void setConfirmPassword(String confirmPassword) {
    this.confirmPassword = confirmPassword;
  }

  public void setNewPassword(String newPassword) {
    this.newPassword = newPassword;
  }

  public void setCurrentPassword(String currentPassword) {
    this.currentPassword = currentPassword;
  }

  public void setUserUid(String userUid) {
    this.userUid = userUid;
  }
}
