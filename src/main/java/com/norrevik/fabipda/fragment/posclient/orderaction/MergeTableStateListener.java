/*
 * Declares a final listener class for sale details, with no members.
 */
package com.norrevik.fabipda.fragment.posclient.orderaction;

import com.norrevik.fabipda.holder.SaleDetailHolder;

public final class MergeTableStateListener implements SaleDetailHolder.SaleDetailListener {}
