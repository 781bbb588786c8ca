package com.norrevik.fabipda.customview;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.model.store.Customer;
import com.norrevik.fabipda.util.DateUtils;

import java.util.Calendar;

/**
 * Customer panel of a cart, bound to an existing view. It shows the sale's customer name and phone
 * and is hidden while the sale has no customer. The panel itself changes nothing in the cart, so the
 * listener's callbacks are all optional.
 */
public class CartSummaryView {
    private View view;
    private TextView nameText;
    private TextView phoneText;

    public interface CartSummaryListener {
        default void onCartChanged() {
        }

        default void onCartCleared() {
        }

        default void onClose() {
        }

        default void onChanged() {
        }
    }

    public CartSummaryView(BaseActivity activity, View view, Customer customer, SaleBussiness saleManager, CartSummaryListener listener) {
        this.view = view;
        nameText = view.findViewById(R.id.customer_name);
        phoneText = view.findViewById(R.id.customer_phone);
        setCustomer(customer);
    }

    public void setCustomer(Customer customer) {
        if (customer == null || TextUtils.isEmpty(customer.getName()) && TextUtils.isEmpty(customer.getPhoneOrId())) {
            view.setVisibility(View.GONE);
            return;
        }
        nameText.setText(customer.getName());
        phoneText.setText(customer.getPhoneOrId());
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Days from today to this year's birthday, negative once it has passed; for example a birthday
     * two days ago gives -2. A birthday that cannot be read (yyyy-MM-dd) gives Integer.MAX_VALUE, so
     * no birthday range covers it.
     */
    public static int getDaysToBirthday(String birthday) {
        Calendar birth = Calendar.getInstance();
        try {
            birth.setTime(DateUtils.isoDateFormat.parse(birthday));
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
        Calendar today = Calendar.getInstance();
        birth.set(Calendar.YEAR, today.get(Calendar.YEAR));
        return birth.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR);
    }
}
