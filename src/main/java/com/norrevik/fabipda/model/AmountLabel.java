/*
 * Pairs a text label with a numeric amount; the amount can be changed later, but the label is
 * fixed once the constructor sets it.
 */
package com.norrevik.fabipda.model;

public class AmountLabel {
  private String label;
  private double amount;

  public String getLabel() {
    return label;
  }

  public double getAmount() {
    return amount;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

  public AmountLabel(String label, double amount) {
    this.amount = amount;
    this.label = label;
  }

}
