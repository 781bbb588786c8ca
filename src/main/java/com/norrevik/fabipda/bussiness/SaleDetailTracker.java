/*
 * Keeps its own copy of a sale's lines and turns a later edit of that sale into change lines. New
 * or increased items become positive lines, and lowered, replaced or removed items become negated
 * cancel lines, each with an adjusted done quantity and a sort index. startTracking must run
 * first: it fills the snapshot map, keyed by the detail id as a string, and records the total that
 * later comparisons read. collectChanges uses up that snapshot and drops the tracked sale, while
 * buildChangeList, hasChanges and splitChanges work on copies and can be repeated. A static helper
 * sends a sale copy for reprinting, and saveSale stamps a sale and writes it to the local change
 * log before asking for a full sync.
 */
package com.norrevik.fabipda.bussiness;

import android.app.Activity;
import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleChange;
import com.norrevik.fabipda.model.sale.SaleLine;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.session.User;
import app.device.DeviceInfo;
import app.pos.model.SaleRequest;
import app.response.RestStringResponse;

public class SaleDetailTracker {
    /**
     * The sale passed to startTracking. It is null before tracking starts and after
     * collectChanges, and a null here makes the guarded methods return early.
     */
    private SaleOrder currentSale;
    /**
     * Total when tracking started, compared exactly with the edited total in hasAnyChange. It
     * stays 0 if the no-arg constructor is used and tracking never starts.
     */
    private double savedTotal = 0;
    /**
     * Set by collectChanges and never cleared, not even by a later startTracking.
     */
    private boolean changed = false;
    /**
     * Snapshot lines keyed by "" + id. collectChanges removes the matched entries and negates the
     * leftovers in place, so afterwards it holds only the removed lines.
     */
    private Map originalDetails = new HashMap();
    /**
     * Reasons per detail id, stored by putNote. adjustRemaining copies a non-empty one onto a
     * negative change line.
     */
    private Map detailNotes = new HashMap();
    /**
     * Result of collectChanges. Only startTracking clears it, so the guard in collectChanges hands
     * back the same list on later calls.
     */
    ArrayList changedDetails = new ArrayList();
    private static final String TAG = "com.norrevik.fabipda.bussiness.w";

    public void putNote(String idSaleDetail, String note) {
        detailNotes.put(idSaleDetail, note);
    }

    public SaleDetailTracker(SaleOrder sale) {
        startTracking(sale);
    }


    /**
     * Leaves the tracker idle until startTracking or track is called.
     */
    public SaleDetailTracker() {
    }

    /**
     * Replaces any earlier snapshot and stores the result of SaleHelper.copyDetail for each line
     * rather than the sale's own line objects.
     */
    public void startTracking(SaleOrder sale) {
        currentSale = sale;
        savedTotal = sale.getTotalAmount();
        originalDetails.clear();
        // Gives the next collectChanges round an empty result list, but the changed flag is left
        // as it was.
        changedDetails.clear();
        for (DmSaleDetail detail : currentSale.getSaleDetailsList()) {
            final DmSaleDetail saleDetail = SaleHelper.copyDetail(detail);
            originalDetails.put("" + detail.getIdSaleDetail(), saleDetail);
        }
    }

    public boolean containsDetail(DmSaleDetail orderDetail) {
        // Looks the id up as returned, without the string conversion used when the map was filled.
        return originalDetails.get(orderDetail.getIdSaleDetail()) != null;
    }

    public boolean hasTrackedDetails() {
        return originalDetails.size() > 0;
    }

    /**
     * Returns one code, checked by priority: quantity (2) before toppings (3) before note (1). A
     * line whose quantity and toppings both changed gets code 2, so it yields only a quantity
     * delta line.
     */
    private int compareDetails(DmSaleDetail newDetail, DmSaleDetail oldDetail) {
        if (newDetail.getQuantity() != oldDetail.getQuantity()) {
            return 2;// change quantity only
        }
        if (!newDetail.getToppingsSummary().equals(oldDetail.getToppingsSummary())) {
            return 3;// change topping
        }
        if (!newDetail.getNote().equals(oldDetail.getNote())) {
            return 1;// change note
        }
        return 0;
    }

    /**
     * Sets the done quantity on a change line. A negative line keeps the part of the old done
     * quantity that exceeds what stays ordered, and it takes the stored reason for its id. Any
     * other line starts with nothing done.
     */
    private void adjustRemaining(DmSaleDetail theChange, final DmSaleDetail oldDetail) {
        if (theChange.getQuantity() < 0) {
            // Example: old quantity 5 with 4 done and a change of -2 gives 4 - (5 - 2) = 1. With
            // only 2 done the result is -1, which is clamped to 0.
            final double remaining = oldDetail.getQuantityDone() - (Math.abs(oldDetail.getQuantity()) - Math.abs(theChange.getQuantity()));
            theChange.setQuantityDone(remaining > 0 ? remaining : 0);
            String note = (String) detailNotes.get(theChange.getIdSaleDetail());
            if (!TextUtils.isEmpty(note)) {
                theChange.setNote(note);
            }
        } else {
            theChange.setQuantityDone(0);
        }
    }

    private boolean isQuantityLower(DmSaleDetail newDetail, DmSaleDetail oldDetail) {
        return (newDetail.getQuantity() < oldDetail.getQuantity());
    }

    private boolean isUnderDelivered(DmSaleDetail detail) {
        // True when fewer units are ordered than the print-temp quantity, e.g. quantity 1 against
        // print-temp 2.
        return detail.getQuantity() < detail.getQuantityPrintTemp();
    }

    // Consumes the tracked sale: collects the changes into changedDetails and stops tracking
    public ArrayList collectChanges(SaleOrder newSale, boolean force) {
        // When nothing is tracked or the sale is flagged as edited, the last result list comes
        // back unchanged. That list is empty right after startTracking and holds the earlier
        // result after a previous collect.
        if (currentSale == null || currentSale.isEditedFlag()) {
            return changedDetails;
        }
        DebugLog.logDebug(TAG, "Sale after " + newSale.getSaleCode() + "/ " + currentSale.getSaleCode() + "/" + currentSale.isEditedFlag() + "/" + newSale.getSaleDetailsList().size());
        ArrayList<DmSaleDetail> saleDetails = newSale.getSaleDetailsList();
        // currentSale is the very object given to startTracking, so anyone holding it sees these
        // two values even though the reference is dropped below.
        currentSale.setDeviceCode(newSale.getDeviceCode());
        currentSale.setLastUpdate(newSale.getLastUpdate());
        // index follows positions in the new sale. A note or topping change uses two consecutive
        // indexes, which shifts every later line by one.
        int index = 0;
        for (DmSaleDetail orderDetail : saleDetails) {
            index++;
            // Removing the match marks the snapshot line as seen; entries left after the loop are
            // removed lines. A second line with the same id finds nothing and is emitted as new.
            final DmSaleDetail oldDetail = (DmSaleDetail) originalDetails.remove("" + orderDetail.getIdSaleDetail());
            if (oldDetail != null) {
                switch (compareDetails(orderDetail, oldDetail)) {
                    case 0: // no action
                        break;
                    case 1: // change note
                    case 3: // change topping
                        // Emits a full cancel of the old line followed by the new line with
                        // nothing done. For example, an old quantity 2 with note A becomes -2 with
                        // note A, then +2 with note B.
                        DmSaleDetail theChange = SaleHelper.copyDetail(oldDetail);
                        theChange.setQuantity(theChange.getQuantity() * -1);
                        theChange.updateItemAmounts();
                        adjustRemaining(theChange, oldDetail);
                        theChange.setSortIndex(index);
                        changedDetails.add(theChange);
                        index ++;
                        theChange = SaleHelper.copyDetail(orderDetail);
                        theChange.setQuantityDone(0);
                        theChange.setSortIndex(index);
                        changedDetails.add(theChange);
                        break;
                    case 2: // change quantity only
                        theChange = SaleHelper.copyDetail(oldDetail);
                        // Examples: old 3 and new 5 give +2 with 0 done. Old 5 with 4 done and new
                        // 2 give -3 with 4 - (5 - 3) = 2 done.
                        double newQty = orderDetail.getQuantity() - oldDetail.getQuantity();
                        theChange.setQuantity(newQty);
                        theChange.updateItemAmounts();
                        theChange.computeTotal();
                        adjustRemaining(theChange, oldDetail);// adjust remaining qty
                        theChange.setSortIndex(index);
                        changedDetails.add(theChange);
                        break;
                }
            } else {
                // A line unknown to the snapshot is copied whole. For a positive quantity,
                // adjustRemaining sets its done quantity to 0.
                final DmSaleDetail theChange = SaleHelper.copyDetail(orderDetail);
                adjustRemaining(theChange, orderDetail);
                theChange.setSortIndex(index);
                changedDetails.add(theChange);
            }
        }
        // Removed lines get indexes -2, -3 and so on and are inserted at the front, so they come
        // before all other changes. Their order among themselves follows HashMap iteration, and
        // the snapshot entries themselves are modified.
        int tempIndex = -1; // check removed item
        for (DmSaleDetail deletedDetail : (Collection<DmSaleDetail>) originalDetails.values()) {
            tempIndex--;
            if (deletedDetail.getQuantity() > 0) {
                deletedDetail.setQuantity(deletedDetail.getQuantity() * -1);
                deletedDetail.updateItemAmounts();
            }
            // The line is passed as both change and old value, so the absolute quantities match
            // and it keeps its own done quantity.
            adjustRemaining(deletedDetail, deletedDetail);// adjust remaining qty
            deletedDetail.setSortIndex(tempIndex);
            changedDetails.add(0, deletedDetail);
        }
        DebugLog.logDebug(TAG, "Detail change " + changedDetails.size());
        changedDetails.size();
        // Ends this round: later calls hit the guard until startTracking runs again.
        currentSale = null;
        changed = true;
        return changedDetails;
    }

    /**
     * Applies the same rules as collectChanges, but to a copy of the snapshot and into a fresh
     * list. It changes neither originalDetails nor currentSale, so it can be called any number of
     * times. It returns an empty list when nothing is tracked or the sale is flagged as edited.
     */
    public ArrayList buildChangeList(SaleOrder newSale) {
        if (currentSale == null || currentSale.isEditedFlag()) {
            return new ArrayList();
        }
        // 1. check if there are new items
        // 2. check if any item get removed
        // 3. compare changed details
        Map tempDetails = new HashMap();
        tempDetails.putAll(originalDetails);
        ArrayList<DmSaleDetail> saleDetails = newSale.getSaleDetailsList();
        ArrayList changes = new ArrayList();
        int index = 0;
        for (DmSaleDetail orderDetail : saleDetails) {
            index++;
            final DmSaleDetail oldDetail = (DmSaleDetail) tempDetails.remove("" + orderDetail.getIdSaleDetail());
            if (oldDetail != null) {
                switch (compareDetails(orderDetail, oldDetail)) {
                    case 0: // no action
                        break;
                    case 1: // change note
                    case 3: // change topping
                        DmSaleDetail theChange = SaleHelper.copyDetail(oldDetail);
                        theChange.setQuantity(theChange.getQuantity() * -1);
                        theChange.updateItemAmounts();
                        adjustRemaining(theChange, oldDetail);
                        theChange.setSortIndex(index);
                        changes.add(theChange);
                        index ++;
                        theChange = SaleHelper.copyDetail(orderDetail);
                        theChange.setQuantityDone(0);
                        theChange.setSortIndex(index);
                        changes.add(theChange);
                        break;
                    case 2: // change quantity only
                        theChange = SaleHelper.copyDetail(oldDetail);
                        double newQty = orderDetail.getQuantity() - oldDetail.getQuantity();
                        theChange.setQuantity(newQty);
                        theChange.updateItemAmounts();
                        theChange.computeTotal();
                        adjustRemaining(theChange, oldDetail);// adjust remaining qty
                        theChange.setSortIndex(index);
                        changes.add(theChange);
                        break;
                }
            } else {
                final DmSaleDetail theChange = SaleHelper.copyDetail(orderDetail);
                adjustRemaining(theChange, orderDetail);
                theChange.setSortIndex(index);
                changes.add(theChange);
            }
        }
        int tempIndex = -1; // check removed item
        // tempDetails is a shallow copy, so each removed detail is copied before the negation and
        // sort index set below.
        for (DmSaleDetail trackedDetail : (Collection<DmSaleDetail>) tempDetails.values()) {
            final DmSaleDetail deletedDetail = SaleHelper.copyDetail(trackedDetail);
            tempIndex--;
            if (deletedDetail.getQuantity() > 0) {
                deletedDetail.setQuantity(deletedDetail.getQuantity() * -1);
                deletedDetail.updateItemAmounts();
            }
            adjustRemaining(deletedDetail, deletedDetail);// adjust remaining qty
            deletedDetail.setSortIndex(tempIndex);
            changes.add(0, deletedDetail);
        }
        return changes;
    }

    /**
     * Returns the sale's own line objects whose id has no snapshot entry. It has no guard, so
     * after collectChanges, when only removed lines remain in the snapshot, nearly every line
     * counts as new.
     */
    public ArrayList getNewDetails(SaleOrder newSale) {
        Map tempDetails = new HashMap();
        tempDetails.putAll(originalDetails);
        ArrayList<DmSaleDetail> saleDetails = newSale.getSaleDetailsList();
        ArrayList changes = new ArrayList();
        for (DmSaleDetail orderDetail : saleDetails) {
            final DmSaleDetail oldDetail = (DmSaleDetail) tempDetails.remove("" + orderDetail.getIdSaleDetail());
            if (oldDetail == null) {
                changes.add(orderDetail);
            }
        }
        return changes;
    }

    /**
     * Stops at the first difference. A new line, any compare code other than 0, or a tracked line
     * missing from the sale returns true. The lookup uses the id as returned, without string
     * conversion.
     */
    public boolean hasChanges(SaleOrder newSale) {
        if (currentSale == null || currentSale.isEditedFlag()) {
            return false;
        }
        // 1. check if there are new items
        // 2. check if any item get removed
        // 3. compare changed details
        Map tempDetails = new HashMap();
        tempDetails.putAll(originalDetails);
        ArrayList<DmSaleDetail> saleDetails = newSale.getSaleDetailsList();
        for (DmSaleDetail detail : saleDetails) {
            final DmSaleDetail oldDetail = (DmSaleDetail) tempDetails.remove(detail.getIdSaleDetail());
            if (oldDetail == null) {
                return true;
            } else {
                switch (compareDetails(detail, oldDetail)) {
                    case 0: // no action
                        break;
                    case 1: // change note
                    case 2: // change quantity
                    case 3: // change topping
                        return true;
                }
            }
        }
        if (tempDetails.values().size() > 0)// got any removed item
        {
            return true;
        }
        return false;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Only a tracked line whose quantity dropped gives true, e.g. 3 to 2. An untracked line always
     * gives false.
     */
    public boolean isQuantityReduced(DmSaleDetail detail) {
        final SaleLine oldDetail = (DmSaleDetail) originalDetails.get(detail.getIdSaleDetail());
        if (oldDetail != null) {
            DebugLog.logWarning(TAG, "Check quantity: " + oldDetail.getQuantity() + " - " + detail.getQuantity());
            return (oldDetail.getQuantity() > detail.getQuantity());
        }
        return false;
    }

    /**
     * force decides only for tracked lines. Without force a tracked line needs a lower quantity,
     * e.g. 4 to 3, and an untracked line always gives false.
     */
    public boolean shouldReprint(DmSaleDetail detail, boolean force) {
        final DmSaleDetail oldDetail = (DmSaleDetail) originalDetails.get(detail.getIdSaleDetail());
        DebugLog.logDebug(TAG, "Before xxx==> " + oldDetail + "/ " + detail + "/" + force);
        if (force && oldDetail != null) {
            return true;
        }
        return (oldDetail != null) && isQuantityLower(detail, oldDetail);
    }

    /**
     * For a tracked remote item, any non-zero print-temp quantity counts. Otherwise, including for
     * untracked lines, the under-delivered check decides.
     */
    public boolean isRemoteItemsWithPrintTemp(DmSaleDetail detail, boolean forRemoteItem) {

        final DmSaleDetail oldDetail = (DmSaleDetail) originalDetails.get(detail.getIdSaleDetail());
        DebugLog.logDebug(TAG, "isRemoteItemsWithPrintTemp Before==> " + oldDetail + "/ " + detail + "/ " + originalDetails);
        if (forRemoteItem && oldDetail != null) {
            return (detail.getQuantityPrintTemp() != 0);
        } else {
            return isUnderDelivered(detail);
        }
    }

    public boolean hasAnyChange(SaleOrder sale) {
        // The totals are compared exactly first, so a different total counts as a change even when
        // every line matches. The line check that follows returns false when nothing is tracked.
        if (savedTotal != sale.getTotalAmount()) {
            return true;
        }
        return hasChanges(sale);
    }

    /**
     * Clears and fills the caller's two lists without a guard or sort indexes. Every matched line
     * goes to unchanged as the sale's own object, even with a note or topping change, and a
     * quantity-only change also adds a delta line to changes. New lines go into changes as they
     * are, without adjustRemaining.
     */
    public void splitChanges(SaleOrder newSale, ArrayList unchanged, ArrayList changes) {
        Map tempDetails = new HashMap();
        tempDetails.putAll(originalDetails);
        ArrayList<DmSaleDetail> saleDetails = newSale.getSaleDetailsList();
        unchanged.clear();
        changes.clear();
        for (DmSaleDetail orderDetail : saleDetails) {
            DebugLog.logDebug(TAG, "id sale " + orderDetail.getIdSaleDetail());
            final DmSaleDetail oldDetail = (DmSaleDetail) tempDetails.remove("" + orderDetail.getIdSaleDetail());
            if (oldDetail != null) {
                if (compareDetails(orderDetail, oldDetail) == 2) { // change quantity only
                    DmSaleDetail theChange = SaleHelper.copyDetail(oldDetail);
                    double newQty = orderDetail.getQuantity() - oldDetail.getQuantity();
                    theChange.setQuantity(newQty);
                    theChange.updateItemAmounts();
                    theChange.computeTotal();
                    adjustRemaining(theChange, oldDetail);// adjust remaining qty
                    changes.add(theChange);
                }
                unchanged.add(orderDetail);
            } else {
                changes.add(orderDetail);
            }
        }
        for (DmSaleDetail deletedDetail : (Collection<DmSaleDetail>) tempDetails.values()) {
            DmSaleDetail saleDetail = SaleHelper.copyDetail(deletedDetail);
            // Removed lines are copied before negation, so the snapshot stays intact. A quantity
            // of 3 becomes -3, while a quantity already at or below 0 is kept.
            if (saleDetail.getQuantity() > 0) {
                saleDetail.setQuantity(deletedDetail.getQuantity() * -1);
                saleDetail.updateItemAmounts();
            }
            changes.add(0, saleDetail);
        }
    }

    /**
     * Sends a copy of the order together with the printer list loaded from PrinterDao. When
     * Utilities.isConfigured is true, the request goes out as JSON through SynService and the
     * method returns. Otherwise a local REST call is made, whose callbacks show toasts.
     */
    public static void reprintSale(Activity activity, SaleOrder order) {
        SaleOrder newSale = SaleOrder.copyOf(order);
        App.getInstance().getDevice().getExtraData();
        SaleRequest saleRequest = new SaleRequest();
        saleRequest.setSale(newSale);
        saleRequest.setPrinterList(PrinterDao.getInstance(App.getInstance()).loadPrinters());
        if (Utilities.isConfigured()) {
            String requestData = App.getInstance().getGson().toJson(saleRequest);
            SynService.sendTypedMessage(requestData, "re print order");
            return;
        }

        new ApiRequest()
                .execute(RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class).reprintOrder(saleRequest),
                        response -> showPrintResult((RestStringResponse) response),
                        error -> showError(activity, error)
                );
    }

    private static void showPrintResult(RestStringResponse restDialogResponse) {
        // Any non-null data field counts as a successful print.
        if (restDialogResponse.getData() != null) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.call_api_printest);
        } else {
            ToastUtils.showTextToast(App.getInstance(), restDialogResponse.getData() + " M_M");
        }
    }

    private static void showError(Activity activity, ApiException error) {
        // Shows the connection error on the given activity, then a toast with the exception's
        // message.
        Utilities.showConnectionError(activity);
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
    }

    /**
     * Changes the passed sale: it sets the current user, device code, current time as start date,
     * and the brand, store, city and company uids from the device info. It then wraps the sale in
     * a SaleChange under its tranId, logs it with 0 and requests a full sync.
     */
    public void
    saveSale(SaleOrder sale) {
        DataLogDatabase dataLogDatabase = DataLogDatabase.getInstance(App.getInstance());
        final User user = App.getInstance().getConfigManager().getCurrentUser();
        sale.setEmployeeName(user.getDisplayName());
        sale.setEmployeeId(user.getId());
        sale.setDeviceCode(Utilities.getDeviceCode());
        sale.setStartDate(Calendar.getInstance().getTimeInMillis());
        final DeviceInfo deviceInfo = App.getInstance().getDevice();
        sale.setBrandUid(deviceInfo.getBrandUid());
        sale.setStoreUid(deviceInfo.getStoreUid());
        sale.setCityUid(deviceInfo.getCityUid());
        sale.setCompanyUid(deviceInfo.getCompanyUid());
        final SaleChange saleChange = new SaleChange();
        saleChange.setTranId(sale.getTranId());
        saleChange.setChangeData(sale);
        // any negative quantity marks the change for restoring the remaining quantities
        for (DmSaleDetail detail : sale.getSaleDetailsList()) {
            if (detail.getQuantity() < 0) {
                saleChange.setStateAction(1);
                break;
            }
        }
        dataLogDatabase.insertSaleLog(saleChange, 0);
        Utilities.requestFullSync(App.getInstance());
    }

    // Other names used by the screens.

    public void track(SaleOrder sale) {
        // Same as startTracking; the changed flag is not reset.
        startTracking(sale);
    }

    /**
     * Collects the changes once; see collectChanges.
     */
    public ArrayList commit(SaleOrder newSale, boolean force) {
        return collectChanges(newSale, force);
    }

    /**
     * Also uses up the snapshot, exactly like commit. buildChangeList is the variant that can be
     * repeated.
     */
    public ArrayList computeChanges(SaleOrder newSale, boolean force) {
        return collectChanges(newSale, force);
    }

    /**
     * Once any collect has got past its guard, this stays true for the life of the tracker.
     */
    public boolean isCommitted() {
        return isChanged();
    }

    /**
     * A sale with changes not yet sent may not be printed.
     */
    public boolean isLocked(SaleOrder sale) {
        return hasAnyChange(sale);
    }

    /**
     * Checks only that the snapshot is not empty. After collectChanges it holds just the removed
     * lines, so this turns false unless a line was removed.
     */
    public boolean hasOrderedItems() {
        return hasTrackedDetails();
    }

    public boolean hasSubmittedItems() {
        // Same test as hasOrderedItems.
        return hasTrackedDetails();
    }

    public boolean needsTempPrint(DmSaleDetail detail, boolean forRemoteItem) {
        return isRemoteItemsWithPrintTemp(detail, forRemoteItem);
    }

    /**
     * Lowering the quantity of a line already ordered needs a reason.
     */
    public boolean needsReason(DmSaleDetail detail) {
        return isQuantityReduced(detail);
    }

    /**
     * Overwrites any reason stored earlier for the same id. Only negative change lines built later
     * read it.
     */
    public void saveReason(String idSaleDetail, String reason) {
        putNote(idSaleDetail, reason);
    }

    /**
     * The reason goes onto the cancel line built for the detail.
     */
    public void cancelDetail(String idSaleDetail, String reason) {
        putNote(idSaleDetail, reason);
    }

    /**
     * Unlike isChanged(), which reports whether collectChanges has run, this compares the sale
     * with the snapshot now.
     */
    public boolean isChanged(SaleOrder sale) {
        return hasAnyChange(sale);
    }
}
