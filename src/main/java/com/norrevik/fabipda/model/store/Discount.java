package com.norrevik.fabipda.model.store;

import java.io.Serializable;

import c2.c_2;

/**
 * fromDate and toDate are compared with System.currentTimeMillis in StoreSettings, so they are
 * epoch milliseconds.
 */
public class Discount implements Serializable {
  @c_2("from_date")
  private long fromDate;

  @c_2("to_date")
  private long toDate;

  @c_2("name")
  private String name;

  @c_2("discount")
  private double discount;

  @c_2("value_vat")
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
