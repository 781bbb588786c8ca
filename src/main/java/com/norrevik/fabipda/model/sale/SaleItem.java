/*
 * Models a sold item line with nested sub-toppings, extending SaleLine and serialized with Gson.
 * recalculateTotals derives the line amount from getAmountNet and the line-plus-toppings amount by
 * summing each sub-topping's getTotal, which recalculates that topping first, so totals are
 * recomputed recursively on every read. distributeRawQuantity turns each sub-topping's per-unit
 * raw quantity into its actual quantity using this line's quantity. The amount, tax, commission
 * and quantity fields used here are inherited from SaleLine.
 */
package com.norrevik.fabipda.model.sale;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.util.IdGenerator;
import com.norrevik.fabipda.util.MoneyFormat;

import java.util.ArrayList;
import java.util.Calendar;

public class SaleItem extends SaleLine {
    @SerializedName("hash_group")
    private String hashGroup;

    /**
     * using check topping active
     */
    @SerializedName("check_active")
    public int checkActive = 0;

    @SerializedName("sub_topping")
    private ArrayList<SaleItem> subToppings;

    /**
     * quantity of each sub-topping when choose topping
     */
    @SerializedName("raw_quantity")
    private double rawQuantity;

    @Override
    public void setNotUpdateQuantop(int notUpdateQuantop) {
        this.notUpdateQuantop = notUpdateQuantop;
    }


    @Override
    public double getPartnerMarketingAmount() {
        return partnerMarketingAmount;
    }

    @Override
    public void setPartnerMarketingAmount(double partnerMarketingAmount) {
        this.partnerMarketingAmount = partnerMarketingAmount;
    }

    /**
     * Rounds the net amount to currency digits and adds the toppings' totals before either value
     * is clamped, so the topping sum is added to the unclamped amount. Example: net amount -5 with
     * toppings totalling 20 gives amountAllTopping 15 and amount 0.
     */
    @Override
    public void recalculateTotals() {
        amount = MoneyFormat.roundToCurrencyDigits(getAmountNet());
        amountAllTopping = amount + sumToppingTotals();

        if (amount < 0) {
            amount = 0;
        }
        if (amountAllTopping < 0) {
            amountAllTopping = 0;
        }
    }

    public void generateCode() {
        idSaleDetail = "SDTOP_" + IdGenerator.generateLabel();
    }

    /**
     * Each sub-topping's getTotal first recalculates that topping, so nested toppings are summed
     * to any depth; an empty list gives 0.
     */
    public double sumToppingTotals() {
        double total = 0;
        for (SaleItem item : subToppings) {
            total += item.getTotal();
        }
        return total;
    }

    /**
     * Records the hour and minute of construction in inherited fields and gives the line a fresh
     * SDTOP_ id; since Gson also runs this constructor, a deserialized item keeps these values
     * only where the JSON carries none.
     */
    public SaleItem() {
        subToppings = new ArrayList<>();
        rawQuantity = 0f;

        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        generateCode();
    }

    /**
     * getBaseTotal and getTotal both recalculate before returning, so reading them rewrites amount
     * and amountAllTopping.
     */
    public double getBaseTotal() { // tính lại base total
        recalculateTotals();
        return amount;
    }

    public double getTotal() {
        recalculateTotals();
        return amountAllTopping;
    }

    public int getCheckActive() {
        return checkActive;
    }

    public String getHashGroup() {
        // Returns an empty string for a null or empty group, so callers can compare keys without a
        // null check.
        if (TextUtils.isEmpty(hashGroup)) {
            return "";
        }
        return hashGroup;
    }

    /**
     * subtotal with tax
     *
     * @return amount - discount + tax + marketing + service charge
     */
    @Override
    public double getSubtotalWithTax() {
        // Uses the amount without toppings. Example: amount 100, discount 10, tax 9, marketing 0
        // and service charge 5 give 104.
        double subtotal = amount - discountExtraAmount + vatTaxAmount + partnerMarketingAmount + serviceChargeAmount;
        return subtotal;
    }

    public double getRawQuantity() {
        return rawQuantity;
    }


    /**
     * net amount
     *
     * @return subtotal with tax - commission
     */
    @Override
    public double getNetAmount() {
        // With the same figures and a commission of 4, the net amount is 100.
        double netAmount = amount - discountExtraAmount +
                vatTaxAmount + partnerMarketingAmount + serviceChargeAmount
                - commissionAmount;
        return netAmount;
    }


    public double getBaseRate() {
        return splitQuantity;
    }

    public ArrayList<SaleItem> getSubToppings() {
        return subToppings;
    }


    @Override
    public double getCommissionAmount() {
        return commissionAmount;
    }

    @Override
    public void setCommissionAmount(double commissionAmount) {
        // Commission is rounded to currency digits on the way in, unlike
        // setPartnerMarketingAmount, which stores its value as given.
        this.commissionAmount = MoneyFormat.roundToCurrencyDigits(commissionAmount);
    }

    public void setCheckActive(int checkActive) {
        this.checkActive = checkActive;
    }

    public void setHashGroup(String hashGroup) {
        this.hashGroup = hashGroup;
    }

    public void setRawQuantity(double rawQuantity) {
        this.rawQuantity = rawQuantity;
    }

    /**
     * calculate quantity of sub-topping
     * ===============================
     * raw quantity as is when notUpdateQuantop is 1,
     * otherwise raw quantity * topping quantity.
     */
    public void distributeRawQuantity() {
        // Example: raw quantity 2 on a line of quantity 3 gives the sub-topping a quantity of 2
        // when notUpdateQuantop is 1 and 6 otherwise. The raw quantity itself is left unchanged,
        // so the method can be rerun after the line quantity changes.
        if (notUpdateQuantop == 1) {
            for (SaleItem sub : subToppings) {
                sub.setQuantity(sub.getRawQuantity());
            }
        }
        else {
            for (SaleItem sub : subToppings) {
                sub.setQuantity(sub.getRawQuantity() * quantity);

            }
        }

    }



    public void setBaseRate(double splitQuantity) {
        this.splitQuantity = splitQuantity;
    }

    public void setSubToppings(ArrayList subToppings) {
        this.subToppings = subToppings;
    }

    @Override
    public double getQuantityDone() {
        return quantityDone;
    }

    @Override
    public void setQuantityDone(double quantityDone) {
        this.quantityDone = quantityDone;
    }

    @Override
    public String getItemClassId() {
        return itemClassId;
    }

    @Override
    public String getItemClassName() {
        return itemClassName;
    }

    @Override
    public void setItemClassId(String itemClassId) {
        this.itemClassId = itemClassId;
    }

    @Override
    public void setItemClassName(String itemClassName) {
        this.itemClassName = itemClassName;
    }

    @Override
    public int getNotUpdateQuantop() {
        return notUpdateQuantop;
    }

    /**
     * The sub-toppings of this topping.
     */
    public ArrayList<SaleItem> getToppings() {
        return getSubToppings();
    }

    public ArrayList<SaleItem> getSubItems() {
        return getSubToppings();
    }

    public ArrayList<SaleItem> getChildItems() {
        return getSubToppings();
    }

    public ArrayList<SaleItem> getChildren() {
        return getSubToppings();
    }

    public void setChildren(ArrayList children) {
        setSubToppings(children);
    }

    public ArrayList<SaleItem> getToppingList() {
        return getSubToppings();
    }

    /**
     * Quantity of the topping per unit of its line.
     */
    public void setBaseQuantity(double baseQuantity) {
        setRawQuantity(baseQuantity);
    }

    public String getGroupKey() {
        return getHashGroup();
    }

    public void setGroupKey(String groupKey) {
        setHashGroup(groupKey);
    }

    public int getActive() {
        // Same flag as getCheckActive.
        return checkActive;
    }
}
