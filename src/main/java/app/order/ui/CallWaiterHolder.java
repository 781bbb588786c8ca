/*
 * Shows one waiter-call request row with two buttons. `create` inflates the row layout and gives
 * it full-width, wrap-height RecyclerView params. The constructor then looks up the views and
 * wires Process and Cancel to the listener. `bind` stores the request in `request`, which both
 * click handlers read at click time, so a click before any bind passes null. Binding picks a
 * member or device avatar and name, shows the minutes since creation in one of three colour bands,
 * and then sets the note and the new-customer badge.
 */
package app.order.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import app.adapter3.DeviceListAdapter;
import app.order.model.OrderRequest;

public class CallWaiterHolder extends AbstractViewHolder {

    private SimpleDraweeView imageView;
    private TextView timeView;
    private TextView serviceView;
    private TextView contentView;
    private TextView processButton;
    private TextView cancelButton;
    /**
     * Receives both button actions, despite its name.
     */
    private CallWaiterListener headerHolder;
    private DeviceListAdapter tableListener;
    private View noDataView;
    private TextView noDataText;
    private OrderRequest request;
    private TextView newCustomerView;

    public CallWaiterHolder(Context context,
                            View view,
                            DeviceListAdapter tableListener,
                            CallWaiterListener listener) {
        super(context, view);
        this.headerHolder = listener;
        this.tableListener = tableListener;
        bindViews(getView());
    }

    private void bindViews(View view) {
        imageView = view.findViewById(R.id.imageView);
        timeView = view.findViewById(R.id.time);
        serviceView = view.findViewById(R.id.service);
        contentView = view.findViewById(R.id.content);
        processButton = view.findViewById(R.id.process);
        cancelButton = view.findViewById(R.id.huy);
        noDataView = view.findViewById(R.id.no_data);
        noDataText = view.findViewById(R.id.text_nodata);
        newCustomerView = view.findViewById(R.id.is_new_customer);
        // The lambdas read `request` when clicked, so each click reports the most recently bound
        // request.
        processButton.setOnClickListener(v -> onProcessClick(v));
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    private static int getLayoutId() {
        return R.layout.adapter_call_wailter_o2o;
    }

    private void onProcessClick(View v) {
        headerHolder.onProcess(request);
    }

    private void onCancelClick(View v) {
        headerHolder.onCancel(request);
    }

    public static CallWaiterHolder create(Context context,
                                          LayoutInflater inflater,
                                          DeviceListAdapter tableListener,
                                          CallWaiterListener listener) {
        View view = inflater.inflate(getLayoutId(), null);
        // Inflating with a null parent yields no layout params, so full width and wrapped height
        // are set here.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new CallWaiterHolder(context, view, tableListener, listener);
    }

    private void bindData(OrderRequest data) {
        request = data;
        // Requests from the O2O device or the placeholder phone number show the device name instead of a member
        if (!"iPOS-O2O".equals(request.getMembershipName())
                && !"0999999999".equals(request.getMembershipPhoneNumber())) {
            // Null and empty URLs both fall back to the default member icon.
            if (TextUtils.isEmpty(request.getMembershipImageUrl())) {
                imageView.setImageResource(R.drawable.ic_defaul_member);
            } else {
                business.loadImage(request.getMembershipImageUrl(), imageView);
            }
            // A null name clears the field, so a recycled row does not keep the previous member's
            // name.
            if (request.getMembershipName() != null) {
                serviceView.setText(request.getMembershipName());
            } else {
                serviceView.setText("");
            }
        } else {
            imageView.setImageResource(R.drawable.ic_defaul_phone);
            serviceView.setText(request.getDeviceOrderName());
        }
        // `getCreatedAt` is compared against seconds since the epoch; zero or a negative value
        // leaves the age at 0 minutes.
        long timeMinute = 0;
        if (request.getCreatedAt() > 0) {
            // Integer division rounds down: now 1,000,000 s and created 999,400 s give 600 / 60 =
            // 10 minutes.
            timeMinute = ((System.currentTimeMillis() / 1000) - request.getCreatedAt()) / 60;
        }
        // Bands: up to 5 minutes green, 6 to 10 orange, above 10 red; a creation time in the
        // future gives a negative age and lands in green.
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
        // Both branches set visibility, so a recycled row never keeps the badge from an earlier
        // request.
        if (request.isNewCustomer()) {
            newCustomerView.setVisibility(View.VISIBLE);
        } else {
            newCustomerView.setVisibility(View.GONE);
        }
    }

    /**
     * Throws `ClassCastException` when the item is not an `OrderRequest`.
     */
    public void bind(Object object) {
        bindData(((OrderRequest) object));
    }

    /**
     * Each method gets the request bound at the moment of the click.
     */
    public interface CallWaiterListener {
        void onCancel(OrderRequest request);

        void onProcess(OrderRequest request);
    }
}
