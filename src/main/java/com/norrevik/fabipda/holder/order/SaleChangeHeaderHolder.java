/*
 * Header row for a sale's change history, showing the sale's start date and time plus one
 * transaction line. create inflates the layout with full-width RecyclerView params, and the
 * constructor looks up the views. bind casts its argument to DmSaleDetail and writes the name and
 * transaction views.
 */
package com.norrevik.fabipda.holder.order;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.DateUtils;

public class SaleChangeHeaderHolder extends AbstractViewHolder {
    private TextView tranIdView;
    private TextView nameView;
    private TextView totalView;
    private TextView typeView;

    private void bindViews(View parent) {
        nameView = (TextView) parent.findViewById(R.id.name);
        tranIdView = (TextView) parent.findViewById(R.id.tranid);
        typeView = (TextView) parent.findViewById(R.id.type_print);
        totalView = (TextView) parent.findViewById(R.id.total_amount);
        // Storing the holder as the view's tag lets code that has only the view get its holder
        // back.
        getView().setTag(this);
    }

    public static SaleChangeHeaderHolder create(Context context, LayoutInflater inflater) {
        ViewGroup parent = null;
        View view = inflater.inflate(getLayoutId(), parent);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new SaleChangeHeaderHolder(context, view);
    }

    private static int getLayoutId() {
        return R.layout.item_header_sale_change_recycle;
    }

    public SaleChangeHeaderHolder(Context context, View v) {
        super(context, v);
        bindViews(getView());
    }

    private void bindDetail(DmSaleDetail detail) {
        // A null detail returns early, so the views keep whatever text they showed before.
        if (detail == null) {
            return;
        }
        // The start date is formatted with the shared dateTimeSecondsDashFormat from DateUtils.
        nameView.setText(DateUtils.dateTimeSecondsDashFormat.format(detail.getStartDate()));
        String tranIdText;
        // With short id 12 and no table the line reads "#12 - TN: <employee>"; with table A1 it
        // reads "#12 - A1 - TN: <employee>".
        if (TextUtils.isEmpty(detail.getTableName())) {
            tranIdText = "#" + detail.getShortTranId() + " - TN: " + detail.getEmployeeName();
        } else {
            tranIdText = "#" + detail.getShortTranId() + " - " + detail.getTableName() + " - TN: " + detail.getEmployeeName();
        }
        tranIdView.setText(tranIdText);
    }

    public void bind(Object object) {
        bindDetail((DmSaleDetail) object);
    }
}
