/*
 * Wraps another RecyclerView adapter and inserts title rows into a list before chosen item
 * positions. setSections turns each section's start index, counted in wrapped items, into an
 * adapter position and keys the section by it in the headers SparseArray. Each adapter callback
 * checks isHeaderPosition and either serves the header itself or shifts the position with
 * toWrappedPosition and forwards to the wrapped adapter. View types are shifted by one so that
 * type 0 belongs to headers. Once the wrapped adapter reports no items, no rows are shown, headers
 * included.
 */
package com.norrevik.fabipda.customview;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A decorator for a {@link RecyclerView.Adapter} that adds section headers.
 *
 * Headers are inserted at the start position of each section.
 */
public class SectionedListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private RecyclerView recyclerView;
    private int headerLayoutId;
    private int headerTextId;

    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Keyed by adapter position in ascending order, because setSections appends the sections after
     * sorting them.
     */
    private SparseArray<ListSection> headers;

    private boolean hasWrappedItems = true;

    public boolean isHeaderPosition(int position) {
        return headers.get(position) != null;
    }

    /**
     * Counts the headers at or before position and subtracts that number. With headers at 0 and 4,
     * position 5 maps to wrapped item 3. A header position gives -1.
     */
    public int toWrappedPosition(int position) {
        if (isHeaderPosition(position))
            return -1;

        int index = 0;
        while (index < headers.size() && headers.valueAt(index).position <= position)
            index++;
        return position + (-1 * index);
    }

    /**
     * Finds the title view once by headerTextId, so binding only sets its text.
     */
    public static class ListSectionHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ListSectionHeaderHolder(View itemView, int headerTextId) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(headerTextId);
        }
    }

    public static class ListSection {

        /**
         * The position is filled in by setSections from start, the wrapped index that the header
         * precedes.
         */
        int position;
        int start;
        CharSequence title;

        public ListSection(int startPosition, CharSequence title) {
            this.start = startPosition;
            this.title = title;
        }
    }

    /**
     * Sorts the given array in place by start and replaces any earlier sections. Each position is
     * start plus the number of headers before it, so starts 0, 2 and 2 become positions 0, 3 and
     * 4.
     */
    public void setSections(ListSection[] sections) {
        headers.clear();

        Arrays.sort(sections, new Comparator<ListSection>() {
            @Override
            public int compare(ListSection o, ListSection o1) {
                return (o.start == o1.start ? 0 : (o.start < o1.start ? -1 : 1));
            }
        });

        int offset = 0;
        for (ListSection section : sections) {
            int sectionPos = section.start + offset;
            section.position = sectionPos;
            headers.append(section.position, section);
            offset++;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Otherwise each header adds one row to the wrapped count, so 10 items with 3 sections
        // give 13 rows.
        if (!hasWrappedItems)
            return 0;
        else
            return wrappedAdapter.getItemCount() + headers.size();
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position)) {
            // Header ids run downward from Integer.MAX_VALUE by header index.
            return Integer.MAX_VALUE - headers.indexOfKey(position);
        } else {
            return wrappedAdapter.getItemId(toWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Wrapped types are raised by one to leave 0 for headers, and onCreateViewHolder lowers
        // them again.
        if (isHeaderPosition(position))
            return 0;
        else
            return 1 + wrappedAdapter.getItemViewType(toWrappedPosition(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            // Header positions only ever get type-0 holders, so this cast matches what
            // onCreateViewHolder built.
            ListSectionHeaderHolder listSectionHeaderHolder = (ListSectionHeaderHolder) holder;
            listSectionHeaderHolder.titleView.setText(headers.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
            return new ListSectionHeaderHolder(view, headerTextId);
        } else {
            // Removes the shift from getItemViewType before asking the wrapped adapter.
            return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    /**
     * <p>Wraps a {@link RecyclerView.Adapter} in a SectionedListAdapter, using
     * the provided ID values as the layout for headers.</p>
     *
     * @param headerLayoutId The layout to use for section headers.
     * @param headerTextId   The ID of the {@link TextView} inside your layout that should
     *                       display the title of the section.
     * @param baseAdapter    The adapter to wrap.
     */
    public SectionedListAdapter(Context context, int headerLayoutId, int headerTextId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {

        this.headers = new SparseArray<>();
        this.headerLayoutId = headerLayoutId;
        this.headerTextId = headerTextId;
        this.wrappedAdapter = baseAdapter;
        this.context = context;
        this.recyclerView = recyclerView;

        // Every change notification refreshes hasWrappedItems through onChanged(). It starts true
        // before any notification.
        baseAdapter.registerAdapterDataObserver(new WrappedAdapterObserver() {
            @Override
            public void onChanged() {
                hasWrappedItems = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }
}
