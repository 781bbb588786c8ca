/*
 * Entry points for reprinting a sale. The whole order goes to SaleDetailTracker.reprintSale only
 * with the POS_UTILITY.REPRINT_ORDER permission, otherwise a permission toast shows, while a
 * single line opens a ReprintConfirmDialog.
 */
package com.norrevik.fabipda.util;

import android.app.Activity;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.dialog.ReprintConfirmDialog;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;

public class ReprintUtils {
    public static void reprintOrder(Activity context, SaleOrder order) {
        if (App.getInstance().getConfigManager().hasPermission("POS_UTILITY.REPRINT_ORDER")) {
            SaleDetailTracker.reprintSale(context, order);
        } else {
            ToastUtils.showToast(R.string.mess_permission);
        }
    }

    public static void reprintItem(Activity context, SaleOrder order, DmSaleDetail item) {
        // A negative quantity marks a removed line, which cannot be reprinted; a null item still
        // reaches the dialog.
        if (item != null && item.getQuantity() < 0) {
            ToastUtils.showTextToast(context, App.getInstance().getResourceText(R.string.cannot_reprint_removed_item));
        } else {
            ReprintConfirmDialog dialog = new ReprintConfirmDialog(context, order, item);
            dialog.show();
        }
    }
}
