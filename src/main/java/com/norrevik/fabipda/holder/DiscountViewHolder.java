/*
 * Shows one coupon in a RecyclerView row. create inflates the row and wraps it in a holder, and
 * the constructor looks up the child views and wires the row click. bindData casts the bound
 * object to Coupon and renders its name, value, date range and status icon. The coupon from the
 * last render is kept, so a click reports that coupon to the DiscountListener given at creation.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.promotion.Coupon;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

public class DiscountViewHolder extends AbstractViewHolder {

    private TextView valueView;

    private TextView nameView;

    private TextView timeView;

    private ImageView statusIcon;

    /**
     * Set by render; a row click always passes whichever coupon was bound last.
     */
    private Coupon promotion;

    private DiscountListener listener;

    private void showActiveIcon() {
        statusIcon.setImageResource(R.drawable.ic_circle_green);
    }

    private void showInactiveIcon() {
        statusIcon.setImageResource(R.drawable.ic_circle_gray);
    }

    private void bindViews(View view) {
        valueView = view.findViewById(R.id.value);
        nameView = view.findViewById(R.id.name);
        timeView = view.findViewById(R.id.time);
        statusIcon = view.findViewById(R.id.status);
        view.setOnClickListener((v) -> onItemClick(v));
    }

    private static int getLayoutRes() {
        return R.layout.adapter_item_discount;
    }

    private void onItemClick(View view) {
        listener.onDiscountClick(promotion);
    }


    public static DiscountViewHolder create(Context context,
                                            LayoutInflater inflater,
                                            DiscountListener listener) {
        // Inflating with a null parent leaves the root without layout params, so they are set
        // explicitly: full width, and height wrapping the content.
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new DiscountViewHolder(context, view, listener);
    }

    private void render(final Coupon promotion) {
        this.promotion = promotion;
        nameView.setText(promotion.getName());
        // Percent coupons store a fraction, so a value of 0.15 shows as 15 followed by a percent
        // sign. Any other type shows the plain amount followed by the đ sign.
        if (promotion.getType().equals(Coupon.PERCENT_TYPE)) {
            valueView.setText(MoneyFormat.formatPreciseNumber(promotion.getValue() * 100) + " %");
        } else {
            valueView.setText(MoneyFormat.formatNumber(promotion.getValue()) + " đ");
        }
        // The range text joins the localized from and to labels with the start and end dates, each
        // formatted by DateUtils.dmyDashFormat.
        String time = getView().getResources().getString(R.string.from) + ": ";
        time += DateUtils.dmyDashFormat.format(this.promotion.getStartDate()) + " " + getView().getResources().getString(R.string.to) + ": "
                + DateUtils.dmyDashFormat.format(this.promotion.getEndDate());

        timeView.setText(time);

        // Green only when all four checks pass: the active flag equals 1, and the date, time and
        // weekday are all valid. Any single failure gives the gray icon.
        if (promotion.getActive() == 1 &&
                promotion.isValidDate() &&
                promotion.isValidTime() &&
                promotion.isValidWeekday()) {
            showActiveIcon();
        } else {
            showInactiveIcon();
        }
    }

    public void bindData(Object object) {
        Coupon promotion = (Coupon) object;
        render(promotion);
    }

    public DiscountViewHolder(Context context, View view, DiscountListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }

    public interface DiscountListener {
        void onDiscountClick(Coupon promotion);
    }
}
