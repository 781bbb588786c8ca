/*
 * Error payload from the server with a message and a code, both read from JSON by Gson.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ErrorResponse implements Serializable {

  @SerializedName("message")
  protected String message;

  @SerializedName("code")
  protected String code;

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "ErrorMessage{[message = " + message + ", code=" + code + "}";
  }


    /**
     * Returns exactly what getMessage returns, so the two calls can be used in place of each
     * other.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
