/*
 * Holds the wheel picker's attribute id array together with one index constant per attribute,
 * counting 0 to 37 with no gaps. Each index picks the entry at that position in the array, so
 * WheelPicker_itemTextColor, 7, picks the eighth id. The array has 38 entries, one per index, and
 * the two must change together.
 */
package app.wheelpicker.res;

public final class StyleableIds {

    private StyleableIds() {}

    /**
     * Inserting an attribute at position k means raising every index from k upward by one and
     * adding its id at the same position in the array.
     */
    public static final int WheelPicker_currentItemPosition = 0;

    public static final int WheelPicker_halfVisibleItemCount = 1;

    public static final int WheelPicker_indicatorText = 2;

    public static final int WheelPicker_indicatorTextColor = 3;

    public static final int WheelPicker_indicatorTextSize = 4;

    public static final int WheelPicker_itemHeightSpace = 5;

    public static final int WheelPicker_itemMaximumWidthText = 6;

    public static final int WheelPicker_itemTextColor = 7;

    public static final int WheelPicker_itemTextSize = 8;

    public static final int WheelPicker_itemWidthSpace = 9;

    public static final int WheelPicker_selectedTextColor = 10;

    public static final int WheelPicker_selectedTextSize = 11;

    public static final int WheelPicker_textGradual = 12;

    public static final int WheelPicker_wheelCurtain = 13;

    public static final int WheelPicker_wheelCurtainBorder = 14;

    public static final int WheelPicker_wheelCurtainBorderColor = 15;

    public static final int WheelPicker_wheelCurtainColor = 16;

    /**
     * Similar names are separate entries: wheelCyclic here is 17 while wheel_cyclic is 22, and
     * wheelCurtain (13) and wheel_curtain (19) likewise differ, so reading one does not read the
     * other.
     */
    public static final int WheelPicker_wheelCyclic = 17;

    public static final int WheelPicker_wheel_atmospheric = 18;

    public static final int WheelPicker_wheel_curtain = 19;

    public static final int WheelPicker_wheel_curtain_color = 20;

    public static final int WheelPicker_wheel_curved = 21;

    public static final int WheelPicker_wheel_cyclic = 22;

    public static final int WheelPicker_wheel_data = 23;

    public static final int WheelPicker_wheel_indicator = 24;

    public static final int WheelPicker_wheel_indicator_color = 25;

    public static final int WheelPicker_wheel_indicator_size = 26;

    public static final int WheelPicker_wheel_item_align = 27;

    public static final int WheelPicker_wheel_item_space = 28;

    public static final int WheelPicker_wheel_item_text_color = 29;

    public static final int WheelPicker_wheel_item_text_size = 30;

    public static final int WheelPicker_wheel_maximum_width_text = 31;

    public static final int WheelPicker_wheel_maximum_width_text_position = 32;

    public static final int WheelPicker_wheel_same_width = 33;

    public static final int WheelPicker_wheel_selected_item_position = 34;

    public static final int WheelPicker_wheel_selected_item_text_color = 35;

    public static final int WheelPicker_wheel_visible_item_count = 36;

    /**
     * Highest index; it must stay one less than the array's length, which is 38.
     */
    public static final int WheelPicker_zoomInSelectedItem = 37;

    // attribute ids, in the order of the WheelPicker_* indices above
    public static final int[] WheelPicker = {
            2130968904, 2130969092, 2130969140, 2130969141, 2130969142, 2130969155, 2130969162,
            2130969182, 2130969183, 2130969186, 2130969577, 2130969578, 2130969751, 2130969874, 2130969875,
            2130969876, 2130969877, 2130969878, 2130969880, 2130969881, 2130969882, 2130969883, 2130969884,
            2130969885, 2130969886, 2130969887, 2130969888, 2130969889, 2130969890, 2130969891, 2130969892,
            2130969893, 2130969894, 2130969895, 2130969896, 2130969897, 2130969898, 2130969912
    };

}
