/*
 * Wraps another RecyclerView adapter and shows its items in a grid with title rows inserted before
 * chosen item positions, each title row spanning a whole grid row. setSections turns each
 * section's start index, counted in wrapped items, into an adapter position and keys the section
 * by it in the headers SparseArray. Each adapter callback then asks isHeaderPosition and either
 * serves the header itself or shifts the position with toWrappedPosition and forwards to the
 * wrapped adapter. View types are shifted up by one so that type 0 belongs to headers, and two
 * flags refreshed from the wrapped adapter's onChanged decide the reported count.
 */
package com.norrevik.fabipda.customview;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A decorator for a {@link RecyclerView.Adapter} that adds section headers.
 *
 * Headers are inserted at the start position of each section.
 */
public class SectionedGridAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * Read only in the constructor, to install the span size lookup on its GridLayoutManager.
     */
    private RecyclerView recyclerView;
    private int headerLayoutId;
    private int headerTextId;

    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Keyed by adapter position, which is the section start plus the number of earlier headers.
     * Keys are ascending because setSections appends them in sorted order.
     */
    private SparseArray<GridSection> headers;

    /**
     * Read only by getItemCount. When hasWrappedItems is false the grid shows no rows at all,
     * headers included.
     */
    private boolean hasWrappedItems = true;
    private boolean allWrappedItemsVisible = true;

    public boolean isHeaderPosition(int position) {
        return headers.get(position) != null;
    }

    /**
     * Subtracts the number of headers at or before position. With headers at 0 and 4, position 2
     * passes one header and maps to item 1, and position 5 passes both and maps to item 3. A
     * header position gives -1. The scan stops at the first header beyond position, so it relies
     * on headers being in ascending order.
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
     * Looks up the title TextView once by headerTextId, so binding a header only has to set its
     * text.
     */
    public static class SectionHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public SectionHeaderHolder(View itemView, int headerTextId) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(headerTextId);
        }
    }

    public static class GridSection {

        /**
         * The adapter position is set by setSections. The start is the wrapped-adapter index that
         * the header goes before.
         */
        int position;
        int start;
        CharSequence title;

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        public GridSection(int startPosition, CharSequence title) {
            this.start = startPosition;
            this.title = title;
        }


    }

    /**
     * Sorts the caller's own array in place by start and drops all earlier sections. Each section
     * then gets position start plus the number of sections before it. Starts 0 and 3 give
     * positions 0 and 4, because the first header pushes every later row down by one. Equal starts
     * give consecutive header rows.
     */
    public void setSections(GridSection[] sections) {
        headers.clear();

        Arrays.sort(sections, new Comparator<GridSection>() {
            @Override
            public int compare(GridSection o, GridSection o1) {
                return (o.start == o1.start ? 0 : (o.start < o1.start ? -1 : 1));
            }
        });

        int offset = 0;
        for (GridSection section : sections) {
            int sectionPos = section.start + offset;
            section.position = sectionPos;
            headers.append(section.position, section);
            offset++;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Normally the count is the wrapped count plus one row per header. When the wrapped
        // adapter holds fewer items than there are headers, only one extra row is added.
        if (!hasWrappedItems)
            return 0;
        else if (allWrappedItemsVisible)
            return wrappedAdapter.getItemCount() + headers.size();
        else
            return wrappedAdapter.getItemCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        if (isHeaderPosition(position)) {
            // Header ids count down from Integer.MAX_VALUE by the header's index. The first header
            // gets 2147483647 and the second gets 2147483646.
            return Integer.MAX_VALUE - headers.indexOfKey(position);
        } else {
            return wrappedAdapter.getItemId(toWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is reserved for headers. Wrapped types are raised by one here and lowered again
        // in onCreateViewHolder, so the two methods must stay in step.
        if (isHeaderPosition(position))
            return 0;
        else
            return 1 + wrappedAdapter.getItemViewType(toWrappedPosition(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderPosition(position)) {
            // A header position always reports view type 0, so this holder is the one
            // onCreateViewHolder built for headers.
            SectionHeaderHolder sectionHeaderHolder = (SectionHeaderHolder) holder;
            sectionHeaderHolder.titleView.setText(headers.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
            return new SectionHeaderHolder(view, headerTextId);
        } else {
            // Undoes the shift from getItemViewType, so the wrapped adapter receives its own view
            // type.
            return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    /**
     * <p>Wraps a {@link RecyclerView.Adapter} in a SectionedGridAdapter, using
     * the provided ID values as the layout for headers.</p>
     *
     * @param headerLayoutId The layout to use for section headers.
     * @param headerTextId   The ID of the {@link TextView} inside your layout that should
     *                       display the title of the section.
     * @param baseAdapter    The adapter to wrap.
     */
    public SectionedGridAdapter(Context context, int headerLayoutId, int headerTextId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {

        this.headers = new SparseArray<>();
        this.headerLayoutId = headerLayoutId;
        this.headerTextId = headerTextId;
        this.wrappedAdapter = baseAdapter;
        this.context = context;
        this.recyclerView = recyclerView;

        // Every change notification refreshes the flags through onChanged(). They are recomputed before
        // notifying so the new count is used. Until the first change, both flags stay true.
        baseAdapter.registerAdapterDataObserver(new WrappedAdapterObserver() {
            @Override
            public void onChanged() {
                hasWrappedItems = wrappedAdapter.getItemCount() > 0;
                allWrappedItemsVisible = wrappedAdapter.getItemCount() >= headers.size();
                notifyDataSetChanged();
            }
        });

        // Headers span the full row of the grid
        final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
        // The RecyclerView must already have a GridLayoutManager. Any other manager fails the cast
        // above, and with no manager this call throws a NullPointerException.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every other row takes one span, so a three-span grid places three items per row
                // and each header alone on its own row.
                return isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }
}
