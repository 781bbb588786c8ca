/*
 * A single named int constant, kept in a class that cannot be instantiated.
 */
package app.resource;

public final class StringRes {
    private StringRes(){}

    public static final int status_bar_notification_info_overflow = 2131952558;
}
