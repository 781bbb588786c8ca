/*
 * Declares a final listener class for request order items, with no members.
 */
package com.norrevik.fabipda.fragment.posclient.orderaction;

import com.norrevik.fabipda.holder.RequestOrderItemHolder;

public final class MergeTableSelectionListener implements
    RequestOrderItemHolder.ItemListener {}
