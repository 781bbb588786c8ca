/*
 * Shows one entry of a sale change log: the item name, the quantity and the detail's hour and
 * minute, plus a description with the note appended. createItemView must run before setData, and a
 * tap anywhere on the row reports the bound detail to DetailClickListener.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

public class SaleChangeDetailHolder extends BaseHolder {

    private TextView itemView;
    private TextView noteView;

    public interface DetailClickListener {
        void onSelect(DmSaleDetail detail);
    }
    private DmSaleDetail detail;
    private DetailClickListener listener;

    private void onItemClick(View v) {
        listener.onSelect(detail);
    }

    private void bindDetail(DmSaleDetail detail) {
        this.detail = detail;

        // The text is "name (qty) - hour:minute", with only the minute zero-padded to two digits,
        // so a minute of 5 prints as "05".
        String text = this.detail.getItemName()+" (" + MoneyFormat.formatPrecise(this.detail.getQuantity()) + ") - "+detail.getHour()+":"+String.format("%02d",detail.getMinute());
        if (this.detail.getQuantity() < 0) {
            SpannableString spanStr = new SpannableString(text);
            // For negative quantities only the item-name prefix is struck through; the quantity
            // and time stay readable.
            spanStr.setSpan(new StrikethroughSpan(), 0, this.detail.getItemName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.setText(spanStr);
        } else {
            itemView.setText(text);
        }

        String desc = this.detail.getDescriptionText();

        // A non-empty note goes on its own line after the description, and the row is hidden when
        // the combined text is empty.
        if (!TextUtils.isEmpty(this.detail.getNote())) {
            desc += "\n"+this.detail.getNote();
        }
        noteView.setText(desc);
        if (TextUtils.isEmpty(desc)) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setVisibility(View.VISIBLE);
        }

    }

    protected int getLayoutRes() {
        return R.layout.adapter_list_sale_change_log_item;
    }

    /**
     * Inflates a new view, finds the two text views and makes the whole row clickable; this must
     * precede setData.
     */
    public void createItemView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(getLayoutRes(), null);
        noteView = (TextView) v.findViewById(R.id.note);
        itemView = (TextView) v.findViewById(R.id.item);

        setView(v);
        v.setTag(this);
        v.setOnClickListener(view -> onItemClick(view));
    }

    public void setData(Object data) {
        bindDetail((DmSaleDetail) data);
    }

    public SaleChangeDetailHolder(Context context, DetailClickListener listener) {
        super(context);
        this.listener = listener;
    }
}
