/*
 * Four named int constants in a non-instantiable holder; as compile-time constants, their values
 * are inlined wherever they are used.
 */
package app.resource;

public final class ColorRes {
    private ColorRes(){}

    public static final int androidx_core_ripple_material_light = 2131099700;
    public static final int androidx_core_secondary_text_default_material_light = 2131099701;
    public static final int notification_action_color_filter = 2131100336;
    public static final int notification_icon_bg_color = 2131100337;
}
