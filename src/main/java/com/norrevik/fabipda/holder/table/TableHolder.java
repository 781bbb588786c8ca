/*
 * Draws a dining-table tile for a table grid with several parts: the name with amount and sale
 * count, the time since the last order, the count of items not done, the print status, the order
 * source, a merge-group dot, and an active or idle table image. Each bind reads the device config
 * and the sale-source lookup from App. Every branch sets each view's visibility, text and
 * drawable, so a tile bound again shows nothing from its previous table. Tap and long press pass
 * the latest bound table to the TableListener, and the long press returns true so it consumes the
 * event.
 */
package com.norrevik.fabipda.holder.table;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.flask.colorpicker.ColorCircleDrawable;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

import salemodel.SaleSource;

public class TableHolder extends AbstractViewHolder{

    private DiningTable table;
    private TableListener listener;
    private TextView nameView, timeView;
    private ImageView statusPrintView;
    private SimpleDraweeView backgroundView;
    private TextView sourceView;
    private View mergeIcon;
    private TextView unpaidView;
    private boolean hasSource;

    public interface TableListener{
        void onTableClick(DiningTable table);
        void onTableLongClick(DiningTable table);
    }

    private void bindViews(View view){
        nameView = view.findViewById(R.id.table_number);
        backgroundView = view.findViewById(R.id.table_background);
        sourceView = view.findViewById(R.id.source);
        mergeIcon = view.findViewById(R.id.merg_table_ic);
        statusPrintView = view.findViewById(R.id.status_print);
        unpaidView = view.findViewById(R.id.mon_chua_tra);
        timeView = view.findViewById(R.id.time_table);
        view.setOnClickListener(this::onItemClick);
        view.setOnLongClickListener(this::onItemLongClick);
    }

    private static int getLayoutId(){
        return R.layout.adapter_table_item;
    }

    private void onItemClick(View view) {
        listener.onTableClick(table);
    }

    private boolean onItemLongClick(View view) {
        listener.onTableLongClick(table);
        return true;
    }

    public static TableHolder create(Context context, LayoutInflater inflater, TableListener listener){
        View view = inflater.inflate(getLayoutId(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        return new TableHolder(context, view, listener);
    }

    private void bindTable(DiningTable bean){
        table = bean;
        String timeOrder = "";
        long timeLastOrder = bean.getLastOrder();
        // A zero lastOrder hides the time view, and the text is still set to an empty string
        // further down.
        if (timeLastOrder != 0) {
            timeView.setVisibility(View.VISIBLE);
            timeOrder = DateUtils.timeAgo(timeLastOrder);
        } else {
            timeView.setVisibility(View.GONE);
        }

        if (App.getInstance().getDevice().getDeviceConfig().isDisplayItemNotDone() && bean.getItemNotDone() > 0) {
            unpaidView.setVisibility(View.VISIBLE);
            unpaidView.setText(MoneyFormat.formatPrecise(bean.getItemNotDone()));
        } else {
            unpaidView.setVisibility(View.GONE);
        }

        String name;
        // Name forms by saleOnBoard: above 1 gives "name - amount - (count)", e.g. "T5 - p - (3)"
        // for three sales, where p is formatPrecise of the total. Exactly 1 shows the amount only
        // if the table has an order. Zero, or one sale without an order, shows the bare name.
        if (bean.getSaleOnBoard() > 1) {
            String p = MoneyFormat.formatPrecise(bean.getTotalAmount());

            name = bean.getTableName() + " - " + p + " - (" + bean.getSaleOnBoard() + ")";
        } else if (bean.getSaleOnBoard() == 1 && bean.isHaveOrder()) {
            String p = MoneyFormat.formatPrecise(bean.getTotalAmount());

            name = bean.getTableName() + " - " + p;
        } else {
            name = bean.getTableName();
        }
        nameView.setText(name);
        timeView.setText(timeOrder);
        // Reads the table field rather than a parameter, so it must run after the assignment at
        // the top of this method.
        bindPrintStatus();
        // A null lookup result splits into two cases. An empty id means no source, and the view is
        // hidden. An id the lookup does not know is shown as raw text in the E10C0C color with the
        // warning icon at the end.
        SaleSource saleSource = App.getInstance().getNetBussiness().getSaleSource(bean.getSourceId());
        if (saleSource != null) {
            sourceView.setVisibility(View.VISIBLE);
            hasSource = false;
            sourceView.setText(saleSource.getSourceName());
            // Clears any end icon left on this tile by an earlier bind with an unknown source.
            sourceView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            if (saleSource.isPartnerConfigEnabled()) {
                sourceView.setTextColor(resources.getColor(R.color.trans_CC005EA5));
            } else {
                sourceView.setTextColor(resources.getColor(R.color.text_36));
            }
        } else {
            hasSource = false;
            if (TextUtils.isEmpty(bean.getSourceId())) {
                sourceView.setTextColor(resources.getColor(R.color.text_36));
                sourceView.setText("");
                sourceView.setVisibility(View.GONE);
                sourceView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                sourceView.setVisibility(View.VISIBLE);
                sourceView.setTextColor(resources.getColor(R.color.E10C0C));
                sourceView.setText(bean.getSourceId());
                sourceView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.warning_source, 0);
            }
        }

        // Fresco's aspect ratio is width over height, so a tile 120 px wide gets a 100 px tall
        // image.
        backgroundView.setAspectRatio(1.2f);

        if (bean.isHaveOrder()) {
            setHighlight(true);
        } else {
            setHighlight(false);
        }

        // A non-empty tranIdGroup turns the highlight on after the order check, so grouped tables
        // look active even without an order. The dot color comes from the group id's hash, so
        // every table in the same group shows the same color.
        if (TextUtils.isEmpty(bean.getTranIdGroup())) {
            mergeIcon.setVisibility(View.GONE);
        } else {
            setHighlight(true);
            mergeIcon.setVisibility(View.VISIBLE);
            ColorCircleDrawable color = new ColorCircleDrawable(bean.getTranIdGroup().hashCode());
            mergeIcon.setBackground(color);
        }
    }

    private void bindPrintStatus(){
        if (table.isPrint()) {
            // A printTemp of zero picks the food-check icon and any other value picks the
            // temporary-price icon; when isPrint is false the icon is hidden.
            if (table.getPrintTemp() == 0) {
                statusPrintView.setImageResource(R.drawable.icon_print_food_check);
            } else {
                statusPrintView.setImageResource(R.drawable.icon_print_temprice);
            }
            statusPrintView.setVisibility(View.VISIBLE);
        } else {
            statusPrintView.setVisibility(View.GONE);
        }
    }

    private void setHighlight(boolean highlight){
        if(highlight){
            backgroundView.setBackgroundResource(R.drawable.ic_table_8_active);
        } else {
            backgroundView.setBackgroundResource(R.drawable.ic_table_8);
        }
    }

    public void bind(Object bean) {
        bindTable((DiningTable) bean);
    }

    public TableHolder(Context context, View view, TableListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }
}
