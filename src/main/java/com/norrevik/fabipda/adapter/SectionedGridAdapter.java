/*
 * Wraps another RecyclerView adapter for a grid and inserts full-width header rows before chosen
 * inner positions. setSections turns each section's inner position into a flat position in the
 * combined list and keys it in a SparseArray. Each call from the RecyclerView is then checked
 * against that array: it is either served as a header, or passed to the inner adapter with the
 * position shifted back and the view type shifted down by one. A full change notice from the inner
 * adapter decides again whether anything is shown and refreshes this adapter.
 */
package com.norrevik.fabipda.adapter;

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

public class SectionedGridAdapter extends RecyclerView.Adapter {
    private int headerLayout;
    private int titleViewId;
    private RecyclerView.Adapter innerAdapter;
    /**
     * Keyed by flat position, with Section values; setSections adds keys in rising order, which
     * append expects.
     */
    private SparseArray sections = new SparseArray();
    private final Context context;
    /**
     * When false, every row is hidden, headers included; it is only updated when the inner adapter
     * sends a full onChanged.
     */
    private boolean enabled = true;
    private RecyclerView recyclerView;

    public SectionedGridAdapter(
            Context context,
            int headerLayout,
            int titleViewId,
            RecyclerView recycler,
            RecyclerView.Adapter baseAdapter) {

        this.headerLayout = headerLayout;
        this.titleViewId = titleViewId;
        this.innerAdapter = baseAdapter;
        this.context = context;
        this.recyclerView = recycler;

        // Only onChanged is overridden, so item-range notices from the inner adapter neither reach
        // this adapter nor update enabled.
        this.innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver(){
            @Override
            public void onChanged() {
                enabled = innerAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
        // The RecyclerView must already have a GridLayoutManager set, or this cast fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        // Section headers span the full row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isSectionHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public boolean isSectionHeader(int position) {
        return sections.get(position) != null;
    }

    // Maps an adapter position to the wrapped adapter's position; -1 for headers.
    public int toInnerPosition(int position) {
        if(isSectionHeader(position)) {
            return -1;
        }else {
            int offset = 0;
            // Sections are in rising flat order, so each header at or before the position pulls it
            // back by one. With headers at flat 0 and 4, position 2 maps to 1 and position 5 maps
            // to 3.
            for(int i = 0; i < sections.size(); i++) {
                if(((Section)sections.valueAt(i)).flatPosition <= position) {
                    offset--;
                }else{
                    break;
                }
            }
            return position + offset;
        }
    }

    public void setSections(Section[] sections) {
        this.sections.clear();
        // Sorts the caller's array in place by inner position; equal positions compare as 0.
        Arrays.sort(sections, new Comparator() {
            public int compareSections(Section lhs, Section rhs) {
                return lhs.position == rhs.position ? 0 : (lhs.position < rhs.position ? -1 : 1);
            }

            public int compare(Object a, Object b) {
                return this.compareSections((Section)a, (Section)b);
            }
        });
        int offset = 0;
        Section[] sortedSections = sections;
        int count = sections.length;

        for(int i = 0; i < count; ++i) {
            Section section = sortedSections[i];
            // Each earlier header pushes later ones down by one: inner positions 0 and 3 become
            // flat 0 and 4. Two sections at the same inner position land on consecutive flat
            // positions.
            section.flatPosition = section.position + offset;
            this.sections.append(section.flatPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public int getItemCount() {
        // For example, 10 inner items and 2 sections give 12 rows; an empty inner adapter that has
        // sent onChanged gives 0.
        return this.enabled ? this.innerAdapter.getItemCount() + this.sections.size() : 0;
    }

    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, so the first header gets
        // 2147483647 and the second 2147483646; item ids come from the inner adapter.
        return this.isSectionHeader(position) ? 2147483647L - (long)this.sections.indexOfKey(position) : this.innerAdapter.getItemId(this.toInnerPosition(position));
    }

    // View type 0 is reserved for section headers.
    public int getItemViewType(int position) {
        // Inner types are raised by one so they can't equal the header type 0; onCreateViewHolder
        // lowers them again before delegating.
        return this.isSectionHeader(position) ? 0 : this.innerAdapter.getItemViewType(this.toInnerPosition(position)) + 1;
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(this.context).inflate(this.headerLayout, parent, false);
            return new HeaderViewHolder(view, this.titleViewId);
        } else {
            return this.innerAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (this.isSectionHeader(position)) {
            Section section = (Section)this.sections.get(position);
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            headerViewHolder.titleView.setText(section.title);
            headerViewHolder.subtitleView.setText(section.subtitle);
        } else {
            this.innerAdapter.onBindViewHolder(holder, this.toInnerPosition(position));
        }

    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;

        public HeaderViewHolder(View view, int titleViewId) {
            super(view);
            titleView = view.findViewById(titleViewId);
            // The subtitle view is found by a fixed id in the header layout, not by a constructor
            // parameter.
            subtitleView = view.findViewById(R.id.choice);
        }
    }

    public static class Section {
        /**
         * Index in the combined list, filled in by setSections; position is the inner-adapter
         * index that the header comes before.
         */
        int flatPosition;
        int position;
        String title;
        String subtitle;

        public Section(int position, String title, String subtitle) {
            this.position = position;
            this.title = title;
            this.subtitle = subtitle;
        }
    }
}
