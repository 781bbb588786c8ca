/*
 * Renders one kitchen display request row and turns row taps into accept or deny calls on a
 * KdsRequestListener. create picks a phone or standard layout, and the constructor looks up the
 * child views and wires the clicks. bindData renders an OrderItem: user, table, creation time, a
 * status label, the item title with its quantity, and a topping list. Tapping the row reveals the
 * layout_tra_do action panel. Its cancel, tra_do and invi buttons each hide the panel again, and
 * the last two first report the currently bound request.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.OrderItem;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

import app.device.DeviceConfig;

public class KdsRequestViewHolder extends AbstractViewHolder {

    protected LayoutInflater inflater;

    private TextView tableView;

    private TextView userView;

    private TextView timeView;

    private TextView itemView;

    private RelativeLayout layoutTraDo;

    private TextView traDoButton;

    private TextView cancelButton;

    private TextView toppingView;

    private TextView statusView;

    private TextView inviButton;


    private KdsRequestListener listener;
    private OrderItem kdsRequest;

    private void bindViews(View view) {
        tableView = view.findViewById(R.id.table);
        userView = view.findViewById(R.id.user);
        timeView = view.findViewById(R.id.time);
        itemView = view.findViewById(R.id.item);
        layoutTraDo = view.findViewById(R.id.layout_tra_do);
        traDoButton = view.findViewById(R.id.tra_do);
        cancelButton = view.findViewById(R.id.huy);
        toppingView = view.findViewById(R.id.topping);
        statusView = view.findViewById(R.id.status);
        inviButton = view.findViewById(R.id.invi);
        // The whole row opens the action panel, and each of the three buttons wired below closes
        // it.
        getView().setOnClickListener((oc) -> showTraDo(oc));
        cancelButton.setOnClickListener((oc) -> hideTraDo(oc));
        traDoButton.setOnClickListener((oc) -> onAcceptClick(oc));
        inviButton.setOnClickListener((oc) -> onDenyClick(oc));
    }

    /**
     * The layout follows DeviceConfig's phone UI flag at creation. Both layouts need the ids read in
     * bindViews, since every lookup is unconditional.
     */
    private static int getLayoutRes() {
        DeviceConfig fabiConfig = DeviceConfig.getInstance();
        if (fabiConfig.isEnableUiPhone()) {
            return R.layout.adapter_request_kds_phone;
        }
        return R.layout.adapter_request_kds;
    }


    private void showTraDo(View view) {
        layoutTraDo.setVisibility(View.VISIBLE);
    }

    private void hideTraDo(View view) {
        layoutTraDo.setVisibility(View.GONE);
    }

    /**
     * Reports first, then hides the panel; the request passed is the one from the latest render.
     */
    private void onAcceptClick(View view) {
        listener.onAccept(kdsRequest);
        layoutTraDo.setVisibility(View.GONE);
    }

    private void onDenyClick(View view) {
        listener.onDeny(kdsRequest);
        layoutTraDo.setVisibility(View.GONE);
    }

    public static KdsRequestViewHolder create(Context context,
                                              LayoutInflater inflater,
                                              KdsRequestListener listener) {
        // A null parent leaves the inflated root without layout params, so full width and wrapped
        // height are set explicitly.
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new KdsRequestViewHolder(context, view, listener);
    }

    private void render(final OrderItem kdsRequest) {
        this.kdsRequest = kdsRequest;
        userView.setText(kdsRequest.getUserName());
        tableView.setText(this.kdsRequest.getTableName());

        timeView.setText(DateUtils.formatDateTime(kdsRequest.getCreatedTime()));

        DmSaleDetail detail = this.kdsRequest.getSaleDetail();
        // The title is the quantity in parentheses followed by the item name.
        String title = "(" + MoneyFormat.formatPrecise(detail.getQuantity()) + ") " + detail.getName();
        // The tra_do button is visible only for ACCEPT. Comparing with the constant first lets a
        // null status fall through. For null or any status other than these three, neither the
        // button nor the status text changes, so both keep what the previous bind set.
        if("ACCEPT".equals(kdsRequest.getStatus())) {
            traDoButton.setVisibility(View.VISIBLE);
            statusView.setText(resources.getString(R.string.accept_kds));
        }else if("DENY".equals(kdsRequest.getStatus())) {
            traDoButton.setVisibility(View.GONE);
            statusView.setText(resources.getString(R.string.not_accept_kds));
        }else if("REQUEST".equals(kdsRequest.getStatus())) {
            traDoButton.setVisibility(View.GONE);
            statusView.setText(resources.getString(R.string.requested));
        }

        // Each topping adds a line starting with a dash, followed by one indented line per
        // sub-topping marked with a plus. Every line ends in a newline. The list is non-empty
        // here, so the text has at least one character, and the substring below drops the final
        // newline.
        if (detail.getToppings().size() > 0) {
            toppingView.setVisibility(View.VISIBLE);
            String toppingName = "";
            for (SaleItem topping : detail.getToppings()) {
                toppingName += " -" + topping.getName() + " (" + MoneyFormat.formatPrecise(topping.getQuantity()) + ")" + "\n";
                for (SaleItem subTopping : topping.getSubToppings()) {
                    toppingName += "  +" + subTopping.getName() + " (" + MoneyFormat.formatPrecise(subTopping.getQuantity()) + ")" + "\n";
                }
            }
            toppingView.setText(toppingName.substring(0, toppingName.length() - 1));
        } else {
            toppingView.setVisibility(View.GONE);
        }

        // A negative quantity draws a strikethrough across the entire title; zero or more shows
        // the title plain.
        if (detail.getQuantity() < 0) {
            SpannableString spannableString = new SpannableString(title);
            StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
            spannableString.setSpan(strikethroughSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemView.setText(spannableString);
        } else {
            itemView.setText(title);
        }
    }

    public void bindData(Object object) {
        OrderItem kdsRequest = (OrderItem) object;
        render(kdsRequest);
    }

    public KdsRequestViewHolder(Context context, View view, KdsRequestListener listener) {
        super(context, view);
        this.listener = listener;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bindViews(getView());
    }

    /**
     * Callbacks for the tra_do and invi buttons; each receives the OrderItem bound when the button
     * is tapped.
     */
    public interface KdsRequestListener {
        void onAccept(final OrderItem kdsRequest);

        void onDeny(final OrderItem kdsRequest);
    }
}
