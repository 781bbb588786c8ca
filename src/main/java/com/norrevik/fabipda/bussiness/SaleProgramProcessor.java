/*
 * Applies store promotions and membership promotions to sale lines, their toppings and
 * sub-toppings, and picks a service charge for an order. Store promotions live in promotionList
 * and membership promotions in memberPromotionList. Both stay null until loadPromotions or
 * loadPromotionsForStore runs, so one of those must be called before any discount method; service
 * charges are read once in the constructor. applySaleDiscount and applyComponentSaleDiscount apply
 * store promotions first and membership promotions second. Membership values pass through
 * computeDiscountCap, which keeps the larger of the line's current discount and the promotion's
 * value.
 */
package com.norrevik.fabipda.bussiness;

import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.CartSummaryView;
import com.norrevik.fabipda.database.DiscountDatabase;
import com.norrevik.fabipda.database.DiscountMemberDao;
import com.norrevik.fabipda.database.ServiceChargeDao;
import com.norrevik.fabipda.model.promotion.BirthdayPromotion;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.promotion.ServiceChargePromotion;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.Customer;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

public class SaleProgramProcessor {
    private DiscountDatabase promotionDao;
    private DiscountMemberDao memberPromotionDao;
    /**
     * Null until a load method runs. List order sets priority because the first valid match wins.
     */
    private ArrayList promotionList;
    /**
     * Holds every active membership promotion; getStoreMemberPromotions filters it per customer.
     */
    private ArrayList memberPromotionList;
    private ArrayList serviceChargePromotionList;

    public SaleProgramProcessor() {
        this.promotionDao = DiscountDatabase.getInstance(App.getInstance());
        this.memberPromotionDao = DiscountMemberDao.getInstance(App.getInstance());
        // Service charges are loaded only here; the load methods below refresh discounts but not
        // this list.
        this.serviceChargePromotionList = ServiceChargeDao.getInstance(App.getInstance()).getActiveCharges();
    }

    /**
     * Gives a non-package line the first store promotion that is valid for today's weekday and the
     * current hour and that covers the line. The break means no later promotion is tried once one
     * applies.
     */
    private void applyComboPromotion(final SaleLine saleLine) {
        final ArrayList promotionList = this.promotionList;
        for (int i = 0, size = promotionList.size(); i < size; ++i) {
            Object element = promotionList.get(i);
            final Promotion promotion = (Promotion) element;
            if (promotion.isValidDayOfWeek()) {
                if (promotion.isValidHourOfDay()) {
                    // A promotion covers the line when its isAll flag is 1, or when its item list
                    // or its type list contains the line.
                    if (promotion.getIsAll() != 1 && !promotion.matchesItem(saleLine.getItemId()) && !promotion.matchesType(saleLine.getItemTypeId())) {
                        continue;
                    }

                    saleLine.setPromotionId(promotion.getPromotionId());
                    saleLine.setDiscountName(promotion.getPromotionName());
                    // Percentage and fixed amount are exclusive, so each branch zeroes the other
                    // kind. Only the fixed-amount branch calls recalculateTotals.
                    if (promotion.isPercentDiscount()) {
                        saleLine.setDiscountValuesAmount(0.0);
                        saleLine.setDiscount(promotion.getTaDiscount());
                    } else {
                        saleLine.setDiscount(0.0);
                        saleLine.setDiscountAmount(0.0);
                        saleLine.setDiscountValuesAmount(promotion.getTaDiscount());
                        saleLine.recalculateTotals();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Uses the birthday rate when the absolute day difference is within the promotion's birthday
     * range, else the normal rate. For example, a difference of -3 with a range of 5 picks
     * getBirthTaDiscount.
     */
    private void applyMemberPercentDiscount(final int birthDiff, final BirthdayPromotion promotion, final SaleLine saleLine) {
        if (Math.abs(birthDiff) <= promotion.getBirthTimeRangeApply()) {
            double discount = this.computeDiscountCap(saleLine, promotion.getBirthTaDiscount(), true);
            saleLine.setDiscount(discount);
            DebugLog.logWarning("SaleProgramBussiness", "Discount percent: " + discount + " / " + promotion.getBirthTaDiscount());
            // The exact == test works because Math.max returns one of its arguments unchanged. The
            // promotion labels the line only when its own value won, so a higher existing discount
            // keeps its earlier label.
            if (discount == promotion.getBirthTaDiscount()) {
                saleLine.setPromotionId(promotion.getPromotionId());
                saleLine.setDiscountName(promotion.getPromotionName());
            }
        } else {
            double discount = this.computeDiscountCap(saleLine, promotion.getTaDiscount(), true);
            saleLine.setDiscount(discount);
            DebugLog.logWarning("SaleProgramBussiness", "Discount percent: " + discount + " / " + promotion.getTaDiscount());
            if (discount == promotion.getTaDiscount()) {
                saleLine.setPromotionId(promotion.getPromotionId());
                saleLine.setDiscountName(promotion.getPromotionName());
            }
        }
        // Clearing the fixed amount after the cap keeps a percentage discount from stacking with
        // an amount discount.
        saleLine.setDiscountValuesAmount(0.0);
    }

    private void applyMemberAmountDiscount(final int birthDiff, final BirthdayPromotion promotion, final SaleLine saleLine) {
        if (Math.abs(birthDiff) <= promotion.getBirthTimeRangeApply()) {
            // Here the cap compares amounts: the promotion's amount against the line's
            // computeDiscount result, or against its fixed amount when one is set.
            double discount = this.computeDiscountCap(saleLine, promotion.getBirthTaDiscount(), false);
            saleLine.setDiscountValuesAmount(discount);
            if (discount == promotion.getBirthTaDiscount()) {
                saleLine.setPromotionId(promotion.getPromotionId());
                saleLine.setDiscountName(promotion.getPromotionName());
            }
        } else {
            double discount = this.computeDiscountCap(saleLine, promotion.getTaDiscount(), false);
            saleLine.setDiscountValuesAmount(discount);
            if (discount == promotion.getTaDiscount()) {
                saleLine.setPromotionId(promotion.getPromotionId());
                saleLine.setDiscountName(promotion.getPromotionName());
            }
        }
        // The percentage and its derived amount are zeroed so only the fixed amount remains.
        saleLine.setDiscount(0.0);
        saleLine.setDiscountAmount(0.0);
    }

    private boolean applyServiceChargePromotion(final SaleOrder saleOrder) {
        // Item totals are recalculated first so the amounts read below reflect the current lines.
        saleOrder.calcItemTotals();
        // This is the net amount before service charge, which the charge ranges are tested
        // against. For example, original 500 minus price discount 20, detail discount 30 and extra
        // discount 0 gives 450.
        final double netAmount = saleOrder.getOriginalAmount() - saleOrder.getAmountDiscountPrice() - saleOrder.getAmountDiscountDetail() - saleOrder.getDiscountExtraAmount();
        DebugLog.logDebug("SaleProgramBussiness", "applyServiceCharge  = " + netAmount + "/ " + saleOrder.getOriginalAmount() + "/ " + saleOrder.getDiscountExtraAmount() + "/" + saleOrder.getAmountDiscountDetail());
        final ArrayList serviceChargePromotionList = this.serviceChargePromotionList;
        boolean valueExist = false;
        for (int i = 0, size = serviceChargePromotionList.size(); i < size; ++i) {
            final Object object = serviceChargePromotionList.get(i);
            final ServiceChargePromotion serviceChargePromotion = (ServiceChargePromotion) object;
            if (serviceChargePromotion.isValidDayOfWeek()) {
                if (serviceChargePromotion.isValidHourOfDay()) {
                    // Restrictions are checked in a fixed order: table, then source, then area. A
                    // charge uses only the first restriction it has, which must match the order
                    // together with isAmountInRange.
                    if (serviceChargePromotion.isTableRestricted()) {
                        if (!serviceChargePromotion.containsTableId(saleOrder.getTableId()) || !serviceChargePromotion.isAmountInRange(netAmount)) {
                            continue;
                        }
                    } else if (serviceChargePromotion.isSourceRestricted()) {
                        if (!serviceChargePromotion.containsSourceId(saleOrder.getSourceDeli()) || !serviceChargePromotion.isAmountInRange(netAmount)) {
                            continue;
                        }
                    } else if (serviceChargePromotion.isAreaRestricted()) {
                        if (!serviceChargePromotion.containsAreaId(saleOrder.getAreaId()) || !serviceChargePromotion.isAmountInRange(netAmount)) {
                            continue;
                        }
                    } else if (saleOrder.isExtraDataPrinted() || !(netAmount >= serviceChargePromotion.getFromAmount()) || !(netAmount <= serviceChargePromotion.getToAmount())) {
                        continue;
                    }
                    final String description = serviceChargePromotion.getDescription();
                    // Without a description, table- and source-restricted charges get an empty
                    // name, while area-restricted and unrestricted ones get the localized service
                    // charge text.
                    if (TextUtils.isEmpty(description)) {
                        if (serviceChargePromotion.isTableRestricted()) {
                            saleOrder.setServiceChargeName("");
                        } else if (serviceChargePromotion.isSourceRestricted()) {
                            saleOrder.setServiceChargeName("");
                        } else if (serviceChargePromotion.isAreaRestricted()) {
                            saleOrder.setServiceChargeName(App.getInstance().getResourceText(R.string.service_charge));
                        } else {
                            saleOrder.setServiceChargeName(App.getInstance().getResourceText(R.string.service_charge));
                        }
                    } else {
                        saleOrder.setServiceChargeName(description);
                    }
                    // A percent-type charge sets the rate, any other type sets the fixed charge
                    // amount. The first charge that qualifies ends the search.
                    if (serviceChargePromotion.isPercentType()) {
                        saleOrder.setServiceCharge(serviceChargePromotion.getServiceCharge());
                    } else {
                        saleOrder.setServiceChargeAmount(serviceChargePromotion.getServiceCharge());
                    }
                    valueExist = true;
                    break;
                }
            }
        }

        // False tells calculateServiceCharge to reset any earlier charge.
        return valueExist;
    }

    private void applyMemberDiscount(final SaleLine saleLine, final int birthDiff, final BirthdayPromotion promotion) {
        if (promotion.isPercentDiscount()) {
            this.applyMemberPercentDiscount(birthDiff, promotion, saleLine);
        } else {
            this.applyMemberAmountDiscount(birthDiff, promotion, saleLine);
        }
    }

    private void applyMemberDiscountToEntry(final SaleLine saleLine, final int birthDiff, final BirthdayPromotion promotion) {
        if (promotion.matchesSource(saleLine.getItemId())) {
            // For a package line, a percentage flows down and each topping gets its own capped
            // rate. A fixed amount applies only to the package line, and applyComboToItems gives
            // toppings just the promotion's id and name.
            if (promotion.isPercentDiscount()) {
                this.applyMemberPercentDiscount(birthDiff, promotion, saleLine);
                if (saleLine instanceof DmSaleDetail) {
                    final ArrayList ensureToppings = ((DmSaleDetail) saleLine).ensureToppings();
                    for (int j = 0, size = ensureToppings.size(); j < size; ++j) {
                        this.applyMemberDiscountToComponent((SaleItem) ensureToppings.get(j), promotion, birthDiff);
                    }
                }
            } else {
                this.applyMemberAmountDiscount(birthDiff, promotion, saleLine);
                if (saleLine instanceof DmSaleDetail) {
                    this.applyComboToItems((DmSaleDetail) saleLine, promotion);
                }
            }
        }
    }

    /**
     * Package counterpart of applyComboPromotion: it applies the first store promotion valid now
     * whose source matches the package item. A percentage is copied to the package line and to
     * every topping. A fixed amount goes on the package line alone, and toppings are only labeled.
     */
    private void applyComboPromotions(final DmSaleDetail saleDetail) {
        final ArrayList promotionList = this.promotionList;
        for (int i = 0, size = promotionList.size(); i < size; ++i) {
            final Promotion promotion = (Promotion) promotionList.get(i);
            DebugLog.logDebug("SaleProgramBussiness", "Discount combo " + promotion.getComboId());
            if (promotion.isValidDayOfWeek()) {
                if (promotion.isValidHourOfDay()) {
                    if (!promotion.matchesSource(saleDetail.getItemId())) {
                        continue;
                    }
                    saleDetail.setPromotionId(promotion.getPromotionId());
                    saleDetail.setDiscountName(promotion.getPromotionName());
                    if (promotion.isPercentDiscount()) {
                        saleDetail.setDiscount(promotion.getTaDiscount());
                        final ArrayList ensureToppings = saleDetail.ensureToppings();
                        for (int j = 0, size2 = ensureToppings.size(); j < size2; ++j) {
                            this.applyComboToComponent((SaleItem) ensureToppings.get(j), promotion);
                        }
                    } else {
                        saleDetail.setDiscount(0.0);
                        saleDetail.setDiscountAmount(0.0);
                        saleDetail.setDiscountValuesAmount(promotion.getTaDiscount());
                        saleDetail.recalculateTotals();
                        this.applyComboToItems(saleDetail, promotion);
                    }
                    break;
                }
            }
        }

    }

    /**
     * Nothing changes when no source-matching membership promotion exists.
     */
    private void applyBestMemberDiscount(final SaleLine saleLine, final ArrayList list, final int birthDiff) {
        final BirthdayPromotion comboMemberDiscount = this.findComboMemberDiscount(list, saleLine, birthDiff);
        if (comboMemberDiscount == null) {
            return;
        }
        this.applyMemberDiscountToEntry(saleLine, birthDiff, comboMemberDiscount);
    }

    private void applyComboToComponent(final SaleItem saleItem, final Promotion promotion) {
        saleItem.setPromotionId(promotion.getPromotionId());
        saleItem.setDiscountName(promotion.getPromotionName());
        saleItem.setDiscount(promotion.getTaDiscount());
        // Toppings receive the full rate, while their sub-toppings are only labeled and keep their
        // own discount values.
        for (final SaleItem saleItem2 : (ArrayList<SaleItem>) saleItem.getSubToppings()) {
            saleItem2.setPromotionId(promotion.getPromotionId());
            saleItem2.setDiscountName(promotion.getPromotionName());
        }
    }

    /**
     * Topping version of applyMemberPercentDiscount. Sub-toppings are labeled with this promotion
     * even when the topping itself kept a higher earlier discount.
     */
    private void applyMemberDiscountToComponent(final SaleItem saleItem, final BirthdayPromotion promotion, final int birthDiff) {
        if (Math.abs(birthDiff) <= promotion.getBirthTimeRangeApply()) {
            final double discount = this.computeDiscountCap(saleItem, promotion.getBirthTaDiscount(), true);
            saleItem.setDiscount(discount);
            if (discount == promotion.getBirthTaDiscount()) {
                saleItem.setPromotionId(promotion.getPromotionId());
                saleItem.setDiscountName(promotion.getPromotionName());
            }
        } else {
            final double discount2 = this.computeDiscountCap(saleItem, promotion.getTaDiscount(), true);
            saleItem.setDiscount(discount2);
            if (discount2 == promotion.getTaDiscount()) {
                saleItem.setPromotionId(promotion.getPromotionId());
                saleItem.setDiscountName(promotion.getPromotionName());
            }
        }
        for (final SaleItem saleItem2 : (ArrayList<SaleItem>) saleItem.getSubToppings()) {
            saleItem2.setPromotionId(promotion.getPromotionId());
            saleItem2.setDiscountName(promotion.getPromotionName());
        }
    }

    private void applyDiscount(final ArrayList list, final SaleLine saleLine, final int birthDiff) {
        // Package lines search by source through findComboMemberDiscount; other lines search by
        // item, type or isAll through findMemberDiscount.
        if (saleLine.hasPackageId()) {
            this.applyBestMemberDiscount(saleLine, list, birthDiff);
        } else {
            final BirthdayPromotion memberDiscount = this.findMemberDiscount(list, saleLine, birthDiff);
            if (memberDiscount != null) {
                this.applyMemberDiscount(saleLine, birthDiff, memberDiscount);
            }
        }
    }

    private void applyDetailDiscount(final DmSaleDetail saleDetail) {
        if (saleDetail.hasPackageId()) {
            this.applyComboPromotions(saleDetail);
        } else {
            this.applyComboPromotion(saleDetail);
        }
    }

    private void applyComponentDiscount(final SaleItem saleItem) {
        // Toppings carrying a package id get no store promotion from this method.
        if (saleItem.hasPackageId()) {
            return;
        }
        this.applyComboPromotion(saleItem);
    }

    // Prefers the matching promotion with the narrowest birthday range that covers birthDiff, else the first match.
    private BirthdayPromotion findMemberDiscount(final ArrayList list, final SaleLine saleLine, final int birthDiff) {
        BirthdayPromotion benifit = null;
        BirthdayPromotion benifit2 = null;
        for (final BirthdayPromotion promotion : (ArrayList<BirthdayPromotion>) list) {
            DebugLog.logDebug("SaleProgramBussiness", "checkSaleDetailDiscountMember " + promotion.getMembershipTypeId() + "/ " + promotion.getTaDiscount() + "/ " + promotion.getIsAll() + "/brrth " + birthDiff + "/" + promotion.getBirthTimeRangeApply());
            if (promotion.isValidDayOfWeek()) {
                if (promotion.isValidHourOfDay()) {
                    if (promotion.getIsAll() != 1 && !promotion.matchesItem(saleLine.getItemId()) && !promotion.matchesType(saleLine.getItemTypeId())) {
                        continue;
                    }
                    if (Math.abs(birthDiff) <= promotion.getBirthTimeRangeApply()) {
                        // Uses <=, so among equal ranges the later promotion wins. Example: with
                        // birthDiff -3 and matching ranges 7, 5 and 2 in that order, 7 covers 3
                        // and is taken, 5 also covers it and is narrower so it replaces 7, and 2
                        // does not cover 3. The result is the range-5 promotion.
                        if (benifit == null || promotion.getBirthTimeRangeApply() <= benifit.getBirthTimeRangeApply()) {
                            DebugLog.logDebug("SaleProgramBussiness", "checkSaleDetailDiscountMember : " + promotion.getBirthTimeRangeApply());
                            benifit = promotion;
                        }
                        // benifit2 holds the first matching promotion, in range or not, as the
                        // fallback.
                        if (benifit2 == null) {
                            DebugLog.logDebug("SaleProgramBussiness", "checkSaleDetailDiscountMember map ");
                            benifit2 = promotion;
                        }
                    } else if (benifit2 == null) {
                        DebugLog.logDebug("SaleProgramBussiness", "checkSaleDetailDiscountMember map ");
                        benifit2 = promotion;
                    }
                }
            }
        }

        // With birthDiff 10 and the same three ranges nothing covers it, so the first match (range
        // 7) is returned. The result is null only when no promotion matches at all.
        if (benifit == null) {
            benifit = benifit2;
        }
        return benifit;
    }

    /**
     * Same choice as findMemberDiscount, except that a promotion matches only through
     * matchesSource on the item id, with no isAll flag or type test.
     */
    private BirthdayPromotion findComboMemberDiscount(final ArrayList list, final SaleLine saleLine, final int birthDiff) {
        BirthdayPromotion benifit = null;
        BirthdayPromotion benifit2 = null;
        for (final BirthdayPromotion promotion : (ArrayList<BirthdayPromotion>) list) {
            DebugLog.logDebug("SaleProgramBussiness", "findDiscountMemberCOMBOByCondition " + promotion.getDiscountType() + "/ " + promotion.getTaDiscount() + "/ " + promotion.getIsAll() + "/brrth " + birthDiff + "/" + promotion.getBirthTimeRangeApply());
            if (promotion.isValidDayOfWeek()) {
                if (promotion.isValidHourOfDay()) {
                    if (!promotion.matchesSource(saleLine.getItemId())) {
                        continue;
                    }
                    if (Math.abs(birthDiff) <= promotion.getBirthTimeRangeApply()) {
                        if (benifit == null || promotion.getBirthTimeRangeApply() <= benifit.getBirthTimeRangeApply()) {
                            DebugLog.logDebug("SaleProgramBussiness", "findDiscountMemberCOMBOByCondition : " + promotion.getBirthTimeRangeApply());
                            benifit = promotion;
                        }
                        if (benifit2 == null) {
                            DebugLog.logDebug("SaleProgramBussiness", "findDiscountMemberCOMBOByCondition map ");
                            benifit2 = promotion;
                        }
                    } else if (benifit2 == null) {
                        DebugLog.logDebug("SaleProgramBussiness", "findDiscountMemberCOMBOByCondition map ");
                        benifit2 = promotion;
                    }
                }
            }
        }

        if (benifit == null) {
            benifit = benifit2;
        }
        return benifit;
    }

    /**
     * Returns the larger of the line's current discount and the promotion's value, in the kind the
     * caller asks for. For a percentage with a fixed amount set, the current value becomes amount
     * divided by price, for example 20 / 100 = 0.2, or 1.0 when the price is not positive. A
     * promotion value of 10 would then be returned.
     */
    private double computeDiscountCap(final SaleLine saleLine, final double promotionDiscount, final boolean isPercent) {
        double discount;
        if (isPercent) {
            discount = saleLine.getDiscount();
            if (saleLine.getDiscountValuesAmount() > 0.0) {
                if (saleLine.getPrice() > 0.0) {
                    discount = saleLine.getDiscountValuesAmount() / saleLine.getPrice();
                } else {
                    discount = 1.0;
                }
            }
        } else {
            // For amounts, the current value is the line's computed discount, replaced by the
            // fixed amount when that amount is positive.
            discount = saleLine.computeDiscount();
            if (saleLine.getDiscountValuesAmount() > 0.0) {
                discount = saleLine.getDiscountValuesAmount();
            }
        }
        DebugLog.logWarning("SaleProgramBussiness", "discountMax: " + discount + " / " + promotionDiscount + " / " + saleLine.getDiscountValuesAmount() + " / " + saleLine.getDiscount() + " / " + saleLine.getDiscountAmount());
        return Math.max(discount, promotionDiscount);
    }

    private ArrayList getStoreMemberPromotions(final Customer customer) {
        final ArrayList list = new ArrayList();
        // A null customer yields an empty list, so callers skip membership discounts and never
        // read the customer's birthday.
        if (customer == null) {
            return list;
        }
        final ArrayList memberPromotionList = this.memberPromotionList;
        for (int i = 0, size = memberPromotionList.size(); i < size; ++i) {
            final BirthdayPromotion promotion = (BirthdayPromotion) memberPromotionList.get(i);
            DebugLog.logDebug("SaleProgramBussiness", "ItemDiscount meber :" + promotion.getMembershipTypeId() + "/ " + customer.getMembershipTypeId());
            if (promotion.getMembershipTypeId().equals(customer.getMembershipTypeId())) {
                list.add(promotion);
            }
        }

        return list;
    }

    /**
     * Labels every topping and sub-topping with the promotion's id and name without changing any
     * discount value.
     */
    private void applyComboToItems(final DmSaleDetail saleDetail, final Promotion promotion) {
        final ArrayList ensureToppings = saleDetail.ensureToppings();
        for (int i = 0, size = ensureToppings.size(); i < size; ++i) {
            final SaleItem saleItem = (SaleItem) ensureToppings.get(i);
            saleItem.setPromotionId(promotion.getPromotionId());
            saleItem.setDiscountName(promotion.getPromotionName());
            for (final SaleItem saleItem2 : (ArrayList<SaleItem>) saleItem.getSubToppings()) {
                saleItem2.setPromotionId(promotion.getPromotionId());
                saleItem2.setDiscountName(promotion.getPromotionName());
            }
        }

    }

    /**
     * Applies the given membership promotions (list) to every detail in list2, then to each
     * detail's toppings and their sub-toppings, all with the same birthDiff. No store promotions
     * are applied here.
     */
    public void applyAllDiscounts(final ArrayList list, final ArrayList list2, final int birthDiff) {
        for (final DmSaleDetail saleDetail : (ArrayList<DmSaleDetail>) list2) {
            this.applyDiscount(list, saleDetail, birthDiff);
            for (final SaleItem saleItem : (ArrayList<SaleItem>) saleDetail.ensureToppings()) {
                this.applyDiscount(list, saleItem, birthDiff);
                for (final SaleItem subTopping : (ArrayList<SaleItem>) saleItem.getSubToppings()) {
                    this.applyDiscount(list, subTopping, birthDiff);
                }
            }
        }

    }

    public void applySaleDiscount(final DmSaleDetail saleDetail, final Customer customer) {
        // The store promotion is applied before the membership one, so computeDiscountCap sees the
        // store discount and keeps whichever value is larger.
        final ArrayList storeMemberPromotions = this.getStoreMemberPromotions(customer);
        this.applyDetailDiscount(saleDetail);
        DebugLog.logDebug("SaleProgramBussiness", "checkSalePrograme=>" + storeMemberPromotions.size());
        if (!storeMemberPromotions.isEmpty()) {
            // customer is non-null here because a null customer produces an empty list.
            this.applyDiscount(storeMemberPromotions, saleDetail, CartSummaryView.getDaysToBirthday(customer.getBirthday()));
        }
    }

    public void applyComponentSaleDiscount(final SaleItem saleItem, final Customer customer) {
        final ArrayList storeMemberPromotions = this.getStoreMemberPromotions(customer);
        this.applyComponentDiscount(saleItem);
        if (!storeMemberPromotions.isEmpty()) {
            this.applyDiscount(this.getStoreMemberPromotions(customer), saleItem, CartSummaryView.getDaysToBirthday(customer.getBirthday()));
        }
    }

    public void calculateServiceCharge(final SaleOrder saleOrder) {
        // Without a qualifying charge, any earlier service charge is reset; totals are
        // recalculated in both cases.
        if (!this.applyServiceChargePromotion(saleOrder)) {
            saleOrder.resetServiceCharge();
        }
        saleOrder.recalcTotals();
    }

    public void loadPromotions() {
        // Both lists are replaced, not merged.
        this.promotionList = this.promotionDao.getActiveDiscounts();
        this.memberPromotionList = this.memberPromotionDao.queryActive();
    }

    public void loadPromotionsForStore(final String source) {
        // Only store promotions are filtered by source; membership promotions remain the full
        // active set.
        this.promotionList = this.promotionDao.getActiveDiscountsBySource(source);
        this.memberPromotionList = this.memberPromotionDao.queryActive();
    }
}
