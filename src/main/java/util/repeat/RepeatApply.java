package util.repeat;

import java.io.IOException;

public final class RepeatApply {
    private RepeatApply() {}

    /**
     * A count below 1 still applies t once. Otherwise t runs at most nTimes, ending early if the
     * combiner returns null. For nTimes 3 with a combiner that never returns null, t runs three
     * times. The last output of t is returned, not the combined value.
     */
    public static Object repeat(int nTimes, Object initValue, Transform t, Combiner c) throws IOException {
        if(nTimes < 1) {
            return t.apply(initValue);
        }
        Object current = initValue;
        while(true) {
            Object next = t.apply(current);
            current = c.combine(current, next);
            if(current == null || nTimes <= 1) {
                // when the count is used up or the combiner decided to finish
                return next;
            }
            --nTimes;
        }
    }
}
