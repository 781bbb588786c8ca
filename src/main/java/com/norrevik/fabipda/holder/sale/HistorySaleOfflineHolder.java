/*
 * Shows one stored sale in a history list: total, table name, a transaction line with a state
 * suffix, the date with an optional VAT marker, the employee and an icon chosen by sale type.
 * create inflates the row with full-width RecyclerView params, and the constructor looks up the
 * views and makes the whole row clickable. bind casts its argument to SaleOrder and fills every
 * view. A click passes the last bound sale to SaleClickListener.onSaleClick.
 */
package com.norrevik.fabipda.holder.sale;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.PrefsHelper;

/**
 * Caches the app's PrefsHelper at construction.
 */
public class HistorySaleOfflineHolder extends AbstractViewHolder {
    private TextView priceView;
    private TextView contentView;
    private TextView timeView;
    private ImageView iconView;
    private TextView countView;
    protected PrefsHelper preferences = App.getInstance().getPreferences();
    private TextView employeeView;
    private SaleOrder sale;
    private SaleClickListener listener;

    private void bindViews(View parent) {
        priceView = (TextView) parent.findViewById(R.id.price);
        contentView = (TextView) parent.findViewById(R.id.content);
        timeView = (TextView) parent.findViewById(R.id.time);
        iconView = (ImageView) parent.findViewById(R.id.icon);
        countView = (TextView) parent.findViewById(R.id.count);
        employeeView = (TextView) parent.findViewById(R.id.employname);
        // Storing the holder as the view's tag lets code that has only the row view get its holder
        // back.
        getView().setTag(this);
        getView().setOnClickListener(this::onItemClick);
    }

    public static HistorySaleOfflineHolder create(Context context, LayoutInflater inflater, SaleClickListener listener) {
        ViewGroup parent = null;
        View view = inflater.inflate(getLayoutId(), parent);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new HistorySaleOfflineHolder(context, view, listener);
    }

    private static int getLayoutId() {
        return R.layout.adapter_history_sale_offline;
    }

    public HistorySaleOfflineHolder(Context context, View v, SaleClickListener listener) {
        super(context, v);
        this.listener = listener;
        bindViews(getView());
    }

    private void onItemClick(View v) {
        listener.onSaleClick(sale);
    }

    private void bindSale(SaleOrder sale) {
        this.sale = sale;
        priceView.setText(MoneyFormat.formatCurrency(this.sale.getTotalAmount()));
        String tableName = this.sale.getTableName();
        String content = tableName;
        // equals is called on the sale type, so it must not be null. A FOODBOOK sale with table A1
        // and order id 123 shows "A1 (#123)".
        if (this.sale.getSaleType().equals("FOODBOOK")) {
            content += " (#" + this.sale.getFoodbookOrderId() + ")";
        }
        contentView.setText(content);

        // Reads "#<tran id tail> - <so_hd label>: <tran no>" before any state suffix is added.
        String count = "#" + this.sale.getTranIdTail() + " - " + App.getInstance().getResourceText(R.string.so_hd) + ": " + sale.getTranNo();
        // A printed sale gets " - Delete" and a paler text color. A paid sale gets e.g. " - Edit -
        // (12)" for origin tail 12. Other states get no suffix. The color is set in both branches
        // because rows are reused.
        if (this.sale.getStateActionBill() == SaleOrder.STATUS_PRINTED) {
            count = count + " - Delete";
            countView.setTextColor(resources.getColor(R.color.DCDCDC));
        } else {
            if (this.sale.getStateActionBill() == SaleOrder.STATUS_PAID) {
                count = count + " - Edit - (" + this.sale.getOriginTranIdTail() + ")";
            }
            countView.setTextColor(resources.getColor(R.color.text_black));
        }
        countView.setText(count);

        String dateText = DateUtils.formatDateTime(this.sale.getTranDate());
        if (sale.isExtraSaleActive()) {
            // The VAT marker is an HTML font tag, which is why the date text goes through
            // Html.fromHtml below.
            dateText += " | " + "<font color=\"blue\">" + "VAT" + "</font>";
        }
        timeView.setText(Html.fromHtml(dateText));
        employeeView.setText(this.sale.getEmployeeName());
        updateIcon();
    }

    private void updateIcon() {
        // A sale type other than these three leaves the icon unchanged, so a reused row keeps the
        // previous sale's icon.
        if (this.sale.getSaleType().equals("OTS")) {
            iconView.setImageResource(R.drawable.tabbar_order_restauran);
        } else if (this.sale.getSaleType().equals("TA")) {
            iconView.setImageResource(R.drawable.tabbar_order_delivery);
        } else if (this.sale.getSaleType().equals("FOODBOOK")) {
            iconView.setImageResource(R.drawable.tabbar_order_foodbook);
        }
    }

    public void bind(Object object) {
        bindSale((SaleOrder) object);
    }

    public interface SaleClickListener {
        void onSaleClick(SaleOrder sale);
    }
}
