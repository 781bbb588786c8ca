/*
 * Shows one menu item as a tappable row and reports the tap. The constructor looks up the views
 * and attaches a click handler to the whole row. bind stores the MenuItem2, so a click passes the
 * last bound item to ItemSelectListener.onItemSelected.
 */
package com.norrevik.fabipda.holder.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.util.MoneyFormat;

public class ChoseItemHolder extends AbstractViewHolder {
    private TextView nameView;
    private TextView valueView;
    private MenuItem2 item;
    private ItemSelectListener listener;

    private void bindViews(View parent) {
        nameView = (TextView) parent.findViewById(R.id.name);
        valueView = (TextView) parent.findViewById(R.id.value);
        // The price view is hidden here and nothing in this class shows it again, so the price
        // text set in bindItem stays invisible.
        valueView.setVisibility(View.GONE);
        getView().setOnClickListener(this::onItemClick);
    }

    public static ChoseItemHolder create(Context context, LayoutInflater inflater, ItemSelectListener listener) {
        ViewGroup parent = null;
        View view = inflater.inflate(getLayoutId(), parent);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new ChoseItemHolder(context, view, listener);
    }

    private static int getLayoutId() {
        return R.layout.adapter_chose_item;
    }

    public ChoseItemHolder(Context context, View v, ItemSelectListener listener) {
        super(context, v);
        this.listener = listener;
        bindViews(getView());
    }

    private void onItemClick(View v) {
        // Passes the item field, which is null if the row is clicked before any bind.
        listener.onItemSelected(item);
    }

    private void bindItem(MenuItem2 item) {
        this.item = item;
        nameView.setText(this.item.getItemName());
        // The price is formatted as a plain number with " đ" appended.
        valueView.setText(MoneyFormat.formatNumber(this.item.getTaPrice()) + " đ");
    }

    public void bind(Object object) {
        bindItem((MenuItem2) object);
    }

    public interface ItemSelectListener {
        void onItemSelected(MenuItem2 item);
    }
}
