/*
 * Extra visit and spending statistics for a member, filled by Gson. The strings start empty and
 * the counts and amounts start at zero. The class has no accessors.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MemberExtraInfo implements Serializable {


  @SerializedName("eat_first_date")
  private String eatFirstDate = "";
  @SerializedName("eat_last_date")
  private String eatLastDate = "";
  @SerializedName("eat_count")
  private int eatCount = 0;
  @SerializedName("eat_count_fail")
  private int eatCountFail = 0;

  @SerializedName("order_rate")
  private double orderRate = 0;

  @SerializedName("total_amount")
  private double totalAmount = 0;

  @SerializedName("last_sale_desc")
  private String lastSaleDesc = "";


  /**
   * Needed so Gson can build the object while keeping the field defaults declared above.
   */
  public MemberExtraInfo() {
  }

}
