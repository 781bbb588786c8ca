/*
 * Holds constant dimension resource ids used by the wheel picker; as a final class with a private
 * constructor it is never instantiated.
 */
package app.wheelpicker.res;

import androidx.annotation.DimenRes;

public final class DimenIds {


    private DimenIds() {}

    @DimenRes
    public static final int WheelIndicatorSize = 2131165184;

    @DimenRes
    public static final int WheelItemSpace = 2131165186;

    @DimenRes
    public static final int WheelItemTextSize = 2131165187;

    @DimenRes
    public static final int WheelMargins = 2131165189;

}
