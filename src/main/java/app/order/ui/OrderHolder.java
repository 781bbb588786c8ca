/*
 * Shows one summary row for a group of requests. A type summary of "ORDER" is treated as food
 * orders, and any other value, null included, as service calls. A count of zero shows the no-data
 * view with a matching message; otherwise it hides that view and shows the icon, a count sentence
 * and the items or notes. The age in minutes since `getFirstTime` is always shown in a green,
 * orange or red band. `request` is set by `bind` and read by the Process click, which forwards it
 * to the listener.
 */
package app.order.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import app.order.model.OrderRequest;

public class OrderHolder extends AbstractViewHolder {

    private ImageView imageView;
    private TextView timeView;
    private TextView serviceView;
    private TextView contentView;
    private TextView processButton;
    private View noDataView;
    private TextView noDataText;
    private OrderRequest request;
    /**
     * Called with whatever request was last bound, or null before the first bind.
     */
    private ServiceListener listener;

    public OrderHolder(Context context, View view, ServiceListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }

    private void bindViews(View view) {
        imageView = view.findViewById(R.id.imageView);
        timeView = view.findViewById(R.id.time);
        serviceView = view.findViewById(R.id.service);
        contentView = view.findViewById(R.id.content);
        processButton = view.findViewById(R.id.process);
        noDataView = view.findViewById(R.id.no_data);
        noDataText = view.findViewById(R.id.text_nodata);
        // The handler reads `request` at click time, so it reports the latest bound request.
        processButton.setOnClickListener(v -> onProcessClick(v));
    }

    private static int getLayoutId() {
        return R.layout.include_layout_order_o2o;
    }

    private void onProcessClick(View v) {
        listener.onProcess(request);
    }

    public static OrderHolder create(Context context,
                                     LayoutInflater inflater, ServiceListener listener) {
        // No RecyclerView layout params are set here, unlike the other row holders that call
        // `setLayoutParams`.
        View view = inflater.inflate(getLayoutId(), null);
        return new OrderHolder(context, view, listener);
    }

    private void bindData(OrderRequest data) {
        this.request = data;
        if ("ORDER".equals(request.getTypeSummaryRequest())) {
            // With a zero count only the no-data view and its text change; the icon, count and
            // content views are left as they were.
            if (request.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                // This message comes from the `App` instance rather than from the holder's
                // `resources`.
                noDataText.setText(App.getInstance().getResourceText(R.string.chua_co_yc_goi_mon));
            } else {
                noDataView.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.ic_request_order);
                // Example: a count of 3 gives the `co` text, then "3", then the `yc_goi_mon` text,
                // joined by single spaces.
                serviceView.setText(resources.getString(R.string.co) + " "
                        + request.getCount() + " " +
                        resources.getString(R.string.yc_goi_mon));
                // Order rows list `getItems`, while service rows below list `getNotes`.
                contentView.setText(request.getItems());
            }
        } else {
            if (request.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                noDataText.setText(App.getInstance().getResourceText(R.string.chua_co_yc_goi_nv));
            } else {
                noDataView.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.ic_request_call_waiter);
                serviceView.setText(resources.getString(R.string.co) + " "
                        + request.getCount() + " " +
                        resources.getString(R.string.yc_goi_pv));
                contentView.setText(request.getNotes());
            }
        }
        // The age is computed even when the count is zero, so the time label is always refreshed.
        long timeMinute = 0;
        if (data.getFirstTime() > 0) {
            // `getFirstTime` is in seconds: now 1,000,000 s and first time 999,700 s give 300 / 60
            // = 5 minutes, which is still green.
            timeMinute = ((System.currentTimeMillis() / 1000) - data.getFirstTime()) / 60;
        }
        // Bands: up to 5 minutes green, 6 to 10 orange, above 10 red; zero or unset times count as
        // 0 minutes.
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
    }

    public void bind(Object object) {
        bindData(((OrderRequest) object));
    }

    public interface ServiceListener {
        void onProcess(OrderRequest request);
    }
}
