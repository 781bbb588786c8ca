package com.norrevik.fabipda.customview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Observer of an adapter wrapped by a sectioned adapter. Every range notification is handled as
 * a full onChanged(), so the wrapper recomputes its flags and count whatever kind of change the
 * wrapped adapter reports.
 */
abstract class WrappedAdapterObserver extends RecyclerView.AdapterDataObserver {

    @Override
    public abstract void onChanged();

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onChanged();
    }
}
