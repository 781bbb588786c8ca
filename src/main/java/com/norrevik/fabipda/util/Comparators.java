/*
 * Three raw Comparator constants, each delegating to a private method. Promotions sort by how
 * narrow their restriction is, payment methods by payment type descending and then by id, and menu
 * items by sort order ascending. Because the constants are raw, they accept any list, and elements
 * of another type fail with ClassCastException.
 */
package com.norrevik.fabipda.util;

import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.model.promotion.ServiceChargePromotion;

import java.util.Comparator;

/**
 * Shared comparators for ordering promotions, payments, and items.
 */
public class Comparators {
    public static Comparator PROMOTION_ORDER = (Comparator<ServiceChargePromotion>)
            (left, right) -> comparePromotions(left, right);

    public static Comparator PAYMENT_ORDER = (Comparator<PaymentMethod>)
            (left, right) -> comparePaymentMethods(left, right);

    public static Comparator ITEM_ORDER = (Comparator<MenuItem2>)
            (left, right) -> compareItems(left, right);

    private static int comparePromotions(ServiceChargePromotion left, ServiceChargePromotion right) {
        // The score runs from 1 to 4 and comes from the first flag that is set, so a promotion
        // limited by both table and area scores 1. Equal scores return 0.
        int leftScore = left.isTableRestricted()
                ? 1
                : left.isSourceRestricted()
                ? 2
                : left.isAreaRestricted()
                ? 3
                : 4;
        int rightScore = right.isTableRestricted()
                ? 1
                : right.isSourceRestricted()
                ? 2
                : right.isAreaRestricted()
                ? 3
                : 4;
        return Integer.compare(leftScore, rightScore);
    }

    private static int comparePaymentMethods(PaymentMethod left, PaymentMethod right) {
        // Type 5 sorts before type 1. Within one type, ids compare as strings, so "10" comes
        // before "9".
        return right.getPaymentType() == left.getPaymentType()
                ? left.getPaymentMethodId().compareTo(right.getPaymentMethodId())
                : ((Integer) right.getPaymentType()).compareTo(left.getPaymentType());
    }

    private static int compareItems(MenuItem2 left, MenuItem2 right) {
        // Both values are boxed to Long and compared ascending, so sort order 2 comes before 10.
        return Long.valueOf(left.getSortOrder()).compareTo(Long.valueOf(right.getSortOrder()));
    }
}
