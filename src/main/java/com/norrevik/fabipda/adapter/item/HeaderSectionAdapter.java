/*
 * Wraps another RecyclerView adapter and inserts header rows, each with a title and a subtitle,
 * before chosen items of it in a grid. Each header spans the full row. setSections turns each
 * section's inner index into an outer position and stores the section in a SparseArray under that
 * position. isHeader and getWrappedPosition then map any outer position to either a header or an
 * inner index. Non-header rows are created and bound by the inner adapter. View type 0 is kept for
 * headers. While the inner adapter is empty, the list shows nothing, headers included.
 */
package com.norrevik.fabipda.adapter.item;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;

import java.util.Arrays;
import java.util.Comparator;

public class HeaderSectionAdapter extends RecyclerView.Adapter {

    private RecyclerView.Adapter innerAdapter;
    /**
     * Keyed by outer adapter position and iterated in ascending key order, which
     * getWrappedPosition relies on to stop early.
     */
    private SparseArray<Section> sections = new SparseArray<>();
    private int layoutId;
    private int titleId;
    private final Context context;
    private RecyclerView recyclerView;
    /**
     * False whenever the inner adapter has no items, so getItemCount reports zero and headers
     * never show on their own.
     */
    private boolean headerEnabled = true;


    public HeaderSectionAdapter(Context context, int layoutId, int titleId, final RecyclerView recyclerView, RecyclerView.Adapter innerAdapter) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.innerAdapter = innerAdapter;
        this.context = context;
        this.recyclerView = recyclerView;

        headerEnabled = this.innerAdapter.getItemCount() > 0;

        // Only onChanged is overridden, so only a full notifyDataSetChanged on the inner adapter
        // recomputes headerEnabled and refreshes this adapter.
        this.innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headerEnabled = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();//update all section
            }
        });

        // The RecyclerView must already have a GridLayoutManager set. Headers take all spans and
        // every other row takes one.
        final GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });

    }

    public boolean isHeader(int position) {
        return sections.get(position) != null;
    }

    public int getWrappedPosition(int position) {
        if (isHeader(position)) {//if postion of this item is a header -> return -1 (section layout)
            return RecyclerView.NO_POSITION;
        }
        // Subtracts one for each header at or before this position. Example: sections at inner
        // indexes 0 and 3 sit at outer 0 and 4. Outer 5 passes both headers, giving 3, while outer
        // 2 passes only the first, giving 1.
        int wrapped = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position <= position) {
                wrapped--;
            } else {
                break;
            }
        }
        return position + wrapped;
    }


    public void setSections(Section[] sections) {
        this.sections.clear();

        // Sorts the caller's array in place by inner index so the running offset below counts the
        // right headers.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                int lhsPostion = lhs.sectionPosition;
                int rhsPosition = rhs.sectionPosition;

                return lhsPostion == rhsPosition ? 0 : lhsPostion < rhsPosition ? -1 : 1;
            }
        });

        int offset = 0;
        for (Section section : sections) {
            // Each earlier header pushes later items down by one, so the outer position is the
            // inner index plus the headers before it. Two sections with the same inner index land
            // on consecutive positions, both ahead of that item.
            section.position = section.sectionPosition + offset;
            this.sections.append(section.position, section);
            ++offset;
        }
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return headerEnabled ? innerAdapter.getItemCount() + sections.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's index in the array. Item
        // ids come from the inner adapter.
        return isHeader(position)
                ? Integer.MAX_VALUE - sections.indexOfKey(position)
                : innerAdapter.getItemId(getWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        // Inner view types are shifted up by one so that 0 stays free for headers.
        // onCreateViewHolder shifts them back.
        return isHeader(position) ? 0 : innerAdapter.getItemViewType(getWrappedPosition(position)) + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isHeader(position)) {
            Section section = sections.get(position);
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.titleView.setText(section.title);//set text
            headerViewHolder.subtitleView.setText(section.subtitle);//set text
        } else {
            innerAdapter.onBindViewHolder(holder, getWrappedPosition(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View layout = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new HeaderViewHolder(layout, titleId);
        } else {
            return innerAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;

        public HeaderViewHolder(View layout, int titleId) {
            super(layout);
            titleView = (TextView) layout.findViewById(titleId);
            // The header layout must hold a TextView with R.id.choice as well as the one given by
            // titleId.
            subtitleView = (TextView) layout.findViewById(R.id.choice);
        }
    }

    public static class Section {
        /**
         * Outer adapter position, filled in by setSections. sectionPosition is the index in the
         * inner adapter.
         */
        int position;
        int sectionPosition;
        String title;
        String subtitle;


        /**
         * Using sectionPosition which doesn't care about sections.
         * Position will be figured when sections will be set in {@link HeaderSectionAdapter#setSections(Section[])}.
         *
         * @param sectionedPosition index of data which wanted to turn to a section.
         * @param title             name of a section.
         */
        public Section(int sectionedPosition, String title, String subtitle) {
            this.sectionPosition = sectionedPosition;
            this.title = title;
            this.subtitle = subtitle;
        }

    }


}
