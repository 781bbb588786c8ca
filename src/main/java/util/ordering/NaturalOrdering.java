/*
 * Static shortcuts that forward natural-order comparison and comparator lookup to
 * ComparatorHelper; the private constructor blocks instances.
 */
package util.ordering;

import java.util.Comparator;

public final class NaturalOrdering extends Ordering {
    private NaturalOrdering() {}

    public static int compareNatural(Comparable comparable1, Comparable comparable2) {
        return ComparatorHelper.compareNatural(comparable1, comparable2);
    }

    public static Comparator naturalOrder() {
        return ComparatorHelper.naturalOrder();
    }
}
