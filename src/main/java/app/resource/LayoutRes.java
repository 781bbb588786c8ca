/*
 * Seven named int constants in a holder class; being compile-time constants, they are copied into
 * callers, so changing one means recompiling its users.
 */
package app.resource;

public final class LayoutRes {
    private LayoutRes(){}

    public static final int custom_dialog = 2131558552;
    public static final int notification_action = 2131558848;
    public static final int notification_action_tombstone = 2131558849;
    public static final int notification_template_custom_big = 2131558856;
    public static final int notification_template_icon_group = 2131558857;
    public static final int notification_template_part_chronometer = 2131558861;
    public static final int notification_template_part_time = 2131558862;
}
