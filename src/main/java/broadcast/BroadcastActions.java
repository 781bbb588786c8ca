package broadcast;

/**
 * Local broadcast actions, preference keys and permission sets shared by senders and receivers.
 * Constants that name the same event under two names hold the same value, so a broadcast sent
 * under one name reaches receivers registered under the other.
 */
public class BroadcastActions {

    public static final String[] CAMERA_PERMISSIONS = new String[]{"android.permission.CAMERA"};
    public static final String[] PERMISSIONS = CAMERA_PERMISSIONS;

    /**
     * Preference key of the saved device record.
     */
    public static final String DEVICE_INFO = "DEVICE_INFO";

    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    /**
     * Carries "VALUE"; "REFRESH_TAB" rebuilds the home tabs.
     */
    public static final String ACTION_REFRESH = "ACTION_REFRESH";
    public static final String ACTION_SHIFT = "ACTION_SHIFT";
    /**
     * Carries "KEY_DATA", a message the home screen shows as a toast.
     */
    public static final String ACTION_MESSAGE = "ACTION_MESSAGE";
    public static final String ACTION_RELOAD_CONFIG = "ACTION_RELOAD_CONFIG";

    /**
     * Master data changed (items, areas, tables; "KEY_ACTION" -1) or a cart line was edited
     * ("KEY_ACTION" 2 with the line id in "KEY_DATA").
     */
    public static final String ACTION_DATA_CHANGED = "ACTION_DATA_CHANGED";
    public static final String TABLE_ACTION = ACTION_DATA_CHANGED;
    public static final String ACTION_LIST_ITEM_IN_ORDER = ACTION_DATA_CHANGED;

    /**
     * The sync queue finished or gave up; the info screen shows the pending count again.
     */
    public static final String ACTION_SYNC_STATUS = "ACTION_SYNC_STATUS";
    public static final String ACTION_INFO_CHANGED = ACTION_SYNC_STATUS;
    public static final String KEY_STATUS_BROADCAST = "SYNC_STATUS";

    /**
     * The kitchen notice changed (a kitchen-done or delete answer arrived, or it was read).
     */
    public static final String ACTION_KDS_NOTICE = "ACTION_KDS_NOTICE";
    public static final String KDS_UPDATE = ACTION_KDS_NOTICE;
    public static final String KDS_NOTIFY = ACTION_KDS_NOTICE;
    public static final String ACTION_KDS_RELOAD = ACTION_KDS_NOTICE;

    /**
     * O2O requests changed: the home badge reloads.
     */
    public static final String ACTION_O2O_UPDATE = "ACTION_O2O_UPDATE";
    /**
     * O2O requests changed: the O2O inbox reloads its tables.
     */
    public static final String O2O_UPDATED = "O2O_UPDATED";
    public static final String ACTION_OPEN_O2O = "ACTION_OPEN_O2O";
    public static final String ACTION_HIDE_O2O = "ACTION_HIDE_O2O";
    public static final String WEBSOCKET_STOP = "WEBSOCKET_STOP";

    /**
     * An order was sent from the order screen.
     */
    public static final String ACTION_ORDER = "ACTION_ORDER";
    public static final String ORDER_UPDATED = ACTION_ORDER;
    public static final String ORDER_UPDATE_ACTION = ACTION_ORDER;
    public static final String ACTION_UPDATE_SALE = "ACTION_UPDATE_SALE";

    /**
     * Asks a customer display to show its video ("VIDEO_FULLSCREEN").
     */
    public static final String ACTION_VIDEO = "ACTION_VIDEO";
    public static final String VIDEO_SETTING = ACTION_VIDEO;
}
