/*
 * Detects whether a sale's lines changed since a snapshot and, if so, writes an "EDITED" change
 * log and requests a full sync. loadSale copies each detail into a map keyed by its detail id.
 * checkChanges compares a newer sale against that snapshot, treating a changed note, a changed
 * quantity, an added line or a removed line as a change. The snapshot only moves when loadSale is
 * called again, so repeated checks of an unchanged edit log again.
 */
package com.norrevik.fabipda.bussiness;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SaleChangeTracker {

    private static final String TAG = "com.norrevik.fabipda.bussiness.b";
    private SaleOrder sale;
    /**
     * Copies made through SaleHelper.copyDetail, so later edits to the live sale do not alter the
     * baseline.
     */
    private Map originalDetails = new HashMap();

    public SaleChangeTracker(SaleOrder sale) {
        loadSale(sale);
    }

    // 0: no change
    // 1: note changed
    // 2: quantity changed
    private int compareDetails(DmSaleDetail details, DmSaleDetail origin) {

        // The note is checked before quantity, so a line with both changed reports 1.
        if (!details.getNote().equals(origin.getNote())) {
            return 1;
        }

        if (details.getQuantity() != origin.getQuantity()) {
            return 2;
        }

        return 0;
    }

    // check change by compare 2 line items
    private boolean hasChanges(SaleOrder newSale) {
        // No baseline, or a baseline sale already flagged as edited, reports no change, so nothing
        // is logged.
        if (sale == null || sale.isEditedFlag())
            return false;

        // The comparison works on a throwaway copy because matched entries are removed from it;
        // removing from originalDetails would break the next check.
        HashMap tmpMap = new HashMap();
        Iterator iter = originalDetails.values().iterator();
        while (iter.hasNext()) {
            DmSaleDetail item = (DmSaleDetail) iter.next();
            tmpMap.put("" + item.getIdSaleDetail(), item);
        }

        // Details are matched by id. For example, originals {1, 2} against new {1, 3}: 3 has no
        // original, so the method returns true before detail 2's absence is seen.
        for (DmSaleDetail detail : (ArrayList<DmSaleDetail>) newSale.getSaleDetailsList()) {
            final String key = "" + detail.getIdSaleDetail();
            final DmSaleDetail originDetail = (DmSaleDetail) tmpMap.remove(key);
            if (originDetail != null) {
                int result = compareDetails(detail, originDetail);
                if (result == 2) {
                    return true;
                } else if (result == 1) {
                    return true;
                }
            } else {
                return true;
            }
        }

        // any original detail left unmatched was removed
        return tmpMap.values().size() > 0;
    }

    private void saveEdited(SaleOrder sale) {
        final DataLogDatabase dataLogDatabase = DataLogDatabase.getInstance(App.getInstance());
        // The log entry records the new sale and is followed by a request for a full sync.
        dataLogDatabase.insertSaleChangeLog(sale, "EDITED");
        Utilities.requestFullSync(App.getInstance());
    }

    public void checkChanges(SaleOrder newSale) {

        final boolean isChange = hasChanges(newSale);
        DebugLog.logDebug(TAG, "Is change sale " + isChange);

        if (isChange) {
            saveEdited(newSale);
        }
    }

    public void loadSale(SaleOrder sale) {
        this.sale = sale;
        originalDetails.clear();
        // A duplicate detail id keeps only the last copy.
        for (DmSaleDetail detail : (ArrayList<DmSaleDetail>) this.sale.getSaleDetailsList()) {
            DmSaleDetail detailCopy = SaleHelper.copyDetail(detail);
            originalDetails.put(""+detail.getIdSaleDetail(), detailCopy);
        }
    }

    public void check(SaleOrder newSale) {
        checkChanges(newSale);
    }
}
