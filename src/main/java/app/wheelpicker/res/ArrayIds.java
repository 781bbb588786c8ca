/*
 * Holds constant ids of the wheel picker's array resources; the private constructor blocks
 * instances.
 */
package app.wheelpicker.res;

import androidx.annotation.ArrayRes;

public final class ArrayIds {

    private ArrayIds() {}

    @ArrayRes
    public static final int WheelArrayDefault = 2130903040;

    @ArrayRes
    public static final int WheelArrayWeek = 2130903041;

}
