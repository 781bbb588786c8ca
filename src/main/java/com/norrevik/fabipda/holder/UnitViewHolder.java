/*
 * Shows one product unit name in a RecyclerView row and reports taps to a UnitListener. The row is
 * highlighted when its unit id equals the id of the adapter's selectedItem. That field is read
 * fresh on each render, so the highlight moves only when rows are rebound after the selection
 * changes.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.FilterableProductAdapter;
import com.norrevik.fabipda.model.ProductUnit;

public class UnitViewHolder extends AbstractViewHolder {

    private TextView nameView;

    private ProductUnit unit;

    private UnitListener listener;

    private FilterableProductAdapter adapter;

    private void bindViews(View view) {
        nameView = view.findViewById(R.id.name);
        // The tag means getTag on the row returns this holder.
        getView().setTag(this);
        getView().setOnClickListener((v) -> onItemClick(v));
    }

    private static int getLayoutRes() {
        return R.layout.adapter_unit;
    }

    private void onItemClick(View view) {
        listener.onUnitClick(unit);
    }

    public static UnitViewHolder create(Context context,
                                        LayoutInflater inflater,
                                        FilterableProductAdapter adapter,
                                        UnitListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new UnitViewHolder(context, view, adapter, listener);
    }

    private void render(final ProductUnit unit) {
        this.unit = unit;
        nameView.setText(unit.getName());
        ProductUnit selectedUnit = adapter.selectedItem;
        // A null selection highlights no row; otherwise units match by id equality, not by object
        // identity.
        if (selectedUnit != null && unit.getId().equals(selectedUnit.getId())) {
            nameView.setBackgroundColor(resources.getColor(R.color.trans_32005EA5));
        } else {
            // Unselected rows get the transparent selector back, which clears a highlight left by
            // an earlier bind of this view.
            nameView.setBackgroundResource(R.drawable.white_button_selector_transparent);
        }
    }

    public void bindData(Object object) {
        ProductUnit unit = (ProductUnit) object;
        render(unit);
    }

    public UnitViewHolder(Context context, View view,
                          FilterableProductAdapter adapter,
                          UnitListener listener) {
        super(context, view);
        this.adapter = adapter;
        this.listener = listener;
        bindViews(getView());
    }

    public interface UnitListener {
        void onUnitClick(ProductUnit unit);
    }
}
