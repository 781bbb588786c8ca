/*
 * Holds constant view ids for the center, left and right views and for the parts of the wheel date
 * picker.
 */
package app.wheelpicker.res;

import androidx.annotation.IdRes;

public final class ViewIds {

    private ViewIds() {}

    @IdRes
    public static final int center = 2131362010;

    @IdRes
    public static final int left = 2131362459;

    @IdRes
    public static final int right = 2131362857;


    /**
     * Each date wheel id has a _tv partner with the next value, running day, month, year.
     */
    @IdRes
    public static final int wheel_date_picker_day = 2131363272;

    @IdRes
    public static final int wheel_date_picker_day_tv = 2131363273;

    @IdRes
    public static final int wheel_date_picker_month = 2131363274;

    @IdRes
    public static final int wheel_date_picker_month_tv = 2131363275;

    @IdRes
    public static final int wheel_date_picker_year = 2131363276;

    @IdRes
    public static final int wheel_date_picker_year_tv = 2131363277;

}
