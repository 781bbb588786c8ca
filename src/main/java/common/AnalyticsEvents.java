/*
 * Holds string constants for a push-received analytics event, its push-type parameter, and a
 * notification-opened category with its action.
 */
package common;

/**
 * Analytics event names and parameters.
 */
public class AnalyticsEvents {
    public static final String EVENT_PUSH_RECEIVED = "push_received";
    public static final String PARAM_PUSH_TYPE = "push_type";
    public static final String eventCategory = "notification_opened";
    public static final String eventAction = "open";
}
