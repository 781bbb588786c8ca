/*
 * Shows an open sale order as a list row. The row holds the table name with the time since the
 * last order and an optional count of items not done, the total with an optional note, a title
 * from the customer or bill number, a merge-color dot and a print-status icon. The device config
 * held by App decides at each bind which optional parts appear. Tap and long press both pass the
 * last bound order to the BillListener, and the long press returns true, so it consumes the event
 * and no tap follows.
 */
package com.norrevik.fabipda.holder.table;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorCircleDrawable;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.store.Customer;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

import app.device.DeviceConfig;

public class BillHolder extends AbstractViewHolder{

    /**
     * Kept so the click handlers and bindTitle, which reads it instead of taking a parameter, use
     * the order from the latest bind.
     */
    private SaleOrder bill;
    private BillListener listener;

    private TextView tableNameView;
    private TextView totalItemView;
    private TextView amountView;
    private View mergeView;
    private ImageView statusPrintView;

    public interface BillListener {
        void onBillClick(SaleOrder bill);
        void onBillLongClick(SaleOrder bill);
    }

    private void bindViews(View view){
        tableNameView = view.findViewById(R.id.table_name);
        amountView = view.findViewById(R.id.amount);
        totalItemView = view.findViewById(R.id.total_item);
        mergeView = view.findViewById(R.id.bill_merge);
        statusPrintView = view.findViewById(R.id.status_print);
        view.setOnClickListener(this::onItemClick);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onBillLongClick(bill);
                return true;
            }
        });
    }

    private static int getLayoutId(){
        return R.layout.adapter_bill_item;
    }

    private void onItemClick(View view) {
        listener.onBillClick(bill);
    }

    public static BillHolder create(Context context, LayoutInflater inflater, BillListener listener){
        View view = inflater.inflate(getLayoutId(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        return new BillHolder(context, view, listener);
    }

    // Fills the bill number template, or falls back to the short transaction id
    private String formatNumber(String billporder) {
        // TextUtils.isEmpty treats null and "" alike, and either one ignores the template
        // entirely.
        if (TextUtils.isEmpty(bill.getTranNo())) {
            return "#" + bill.getTranIdTail();
        } else {
            // "id" is replaced before "#no", so an "id" inside the inserted bill number is never
            // touched. For example, a template "Bill #no (id)" with tail "A7" and number "15"
            // becomes "Bill #no (A7)" and then "Bill 15 (A7)".
            return billporder.replace("id", bill.getTranIdTail()).replace("#no", bill.getTranNo());
        }
    }

    private void bindBill(SaleOrder bean){
        bill = bean;
        long timeLastOrder = bean.getLastOrder();
        String timeOrder = "";
        // A zero lastOrder means there is no order time, so the suffix stays empty instead of
        // showing an age.
        if (timeLastOrder != 0) {
            timeOrder = " - " + DateUtils.timeAgo(timeLastOrder);
        }
        DeviceConfig config = App.getInstance().getDevice().getDeviceConfig();
        // Example: table "T2" with an order time and 3 items not done shows "T2 - <age> - (p)"
        // when the flag is on, where p is formatPrecise applied to 3.
        if (config.isDisplayItemNotDone() && bean.getItemNotDone() > 0) {
            String p = MoneyFormat.formatPrecise(bean.getItemNotDone());
            tableNameView.setText(bean.getTableName() + timeOrder + " - (" + p + ")");
        } else {
            tableNameView.setText(bean.getTableName() + timeOrder);
        }

        String money = MoneyFormat.formatCurrency(bean.getTotalAmount());
        if (config.isShowSaleNote() && !TextUtils.isEmpty(bean.getSaleNote())) {
            money += " - " + bean.getSaleNote();
        }
        amountView.setText(money);
        bindTitle();

        if (bean.hasMergeTableId()) {
            // The color comes from the hash of the order's own tranId, so the same tranId gets the
            // same color on every bind.
            ColorCircleDrawable color = new ColorCircleDrawable(bean.getTranId().hashCode());
            mergeView.setBackground(color);
            mergeView.setVisibility(View.VISIBLE);
        } else {
            mergeView.setVisibility(View.GONE);
        }
        SaleInfo saleInfo = bean.getExtraData();
        // A count of zero hides the icon. Otherwise a printPriceTemp of zero picks the food-check
        // icon and any other value picks the temporary-price icon.
        if (saleInfo.getNumberPrintCheckList() > 0) {
            if (saleInfo.getPrintPriceTemp() == 0) {
                statusPrintView.setImageResource(R.drawable.icon_print_food_check);
            } else {
                statusPrintView.setImageResource(R.drawable.icon_print_temprice);
            }

            statusPrintView.setVisibility(View.VISIBLE);
        } else {
            statusPrintView.setVisibility(View.GONE);
        }
    }

    private void bindTitle() {
        String textorder = resources.getString(R.string.bill_holder);
        String nametext = "";
        boolean isShowCustomer = App.getInstance().getDevice().getDeviceConfig().isShowCustomerBill();
        // Title forms: with customer display on and a customer present, "name - phone-or-id", plus
        // " (time)" when extraDataTime is positive. With display on but no customer, the formatted
        // number, plus " - (time)" when positive. With display off, the formatted number only.
        // Example: extraDataTime 5 with no customer gives "<number> - (5)".
        if (isShowCustomer) {
            Customer customer = bill.getStoreInfo();
            long timeData = bill.getExtraDataTime();
            if (customer != null) {
                if (timeData > 0){
                    nametext = customer.getName() + " - " + customer.getPhoneOrId() + " (" + timeData + ")";
                } else {
                    nametext = customer.getName() + " - " + customer.getPhoneOrId();
                }
            } else {
                if (timeData > 0){
                    nametext = formatNumber(textorder) + " - (" + bill.getExtraDataTime() +")";
                }
                else {
                    nametext = formatNumber(textorder);
                }
            }
        } else {
            nametext = formatNumber(textorder);
        }
        totalItemView.setText(nametext);
    }

    /**
     * Expects a SaleOrder; any other type fails the cast.
     */
    public void bind(Object bean) {
        bindBill((SaleOrder)bean);
    }

    public BillHolder(Context context, View view, BillListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }
}
