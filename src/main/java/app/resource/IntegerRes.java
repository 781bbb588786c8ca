/*
 * Holds one named int constant in a non-instantiable holder class.
 */
package app.resource;

public final class IntegerRes {
    private IntegerRes(){}

    public static final int status_bar_notification_info_maxnum = 2131427411;
}
