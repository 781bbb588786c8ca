/*
 * Answers yes or no questions about removing, editing or discounting a sale order by combining the
 * session's permissions, the store's operate model (0, 1 or 2) and a SaleDetailTracker's view of
 * each line. canRemoveItem is the core, and canRemoveSale calls it with no line.
 * isRemovalRestricted and isDiscountRestricted only forward to canRemoveSale and canEditOrder.
 * Every check reads state from App at call time, so results follow the current session and store.
 */
package com.norrevik.fabipda.util;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.PosStore;
import app.session.Session;

import java.util.ArrayList;

public class ItemRemovalUtils {

    public static boolean canRemoveSale(SaleBussiness sale, SaleDetailTracker tracker) {
        return canRemoveItem(sale, tracker, null);
    }

    /**
     * Returns false for a fixed menu item or when hasRemovableItem finds nothing. Otherwise it
     * returns true without the SALE_ITEM.DROP permission and false when MANAGER_PERMISSION is also
     * held. Failing those, the operate model decides: 0 gives false, 1 defers to
     * canRemoveAllItems, 2 gives true and any other value false.
     */
    public static boolean canRemoveItem(SaleBussiness sale, SaleDetailTracker tracker, DmSaleDetail item) {
        SaleOrder order = sale.getSale();
        Session config = App.getInstance().getConfigManager();

        if (isItemFixed(item)) return false;

        if (!hasRemovableItem(order, tracker, item)) {
            DebugLog.logError("checkChangeQuantityNotAllow", "not remove ");
        } else {
            if (config.hasPermission("SALE_ITEM.DROP")) {
                if (config.hasPermission("MANAGER_PERMISSION")) {
                    DebugLog.logError("checkChangeQuantityNotAllow", "MANAGER_PERMISSON ");
                } else {
                    PosStore store = App.getInstance().getDataStore();
                    DebugLog.logError("checkChangeQuantityNotAllow", "Check quyền permison " + store.getOperateModel());
                    if (store.getOperateModel() == 0) {
                        return false;
                    } else if (store.getOperateModel() == 1) {
                        return canRemoveAllItems(order, tracker);
                    } else if (store.getOperateModel() == 2) {
                        return true;
                    }
                }
            } else return true;
        }
        return false;
    }

    /**
     * A null line, or an item the catalogue lookup does not find, counts as not fixed, so the
     * caller goes on to its other checks.
     */
    private static boolean isItemFixed(SaleLine item) {
        if (item == null) return false;
        MenuItem2 menuItem = App.getInstance().getNetBussiness().findItem(item.getItemId());
        if (menuItem == null) return false;
        return menuItem.getExtraData().isFixed();
    }

    /**
     * With no line, true if the tracker answers shouldReprint(dm, true) for any order line; with a
     * line, only that line is asked, with false. A null tracker always gives false.
     */
    @SuppressWarnings("unchecked")
    private static boolean hasRemovableItem(SaleOrder order, SaleDetailTracker tracker, DmSaleDetail item) {
        if (tracker == null) return false;
        if (item == null) {
            for (DmSaleDetail dm : (ArrayList<DmSaleDetail>) order.getSaleDetailsList()) {
                if (tracker.shouldReprint(dm, true)) return true;
            }
        } else {
            return tracker.shouldReprint(item, false);
        }
        return false;
    }

    /**
     * False for an order whose status is 0 or when there is no tracker; otherwise true if any line
     * answers needsTempPrint(dm, true).
     */
    @SuppressWarnings("unchecked")
    private static boolean canRemoveAllItems(SaleOrder order, SaleDetailTracker tracker) {
        if (order.getExtraData().getStatus() == 0) return false;
        if (tracker == null) return false;
        for (DmSaleDetail dm : (ArrayList<DmSaleDetail>) order.getSaleDetailsList()) {
            if (tracker.needsTempPrint(dm, true)) return true;
        }
        return false;
    }

    /**
     * Manager permission or operate model 0 gives false; models 1 and 2 give true, and any other
     * model gives false.
     */
    public static boolean needsPermissionCheck() {
        if (App.getInstance().getConfigManager().hasPermission("MANAGER_PERMISSION")) return false;
        PosStore store = App.getInstance().getDataStore();
        if (store.getOperateModel() == 0) return false;
        else if (store.getOperateModel() == 1) return true;
        else if (store.getOperateModel() == 2) return true;
        return false;
    }

    /**
     * Uses the same permission and model gates as needsPermissionCheck, but for models 1 and 2 the
     * result also needs an order status other than 0.
     */
    public static boolean canEditOrder(SaleBussiness sale) {
        if (App.getInstance().getConfigManager().hasPermission("MANAGER_PERMISSION")) return false;
        PosStore store = App.getInstance().getDataStore();
        if (store.getOperateModel() == 0) return false;
        else if (store.getOperateModel() == 1) {
            return sale.getSale().getExtraData().getStatus() != 0;
        } else if (store.getOperateModel() == 2) {
            return sale.getSale().getExtraData().getStatus() != 0;
        }
        return false;
    }

    /**
     * True when a discount on the order needs a permission first, see canEditOrder.
     */
    public static boolean isDiscountRestricted(SaleBussiness sale) {
        return canEditOrder(sale);
    }

    /**
     * True when clearing the order's lines needs a permission first, see canRemoveSale.
     */
    public static boolean isRemovalRestricted(SaleBussiness sale, SaleDetailTracker tracker) {
        return canRemoveSale(sale, tracker);
    }
}
