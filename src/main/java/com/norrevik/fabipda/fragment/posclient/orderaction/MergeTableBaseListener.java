/*
 * Declares a final listener class for done items, with no members.
 */
package com.norrevik.fabipda.fragment.posclient.orderaction;

import com.norrevik.fabipda.holder.DoneItemHolder;

public final class MergeTableBaseListener implements DoneItemHolder.DoneItemListener {}
