/*
 * Static helpers for building sale screens. groupItemsBySection removes excluded lines from an
 * order list in place and returns one DmSectionItemType header for each run of neighbouring lines
 * that share an item type, named from the item types loaded through ItemTypeDao.
 * groupPaymentMethods builds PaymentSectionItem headers the same way for runs of one payment type,
 * labelled by applyPaymentTypeCode. Each header records the list position of the first element of
 * its run. applyItemPrice copies item data onto a sale line and sets its VAT rate and amount from
 * the store's VAT type.
 */
package com.norrevik.fabipda.util;

import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.ItemTypeDao;
import com.norrevik.fabipda.model.item.DmItemType;
import com.norrevik.fabipda.model.item.DmSectionItemType;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.model.paymentmethold.PaymentSectionItem;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.model.store.StoreSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Helper utilities for sale logic such as grouping items and applying settings.
 */
public class SaleHelper2 {

    /**
     * True only when Long.parseLong accepts the whole string. "123" and "-5" pass, while "12a",
     * "", null and "99999999999999999999", which overflows a long, fail.
     */
    public static boolean isNumericString(String code) {
        try {
            Long.parseLong(code);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns true when the code is non-empty, not the direct discount type and not numeric.
     */
    public static boolean isValidItemCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        if (Promotion.DISCOUNT_TYPE_DIRECT.equals(code)) {
            return false;
        }
        return !isNumericString(code);
    }

    /**
     * The name is chosen in this order: the item type's own name, then the combos text when the
     * section's type id is MenuItem2.COMBOS_ID, and otherwise the other text. Any name set earlier
     * is replaced.
     */
    private static DmSectionItemType resolveSectionName(DmItemType itemType, DmSectionItemType section) {
        String name;
        if (itemType != null) {
            name = itemType.getItemTypeName();
        } else if (MenuItem2.COMBOS_ID.equals(section.getItemTypeId())) {
            name = App.getInstance().getResourceText(R.string.combos);
        } else {
            name = App.getInstance().getResourceText(R.string.other);
        }
        section.setName(name);
        return section;
    }

    /**
     * Applies a payment-type specific default name to the given section.
     */
    public static PaymentSectionItem applyPaymentTypeCode(PaymentMethod paymentMethod, PaymentSectionItem section) {
        // A null method or type 100 gets an empty name. Types 4, 1 and 99 get SCANQR, SCANNER and
        // DEBIT, and every other type, such as 2, gets CARD.
        if (paymentMethod != null && paymentMethod.getPaymentType() != 100) {
            if (paymentMethod.getPaymentType() == 4) {
                section.setName("SCANQR");
            } else if (paymentMethod.getPaymentType() == 1) {
                section.setName("SCANNER");
            } else if (paymentMethod.getPaymentType() == 99) {
                section.setName("DEBIT");
            } else {
                section.setName("CARD");
            }
        } else {
            section.setName("");
        }
        return section;
    }

    /**
     * Removes excluded order lines and returns section headers grouping the rest by item type.
     */
    public static ArrayList groupItemsBySection(ArrayList orderLines, ArrayList excludedIds) {
        // Built into a lookup from type id to item type below, where a repeated id keeps the last
        // entry.
        ArrayList allItemTypes = ItemTypeDao.getInstance(null).getItemTypes();
        ArrayList sections = new ArrayList();
        HashMap<String, DmItemType> typeMap = new HashMap();
        Iterator iterator = allItemTypes.iterator();

        while (iterator.hasNext()) {
            DmItemType itemType = (DmItemType) iterator.next();
            typeMap.put(itemType.getItemTypeId(), itemType);
        }

        // orderLines is changed in place, so the caller's list loses the excluded lines.
        for (int i = 0; i < orderLines.size(); i++) {
            MenuItem2 currentLine = (MenuItem2) orderLines.get(i);

            if (excludedIds.indexOf(currentLine.getItemId()) != -1) {
                orderLines.remove(currentLine);
                // The next line has moved into this index, so look at it again
                i--;
            } else {
                // The first kept line always opens a header at index 0.
                if (sections.size() == 0) {
                    DmSectionItemType section = new DmSectionItemType();
                    section.setIndex(0);
                    section.setItemTypeId(currentLine.getItemTypeId());
                    section = resolveSectionName(typeMap.get(currentLine.getItemTypeId()), section);
                    sections.add(section);
                } else {
                    DmSectionItemType lastSection = (DmSectionItemType) sections.get(sections.size() - 1);

                    // A new header opens only when the type differs from the previous kept line,
                    // so types A, A, B, A give headers at 0, 2 and 3. Because i is stepped back
                    // after each removal, these indexes are positions in the list after removals.
                    if (!lastSection.getItemTypeId().equals(currentLine.getItemTypeId())) {
                        DmSectionItemType section = new DmSectionItemType();
                        section.setIndex(i);
                        section.setItemTypeId(currentLine.getItemTypeId());
                        DmItemType itemType = typeMap.get(currentLine.getItemTypeId());
                        String sectionName;
                        if (itemType != null) {
                            sectionName = itemType.getItemTypeName();
                        } else {
                            sectionName = currentLine.getItemTypeId();
                        }
                        section.setName(sectionName);
                        // resolveSectionName then replaces the name set just above, so a type
                        // missing from the map is named combos or other rather than by its id.
                        section = resolveSectionName(itemType, section);
                        sections.add(section);
                    }
                }
            }
        }

        return sections;
    }

    /**
     * Groups payment methods by type and adds the section headers to paymentSections.
     */
    public static void groupPaymentMethods(ArrayList paymentSections, ArrayList paymentMethods) {
        // Iterates a copy and leaves paymentMethods unchanged.
        ArrayList methodsCopy = new ArrayList(paymentMethods);
        HashMap<Integer, PaymentMethod> methodMap = new HashMap();
        Iterator iterator = methodsCopy.iterator();

        while (iterator.hasNext()) {
            PaymentMethod method = (PaymentMethod) iterator.next();
            // Keeps the last method of each type, so methodRef below may be a different method of
            // the same type, and it is never null.
            methodMap.put(method.getPaymentType(), method);
        }

        for (int i = 0; i < methodsCopy.size(); i++) {
            PaymentMethod method = (PaymentMethod) methodsCopy.get(i);

            // paymentSections is appended to. If it is not empty on entry, the first method is
            // compared with the caller's last header, and the indexes count positions in
            // paymentMethods only.
            if (paymentSections.size() == 0) {
                PaymentSectionItem section = new PaymentSectionItem();
                section.setIndex(0);
                section.setPaymentType(method.getPaymentType());
                section = applyPaymentTypeCode((PaymentMethod) methodMap.get(method.getPaymentType()), section);
                paymentSections.add(section);
            } else {
                PaymentSectionItem lastSection = (PaymentSectionItem) paymentSections.get(paymentSections.size() - 1);

                // Only neighbouring methods share a header, so sorting first with
                // Comparators.PAYMENT_ORDER gives one header per type.
                if (lastSection.getPaymentType() != method.getPaymentType()) {
                    PaymentSectionItem section = new PaymentSectionItem();
                    section.setIndex(i);
                    section.setPaymentType(method.getPaymentType());
                    PaymentMethod methodRef = (PaymentMethod) methodMap.get(method.getPaymentType());
                    String sectionName;
                    if (methodRef != null) {
                        sectionName = methodRef.getPaymentMethodName();
                    } else {
                        sectionName = method.getPaymentMethodId();
                    }
                    section.setName(sectionName);
                    // applyPaymentTypeCode overwrites the method name with a type label, so type 1
                    // becomes SCANNER and type 100 gets an empty name.
                    section = applyPaymentTypeCode(methodRef, section);
                    paymentSections.add(section);
                }
            }
        }
    }

    /**
     * Applies item pricing/tax defaults to an order line.
     */
    public static void applyItemPrice(MenuItem2 item, SaleLine saleLine) {
        // With a null item the line keeps its existing item data.
        if (item != null) {
            saleLine.setItemInfo(item);
        }

        saleLine.fixPriceOrg();
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();

        // The VAT-type checks run in this order, so a store flagged for several types follows the
        // first match. Types outside 2 to 5 leave the VAT fields as they were.
        if (storeSettings.isVatType3()) {
            // A tax of -1 or less means no VAT, and a positive tax is the item's own rate. A tax
            // of 0, a value between -1 and 0, or no item falls back to the store rate: -1 gives 0,
            // 8 gives 8, and 0 gives the store rate.
            if (item != null && item.getTaTax() <= -1.0) {
                saleLine.setVatTaxRate(0.0);
            } else {
                saleLine.setVatTaxRate(item != null && item.getTaTax() > 0.0 ? item.getTaTax() : storeSettings.getValueVatRate());
            }
        } else if (storeSettings.isVatType2()) {
            // Type 2 ignores the item's tax and always uses the store rate.
            saleLine.setVatTaxRate(storeSettings.getValueVatRate());
            saleLine.setVatTaxAmount(0.0);
        } else if (storeSettings.isVatType4() || storeSettings.isVatType5()) {
            if (item != null && item.getTaTax() <= -1.0) {
                saleLine.setVatTaxRate(0.0);
            } else {
                saleLine.setVatTaxRate(item != null && item.getTaTax() > 0.0 ? item.getTaTax() : storeSettings.getValueVatRate());
            }

            // Types 4 and 5 share type 3's rate rule but also zero the stored tax amount.
            saleLine.setVatTaxAmount(0.0);
        }
    }
}
