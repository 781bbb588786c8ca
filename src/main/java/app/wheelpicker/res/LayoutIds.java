/*
 * Holds the layout resource id of the wheel date picker view.
 */
package app.wheelpicker.res;

import androidx.annotation.LayoutRes;

public final class LayoutIds {

    private LayoutIds() {}

    @LayoutRes
    public static final int view_wheel_date_picker = 2131558893;
}
