/*
 * Static facade whose methods each forward unchanged to the same-named method of RangeFunctions;
 * the private constructor blocks instantiation.
 */
package app.range;

public final class RangesKt extends RangeFunctions {
    private RangesKt() {
    }

    /**
     * Each call names RangeFunctions explicitly because these statics hide the parent's; an
     * unqualified call here would resolve to this method and recurse forever.
     */
    public static float maxOfFloat(float a, float b) {
        return RangeFunctions.maxOfFloat(a, b);
    }

    public static int maxOfInt(int a, int b) {
        return RangeFunctions.maxOfInt(a, b);
    }

    public static long maxOfLong(long a, long b) {
        return RangeFunctions.maxOfLong(a, b);
    }

    public static int minOfInt(int a, int b) {
        return RangeFunctions.minOfInt(a, b);
    }

    public static long minOfLong(long a, long b) {
        return RangeFunctions.minOfLong(a, b);
    }

    public static int coerceIn(int $this$coerceIn, int minimumValue, int maximumValue) {
        return RangeFunctions.coerceIn($this$coerceIn, minimumValue, maximumValue);
    }

    public static Progression intRangeTo(int $this$rangeTo, int that) {
        return RangeFunctions.intRangeTo($this$rangeTo, that);
    }

    public static Progression step(Progression $this$step, int step) {
        return RangeFunctions.step($this$step, step);
    }

    public static Range downTo(int $this$downTo, int to) {
        return RangeFunctions.downTo($this$downTo, to);
    }
}
