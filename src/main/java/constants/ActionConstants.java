package constants;

import broadcast.BroadcastActions;

/**
 * Actions of the general-purpose broadcasts sent by BroadcastSender and Utilities, joined to the
 * receivers' names in BroadcastActions.
 */
public class ActionConstants {
    public static final String ACTION_PRIMARY = BroadcastActions.ACTION_O2O_UPDATE;
    public static final String ACTION_SECONDARY = BroadcastActions.O2O_UPDATED;
    public static final String ACTION_TERTIARY = "ACTION_TERTIARY";
    public static final String ACTION_QUATERNARY = "ACTION_QUATERNARY";
    public static final String ACTION_MESSAGE = BroadcastActions.ACTION_MESSAGE;
    public static final String ACTION_DATA = BroadcastActions.ACTION_DATA_CHANGED;
    public static final String REFRESH = BroadcastActions.ACTION_RELOAD_CONFIG;
}
