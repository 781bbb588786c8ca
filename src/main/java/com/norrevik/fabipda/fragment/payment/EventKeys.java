package com.norrevik.fabipda.fragment.payment;

import broadcast.BroadcastActions;

/**
 * Broadcast keys of the payment screen.
 */
public class EventKeys {

    /**
     * Payment events for the customer display ("INVI_LAYOUT_QR", "VIDEO_FULLSCREEN"), sent on the
     * same action as the order screen's display commands.
     */
    public static final String PAYMENT = BroadcastActions.ACTION_VIDEO;
}
