/*
 * Shows one category name in a list row and reports taps on it. The constructor finds the name
 * view, tags the row with the holder and attaches the click handler. bind stores the
 * DmSectionItemType that a later click passes to the listener, and paints the row as selected when
 * its id matches the adapter's selectedItem.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.SectionItemAdapter;
import com.norrevik.fabipda.model.item.DmSectionItemType;

public class CategoryHolder extends AbstractViewHolder {

    private TextView nameView;

    private DmSectionItemType sectionItem;
    private CategoryListener listener;
    private SectionItemAdapter adapter;


    public interface CategoryListener{
        void onCategorySelected(DmSectionItemType itemType);
    }

    public CategoryHolder(Context context, View view, SectionItemAdapter adapter,
                           CategoryListener listener) {
        super(context, view);

        this.adapter = adapter;
        this.listener = listener;
        bindViews(getView());
    }

    private  static int getLayoutId(){
        return R.layout.adapter_category;
    }
    private void bindViews(View view){
        nameView = view.findViewById(R.id.name);
        getView().setTag(this);

        // A tap before any bind passes null to the listener, since sectionItem is set only in
        // bindSection.
        getView().setOnClickListener(this::onItemClicked);
    }

    private void onItemClicked(View view){
        listener.onCategorySelected(sectionItem);
    }

    public static CategoryHolder create(Context context,
                                        LayoutInflater inflater,
                                        SectionItemAdapter adapter,
                                        CategoryListener listener){

        View view = inflater.inflate(getLayoutId(), null);

        CategoryHolder holder = new CategoryHolder(context, view, adapter, listener);
        return holder;
    }

    private void bindSection(DmSectionItemType itemType){

        this.sectionItem = itemType;

        nameView.setText(sectionItem.getName());

        DmSectionItemType selected = adapter.selectedItem;


        // Ids are compared with equals, so the bound item's id must not be null. Both branches set
        // a background, so a recycled row never keeps an old highlight.
        if(selected != null && sectionItem.getId() .equals(selected.getId()))
            nameView.setBackgroundColor(resources.getColor(R.color.trans_32005EA5));
        else {
            nameView.setBackgroundResource(R.drawable.white_button_selector_transparent);
        }

    }

    public void bind(Object data) {
        bindSection((DmSectionItemType) data);
    }
}
