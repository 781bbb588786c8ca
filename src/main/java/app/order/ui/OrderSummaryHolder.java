/*
 * Shows one request row with the requester's avatar, name, age, note and a service label, plus a
 * Process button. `bind` stores the request; the Process click later sends it to the listener, or
 * null if nothing is bound yet. The avatar is loaded only for real members, so the placeholder O2O
 * name or phone number gets the phone icon. The age in minutes since creation is drawn in a green,
 * orange or red band.
 */
package app.order.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import app.order.model.OrderRequest;

public class OrderSummaryHolder extends AbstractViewHolder {

    private SimpleDraweeView imageView;
    private TextView nameView;
    private TextView timeView;
    private TextView serviceView;
    private TextView contentView;
    private TextView processButton;
    /**
     * Gets the request bound at click time.
     */
    private OrderListener listener;
    private OrderRequest request;

    public OrderSummaryHolder(Context context,
                              View view,
                              OrderListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }

    private void bindViews(View view) {
        imageView = view.findViewById(R.id.image);
        nameView = view.findViewById(R.id.name);
        timeView = view.findViewById(R.id.time);
        serviceView = view.findViewById(R.id.service);
        contentView = view.findViewById(R.id.content);
        processButton = view.findViewById(R.id.process);
        processButton.setOnClickListener(v -> onProcessClick(v));
    }

    private static int getLayoutId() {
        return R.layout.include_layout_order_o2o_au;
    }

    private void onProcessClick(View v) {
        listener.onProcess(request);
    }

    public static OrderSummaryHolder create(Context context,
                                            LayoutInflater inflater, OrderListener listener) {
        View view = inflater.inflate(getLayoutId(), null);
        return new OrderSummaryHolder(context, view, listener);
    }

    private void bindData(OrderRequest data) {
        this.request = data;
        // Either value alone is enough to switch to the device icon.
        if (!"iPOS-O2O".equals(request.getMembershipName())
                && !"0999999999".equals(request.getMembershipPhoneNumber())) {
            // A null or empty URL falls back to the default member icon.
            if (!TextUtils.isEmpty(request.getMembershipImageUrl())) {
                business.loadImage(request.getMembershipImageUrl(), imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_defaul_member);
            }
        } else {
            imageView.setImageResource(R.drawable.ic_defaul_phone);
        }
        // The membership name is shown in every branch, including the O2O placeholder name.
        nameView.setText(request.getMembershipName());
        long timeMinute = 0;
        // `getCreatedAt` is in seconds; zero or a negative value leaves the age at 0 minutes.
        if (data.getCreatedAt() > 0) {
            // Example: now 1,000,000 s and created 999,000 s give 1000 / 60 = 16 minutes, which is
            // red.
            timeMinute = ((System.currentTimeMillis() / 1000) - data.getCreatedAt()) / 60;
        }
        // Bands: up to 5 minutes green, 6 to 10 orange, above 10 red.
        if (timeMinute <= 5) {
            timeView.setTextColor(resources.getColor(R.color.color_35BB1F));
            timeView.setBackgroundResource(R.drawable.border_color_35bb1f_trans);
        } else if (timeMinute > 5 && timeMinute <= 10) {
            timeView.setTextColor(resources.getColor(R.color.F4970B));
            timeView.setBackgroundResource(R.drawable.border_color_f4970b_trans);
        } else {
            timeView.setBackgroundResource(R.drawable.border_color_dd4040_trans);
            timeView.setTextColor(resources.getColor(R.color.DD4040));
        }
        timeView.setText(timeMinute + " " + resources.getString(R.string.feed_time_minutes));
        contentView.setText(request.getNote());
        // Only "ORDER" and "NORMAL_SERVICE" set the label; any other type leaves the service text
        // unchanged from earlier binds.
        if ("ORDER".equals(request.getType())) {
            serviceView.setText(resources.getString(R.string.goi_mon));
        } else if ("NORMAL_SERVICE".equals(request.getType())) {
            serviceView.setText(resources.getString(R.string.goi_pv));
        }
    }

    public void bind(Object object) {
        bindData(((OrderRequest) object));
    }

    public interface OrderListener {
        void onProcess(OrderRequest request);
    }
}
