/*
 * Renders one sale-detail change as a list row with a summary line (item, quantity, time) and a
 * note area. create inflates the row layout and gives it RecyclerView params, then the constructor
 * looks up both text views. bind casts its argument to DmSaleDetail and fills them. A negative
 * quantity strikes through the item name, and the note area collapses when it has no text.
 */
package com.norrevik.fabipda.holder.order;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.MoneyFormat;

import java.util.ArrayList;

public class ChangeLogHolder extends AbstractViewHolder {
    private TextView noteView;
    private TextView itemView;
    private DmSaleDetail detail;
    private ArrayList items = new ArrayList();
    private final ChangeLogListener listener;
    protected LayoutInflater inflater;

    private void bindViews(View parent) {
        noteView = (TextView) parent.findViewById(R.id.note);
        itemView = (TextView) parent.findViewById(R.id.item);
    }

    public static ChangeLogHolder create(Context context, LayoutInflater inflater, ChangeLogListener listener) {
        ViewGroup parent = null;
        // The layout is inflated with a null parent, so it gets no parent layout params; the next
        // line sets full width and content height so the row fills the list.
        View view = inflater.inflate(getLayoutId(), parent);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new ChangeLogHolder(context, view, listener);
    }

    private static int getLayoutId() {
        return R.layout.adapter_list_sale_change_log_item;
    }

    public ChangeLogHolder(Context context, View v, ChangeLogListener listener) {
        super(context, v);
        this.listener = listener;
        bindViews(getView());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void bindDetail(DmSaleDetail detail) {
        this.detail = detail;
        // Builds e.g. "Tea (<formatted quantity>) - 9:05" for hour 9 and minute 5; the minute is
        // zero-padded to two digits but the hour is not.
        String line = this.detail.getItemName() + " (" + MoneyFormat.formatPrecise(this.detail.getQuantity()) + ") - " + detail.getHour() + ":" + String.format("%02d", detail.getMinute());
        // A negative quantity marks a removed item: strike through its name
        if (this.detail.getQuantity() < 0) {
            SpannableString text = new SpannableString(line);
            // The span runs from index 0 to the name's length, so only the name is struck through
            // and the quantity and time stay plain.
            text.setSpan(new StrikethroughSpan(), 0, this.detail.getItemName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.itemView.setText(text);
        } else {
            this.itemView.setText(line);
        }
        // The description comes first, and a non-empty note is appended after a line break.
        String sb = this.detail.getDescriptionText();
        if (!TextUtils.isEmpty(this.detail.getNote())) {
            sb += "\n" + this.detail.getNote();
        }
        this.noteView.setText(sb);
        // Visibility is set in both branches because the row can be reused; GONE makes an empty
        // note take no space.
        if (TextUtils.isEmpty(sb)) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The argument must be a DmSaleDetail; any other type throws ClassCastException.
     */
    public void bind(Object object) {
        bindDetail((DmSaleDetail) object);
    }

    public interface ChangeLogListener {
    }
}
