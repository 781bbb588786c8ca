/*
 * Holds twelve named int constants in a final class that cannot be instantiated, so callers refer
 * to each value by name rather than by its number.
 */
package app.resource;

public final class DrawableRes {
    /**
     * Private constructor leaves static access as the only use; the constants are inlined into
     * callers at compile time.
     */
    private DrawableRes(){}

    public static final int notification_action_background = 2131231215;
    public static final int notification_bg = 2131231217;
    public static final int notification_bg_low = 2131231218;
    public static final int notification_bg_low_normal = 2131231219;
    public static final int notification_bg_low_pressed = 2131231220;
    public static final int notification_bg_normal = 2131231221;
    public static final int notification_bg_normal_pressed = 2131231222;
    public static final int notification_icon_background = 2131231223;
    public static final int notification_template_icon_bg = 2131231224;
    public static final int notification_template_icon_low_bg = 2131231225;
    public static final int notification_tile_bg = 2131231226;
    public static final int notify_panel_notification_icon_bg = 2131231227;
}
