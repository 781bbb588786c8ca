/*
 * Holds one dated VAT discount read from JSON. The name and the discount are chosen by matching
 * valueVat against a rate, and only within the fromDate to toDate window.
 */
package com.norrevik.fabipda.model.store;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class Discount implements Serializable {
  /**
   * StoreSettings.getCurrentDiscountValue compares fromDate and toDate with
   * System.currentTimeMillis, so they are epoch milliseconds and both ends count as inside.
   */
  @SerializedName("from_date")
  private long fromDate;

  @SerializedName("to_date")
  private long toDate;

  @SerializedName("name")
  private String name;

  @SerializedName("discount")
  private double discount;

  @SerializedName("value_vat")
  private double valueVat;

  public double getDiscount() {
    return discount;
  }

  public long getFromDate() {
    return fromDate;
  }

  public String getName() {
    return name;
  }

  public long getToDate() {
    return toDate;
  }

  public double getValueVat() {
    return valueVat;
  }
}
