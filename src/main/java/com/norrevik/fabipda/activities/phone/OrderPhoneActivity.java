package com.norrevik.fabipda.activities.phone;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.fragment.posclient.phone.PosMiniCartFragment;
import com.norrevik.fabipda.model.sale.SaleOrder;

/**
 * Phone-UI host of the order screen: the same TYPE 49 / KEY_DATA extras, layout and back handling
 * as OrderActivity, showing the phone cart fragment instead.
 */
public class OrderPhoneActivity extends OrderActivity {

    @Override
    protected void showOrderFragment(SaleOrder saleOrder) {
        showFragment(PosMiniCartFragment.newInstance(saleOrder), R.id.content, false, false);
    }
}
