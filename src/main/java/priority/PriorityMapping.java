/*
 * Maps Priority constants to fixed integer codes and back. The static block fills the forward
 * HashMap and then builds the reverse SparseArray from it, so the two lookups cannot disagree.
 * Both toValue and fromValue throw for anything outside the three mapped entries.
 */
package priority;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;
import java.util.Set;

public final class PriorityMapping {
    private static SparseArray valueToPriority;
    private static HashMap priorityToValue;

    static {
        valueToPriority = new SparseArray();
        priorityToValue = new HashMap();
        priorityToValue.put(Priority.DEFAULT, 0);
        priorityToValue.put(Priority.VERY_LOW, 1);
        priorityToValue.put(Priority.HIGHEST, 2);
        for (Priority priority : (Set<Priority>) priorityToValue.keySet()) {
            // HashMap iteration order is not ascending by code, and SparseArray.append still
            // places out-of-order keys correctly.
            valueToPriority.append(((Integer) priorityToValue.get(priority)).intValue(), priority);
        }
    }

    public static int toValue(Priority priority) {
        Integer num = (Integer) priorityToValue.get(priority);
        if (num != null) {
            return num.intValue();
        }
        throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
    }

    /**
     * fromValue(2) returns HIGHEST; fromValue(3) throws IllegalArgumentException.
     */
    public static Priority fromValue(int value) {
        Priority priority = (Priority) valueToPriority.get(value);
        if (priority != null) {
            return priority;
        }
        throw new IllegalArgumentException("Unknown Priority for value " + value);
    }
}
