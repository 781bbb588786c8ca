/*
 * Edits one SaleOrder: it adds, moves and removes detail lines, each of which can carry toppings
 * and sub-toppings. Discount and service-charge math is delegated to SaleProgramProcessor, and the
 * deletion of a stored sale to SaleDao. The constructor adopts the given sale, or the pending
 * take-away sale, or a new one, and then loads promotions. addedDetails records lines added in
 * this session, apart from the sale's own list; findDetail, getPendingItems and the quantity logic
 * depend on the difference between the two. Add methods refuse with a toast while a voucher code
 * is on the sale, and most edits end in refreshView, which recalculates the service charge.
 */
package com.norrevik.fabipda.bussiness;

import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.SaleDao;
import com.norrevik.fabipda.model.AmountLabel;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.promotion.Coupon;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.SaleHelper2;
import com.norrevik.fabipda.util.ToastUtils;
import app.device.DeviceInfo;
import app.session.User;
import broadcast.BroadcastActions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class SaleBussiness {

    protected String tag = getClass().getName();
    private SaleOrder sale;
    private SaleDao database;
    private SaleProgramProcessor saleView;
    /**
     * Holds lines added during this session, or those supplied by setDetails. Lines that came with
     * a loaded sale are in getDetails but not here, which is how getPendingItems tells them apart.
     */
    private ArrayList addedDetails = new ArrayList();

    /**
     * Stamps every topping and sub-topping, two levels deep, with the sale's tran id and reapplies
     * the component discount. The detail itself is not touched here, so callers apply
     * applySaleDiscount to it first.
     */
    private void refreshDetailTree(DmSaleDetail detail) {
        ArrayList toppings = detail.ensureToppings();

        for (int i = 0; i < toppings.size(); i++) {
            SaleItem topping = (SaleItem) toppings.get(i);

            topping.setTranId(sale.getTranId());
            saleView.applyComponentSaleDiscount(topping, sale.getStoreInfo());
            ArrayList subToppings = topping.getSubToppings();
            for (int j = 0; j < subToppings.size(); j++) {
                SaleItem subTopping = (SaleItem) subToppings.get(j);

                subTopping.setTranId(sale.getTranId());
                saleView.applyComponentSaleDiscount(subTopping, sale.getStoreInfo());


            }

        }
    }

    /**
     * A line already present, matched by equals, is moved to the end rather than duplicated, and
     * addedDetails gains it at most once.
     */
    private void addToSale(DmSaleDetail newDetail) {
        int position = getDetails().indexOf(newDetail);
        if (position != -1) {
            getDetails().remove(newDetail);
        }
        getDetails().add(newDetail);

        if (addedDetails.indexOf(newDetail) == -1) {
            addedDetails.add(newDetail);
        }
    }

    /**
     * Package lines are skipped. A line, topping or sub-topping takes the coupon's id when it has
     * none or when the sale has no voucher code. So without a voucher every level is overwritten,
     * and with one only empty ids are filled.
     */
    private void applyPromotionPrices(Coupon temDetail) {
        ArrayList details = getDetails();

        for (int i = 0; i < details.size(); i++) {
            DmSaleDetail detail = (DmSaleDetail) details.get(i);
            if (detail.hasPackageId()) {
                continue;
            }

            if (TextUtils.isEmpty(detail.getPromotionId())  || !sale.hasVoucherCode()) {
                detail.setPromotionId(temDetail.getPromotionIde());
            }

            ArrayList toppings = detail.ensureToppings();

            for (int j = 0; j < toppings.size(); j++) {
                SaleItem topping = (SaleItem) toppings.get(j);
                if (TextUtils.isEmpty(topping.getPromotionId()) || !sale.hasVoucherCode()) {
                    topping.setPromotionId(temDetail.getPromotionIde());

                }

                ArrayList subToppings = topping.getSubToppings();
                for (int k = 0; k < subToppings.size(); k++) {
                    SaleItem subTopping = (SaleItem) subToppings.get(k);

                    if (TextUtils.isEmpty(subTopping.getPromotionId()) || !sale.hasVoucherCode()) {
                        subTopping.setPromotionId(temDetail.getPromotionIde());
                    }

                }

            }

        }

    }

    /**
     * When the device merges identical items, the first line with this item id is taken from all
     * lines, including ones loaded with the sale. Otherwise only lines added in this session
     * match, so a repeat tap never increments a loaded line. The result is null when nothing
     * matches.
     */
    private DmSaleDetail findDetail(String itemId) {
        DmSaleDetail matchDetail = null;
        if (App.getInstance().getDevice().getExtraData().isMergeSameItem()) {
            for (Iterator it = getDetails().iterator(); it.hasNext(); ) {
                DmSaleDetail detail = (DmSaleDetail) it.next();
                if (itemId.equals(detail.getItemId())) {
                    matchDetail = detail;
                    break;
                }
            }

        } else {
            if (addedDetails.size() > 0) {
                for (Iterator it = addedDetails.iterator(); it.hasNext(); ) {
                    DmSaleDetail detail = (DmSaleDetail) it.next();
                    if (itemId.equals(detail.getItemId())) {
                        matchDetail = detail;
                        break;
                    }
                }
            }
        }
        return matchDetail;
    }

    /**
     * Starts at quantity 1, or 0.01 when isLastTimeServiceLong is true; no discount is applied
     * here.
     */
    public static DmSaleDetail createDetail(MenuItem2 item, String storeId, String orderTranId) {
        DmSaleDetail newDetail = SaleHelper.createDetailForItem(item, storeId);
        newDetail.setTranId(orderTranId);

        newDetail.setQuantity(1.0);
        if (newDetail.isLastTimeServiceLong()) {
            newDetail.setQuantity(0.01);
        }

        return newDetail;
    }

    public static SaleBussiness forSale(SaleOrder sale) {
        return new SaleBussiness(sale);
    }

    /**
     * After the line is added or moved, its quantity goes up by one, so a new zero line becomes 1
     * and an existing 2 becomes 3. Lines with isLastTimeServiceLong are set to 0.01 instead.
     */
    private void addDetailWithPrice(DmSaleDetail newDetail) {
        addToSale(newDetail);
        double quantity = newDetail.getQuantity();
        newDetail.setQuantity(newDetail.isLastTimeServiceLong() ? 0.01 : quantity + 1);
    }

    /**
     * The current customer id and a comma are appended to the old-customer list only when that
     * list is already non-empty, e.g. "C1," with current "C2" becomes "C1,C2,". The customer
     * fields are then cleared and prices recalculated.
     */
    public void clearCustomer() {
        SaleInfo saleInfo = sale.getExtraData();
        if (!TextUtils.isEmpty(saleInfo.getOldCustomerId())){
            saleInfo.setOldCustomerId(saleInfo.getOldCustomerId()+ saleInfo.getCustomerId()+",");
        }
        saleInfo.setCustomerBirthday("");
        saleInfo.setCustomerName("");
        saleInfo.setCustomerPhone("");
        saleInfo.setCustomerId("");
        saleInfo.setMembershipTypeId("");
        saleInfo.setMembershipTypeName("");
        saleInfo.setPoint(0.0);
        recalculatePrices();
    }

    /**
     * Only lines whose promotion id passes isValidItemCode get their discount cleared and
     * reapplied, at all three levels. Other lines keep their current discount, and the service
     * charge is recomputed at the end.
     */
    public void recalculatePrices() {
        ArrayList details = getDetails();
        for (int i = 0; i < details.size(); i++) {
            DmSaleDetail detail = (DmSaleDetail) details.get(i);

            if (SaleHelper2.isValidItemCode(detail.getPromotionId())) {
                detail.clearDiscount();
                saleView.applySaleDiscount(detail, sale.getStoreInfo());
            }

            ArrayList toppings = detail.ensureToppings();
            for (int j = 0; j < toppings.size(); j++) {
                SaleItem topping = (SaleItem) toppings.get(j);
                if (SaleHelper2.isValidItemCode(topping.getPromotionId())) {
                    topping.clearDiscount();
                    saleView.applyComponentSaleDiscount(topping, sale.getStoreInfo());
                }
                ArrayList subToppings = topping.getSubToppings();
                for (int k = 0; k < subToppings.size(); k++) {
                    SaleItem subTopping = (SaleItem) subToppings.get(k);

                    if (SaleHelper2.isValidItemCode(subTopping.getPromotionId())) {
                        subTopping.clearDiscount();
                        saleView.applyComponentSaleDiscount(subTopping, sale.getStoreInfo());
                    }
                }
            }
        }

        saleView.calculateServiceCharge(sale);
    }

    /**
     * Replaces only the session tracking list; the sale's own lines are left as they are.
     */
    public void setDetails(ArrayList temList) {
        addedDetails.clear();
        addedDetails.addAll(temList);
    }

    /**
     * The last-order time is touched on every call. The start date and time are stamped only while
     * the sale has no lines, so a first item added at 14:05 records hour 14 and minute 5.
     */
    public void prepareSale() {
        sale.touchLastOrder();
        if (getDetails().size() > 0) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        sale.setStartDate(cal.getTimeInMillis());
        sale.setStartHour(cal.get(Calendar.HOUR_OF_DAY));
        sale.setStartMinute(cal.get(Calendar.MINUTE));
    }

    public void addItem(MenuItem2 item){
        if (isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }
        prepareSale();
        DmSaleDetail existingDetail = findDetail(item.getItemId());
        if (existingDetail == null) {
            // The zero-quantity line reaches 1 in addDetailWithPrice. The sale discount is applied
            // only to new lines; an existing line changes quantity without a new discount pass.
            DmSaleDetail newDetail = createZeroDetail(item);
            addDetailWithPrice(newDetail);
            saleView.applySaleDiscount(newDetail, sale.getStoreInfo());
        } else {
            addDetailWithPrice(existingDetail);
        }

        refreshView();

        // The amount sent is getDiscount, which returns the sale's total amount.
        BroadcastSender.broadcastWithAmount(BroadcastActions.ACTION_UPDATE_SALE,
                "VIDEO_HALFSCREEN",
                sale,
                getDiscount());
    }

    /**
     * Unlike addDetail, the line is appended to both lists without any duplicate check, and its
     * toppings are refreshed.
     */
    public void addDiscount(DmSaleDetail detail) {
        if (isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }
        prepareSale();
        detail.setTranId(sale.getTranId());
        saleView.applySaleDiscount(detail, sale.getStoreInfo());
        refreshDetailTree(detail);
        getDetails().add(detail);
        addedDetails.add(detail);
        DebugLog.logWarning(tag,"addDiscount: "+detail.getDiscount()+" - "+detail.getDiscountAmount()+" - "+detail.getDiscountValuesAmount());
        refreshView();
        BroadcastSender.broadcastWithAmount(BroadcastActions.ACTION_UPDATE_SALE,
                "VIDEO_HALFSCREEN",
                sale,
                getDiscount());

    }

    /**
     * Goes through addToSale, so a line that is already present moves to the end; its toppings are
     * not refreshed.
     */
    public void addDetail(DmSaleDetail detail) {
        if (isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }
        prepareSale();
        detail.setTranId(sale.getTranId());
        saleView.applySaleDiscount(detail, sale.getStoreInfo());
        addToSale(detail);
        refreshView();
    }

    /**
     * Has no voucher check and no refreshView, so the caller refreshes the totals.
     */
    public void updateDetail(DmSaleDetail detail) {
        saleView.applySaleDiscount(detail, sale.getStoreInfo());
        refreshDetailTree(detail);
    }

    public void refreshView() {
        saleView.calculateServiceCharge(sale);
    }

    /**
     * With isCommit true, the lines, payments, discounts, voucher and note are cleared, while the
     * tran id, table and customer data stay. Promotions are then reloaded. With false, the stored
     * sale is deleted and the order is turned into a fresh take-away sale that keeps only three
     * partner fields of its extra data.
     */
    public void reset(boolean isCommit) {
        if (isCommit) {
            sale.resetVoucher();
            sale.resetDiscounts();
            sale.setSaleNote("");
            getDetails().clear();
            addedDetails.clear();
            sale.getPaymentMethods().clear();
            sale.recalcTotals();
            if (sale.isExtraDataPrinted()) {
                saleView.loadPromotionsForStore(sale.getSourceDeli());
            } else {
                saleView.loadPromotions();
            }
        } else {
            // Must run before refreshTranId, because the stored sale is found by its current tran
            // id.
            database.deleteSale(sale.getTranId());
            getDetails().clear();
            addedDetails.clear();
            sale.getPaymentMethods().clear();
            sale.refreshTranId();
            sale.clearTranNo();
            sale.resetVoucher();
            sale.resetDiscounts();
            sale.setSaleNote("");
            sale.setSaleType("TA");
            sale.setShipFeeAmount(0.0);

            sale.resetServiceCharge();
            sale.clearTotals();
            sale.setTableId(null);
            sale.setAreaId(null);
            SaleInfo saleInfo = sale.getExtraData();
            SaleInfo newSaleInfo = new SaleInfo();
            newSaleInfo.setTranNoPartner(saleInfo.getTranNoPartner());
            newSaleInfo.setPartnerConfig(saleInfo.getPartnerConfig());
            newSaleInfo.setVoucherRunPartner(saleInfo.getVoucherRunPartner());
            sale.setExtraData(newSaleInfo);
            sale.recalcTotals();
        }
    }

    /**
     * Returns the sale's cost base sum; getOriginalTotal returns the same value.
     */
    public double getTotal() {
        return sale.sumCostBase();
    }

    /**
     * Returns the sale's total amount, the same value as getTotalAmount.
     */
    public double getDiscount() {
        return sale.getTotalAmount();
    }

    /**
     * Returns the sale's sum of positive item amounts.
     */
    public double getTax() {
        return sale.sumPositiveItemAmounts();
    }

    /**
     * Adds the quantities of lines above zero only, so lines of 2, 0.01 and -1 sum to 2.01.
     */
    public double sumPositive(ArrayList details){
        Iterator it = details.iterator();
        double sum = 0.0;

        while (it.hasNext()) {
            DmSaleDetail detail = (DmSaleDetail) it.next();
            if (detail.getQuantity() > 0) {
                sum+=detail.getQuantity();
            }
        }

        return sum;
    }

    public SaleOrder getSale() {
        return sale;
    }

    /**
     * Quantity 0 is set so that the first addDetailWithPrice brings it to 1.
     */
    public DmSaleDetail createZeroDetail(MenuItem2 item) {
        DmSaleDetail temDetail =  createDetail(item, sale.getSourceDeli(), sale.getTranId());
        temDetail.setQuantity(0.0);
        return temDetail;
    }

    /**
     * This is the sale's own live list, so changing it changes the sale.
     */
    public ArrayList getDetails() {
        return sale.getSaleDetailsList();
    }


    /**
     * The database lookup runs only when the constructor got a null sale. A new sale starts as
     * take-away with the same time as both start and end, and the current user and device.
     * Promotions are loaded in every case, for the sale's store when isExtraDataPrinted is true.
     */
    public void initSale() {
        if (sale == null) {
            sale = database.getPendingTakeAwaySale();
        }

        if (sale == null) {
            sale = SaleOrder.create();
            sale.setSaleType("TA");
            sale.setSourceDeli("10000171");
            sale.setTableName(App.getInstance().getResourceText(R.string.ban_hang_nhanh));
            User user = App.getInstance().getConfigManager().getUser();
            sale.setEmployeeName(user.getDisplayName());
            sale.setEmployeeId(user.getId());
            Calendar calendar = Calendar.getInstance();
            sale.setStartHour(calendar.get(Calendar.HOUR_OF_DAY));
            sale.setStartMinute(calendar.get(Calendar.MINUTE));
            sale.setEndHour(calendar.get(Calendar.HOUR_OF_DAY));
            sale.setEndMinute(calendar.get(Calendar.MINUTE));
            DeviceInfo posDevice = App.getInstance().getDevice();
            sale.setDeviceCode(posDevice.getDeviceCode());
        }

        if (sale.isExtraDataPrinted()) {
            saleView.loadPromotionsForStore(sale.getSourceDeli());

        }else {
            saleView.loadPromotions();
        }

    }

    /**
     * True when the sale has any detail lines; hasItems returns the same value.
     */
    public boolean isReturn(){
        return sale.hasSaleDetails();
    }

    public boolean isVoucherApplied() {
        return sale.hasVoucherCode();
    }

    /**
     * Earlier discounts are reset first, so only one promotion is in effect. A coupon (isCoupon 1)
     * fills the voucher fields: a 10 percent coupon sets voucherExtra to 10, while a fixed one
     * sets voucherAmount and zeroes voucherExtra. Any other promotion fills the discount-extra
     * fields. Its id then goes to the sale and to its lines before the totals and service charge
     * are recalculated.
     */
    public void applyPromotion(Coupon promotion) {
        sale.resetDiscounts();

        if (promotion.getIsCoupon() == 1) {
            sale.setVoucherName("CK POS: " + promotion.getPromotionName());

            if (promotion.isPercentType()) {
                sale.setVoucherExtra(promotion.getValue());
            } else {
                sale.setVoucherExtra(0.0);
                sale.setVoucherAmount(promotion.getValue());
            }

        } else {
            sale.setDiscountExtraName(promotion.getPromotionName());
            if (promotion.isPercentType()) {
                sale.setDiscountExtra(promotion.getValue());
            } else {
                sale.setDiscountExtraAmount(promotion.getValue());
                sale.setDiscountExtraAmountCampaign(promotion.getValue());
            }
        }
        sale.getExtraData().setPromotionId(promotion.getPromotionIde());
        applyPromotionPrices(promotion);
        sale.recalcTotals();
        refreshView();
    }

    public void refresh() {
        refreshView();
    }

    /**
     * Only sets the ship fee amount and name; totals are not recalculated here.
     */
    public void applyPayment(AmountLabel paymentInfo) {
        sale.setShipFeeAmount(paymentInfo.getAmount());
        sale.setShipFeeName(paymentInfo.getLabel());
    }

    /**
     * prepareSale runs before the removal, so the start time is restamped only when the list was
     * already empty. No refreshView follows.
     */
    public void removeDetail(DmSaleDetail detail) {
        prepareSale();
        getDetails().remove(detail);
        addedDetails.remove(detail);
    }

    /**
     * The database and saleView must be set before initSale, which uses both.
     */
    public SaleBussiness(SaleOrder sale) {
        this.sale = sale;
        database = SaleDao.getInstance(App.getInstance());
        saleView = new SaleProgramProcessor();
        initSale();
    }

    @Override
    public String toString() {
        return " " + sale.getTranId() + "/ " + sale.getTableName() + "/ " + getDetails();
    }


    // Other names used by the screens.

    public void clearItems(boolean isCommit) {
        // These methods forward to the methods above.
        reset(isCommit);
    }

    public boolean hasItems() {
        return isReturn();
    }

    public double sumQuantity(ArrayList details) {
        return sumPositive(details);
    }

    public double getItemCount() {
        return sumPositive(getDetails());
    }

    public double getTotalAmount() {
        return sale.getTotalAmount();
    }

    /**
     * Value of the lines before the sale-level discount.
     */
    public double getOriginalTotal() {
        return getTotal();
    }

    /**
     * Lines already on the order before this session added any; deleting them takes a request to
     * the kitchen.
     */
    public ArrayList getPendingItems() {
        // Returns lines with a positive quantity that were not added in this session, matched by
        // equals.
        ArrayList items = new ArrayList();
        for (DmSaleDetail detail : sale.getSaleDetailsList()) {
            if (!addedDetails.contains(detail) && detail.getQuantity() > 0) {
                items.add(detail);
            }
        }
        return items;
    }

    public ArrayList getDeleteRequestItems() {
        return getPendingItems();
    }

    public boolean hasVoucher() {
        return sale.isUsingVoucher();
    }

    public boolean isUsingVoucher() {
        return isVoucherApplied();
    }

    public void applyCoupon(Coupon coupon) {
        applyPromotion(coupon);
    }

    public void refreshDiscounts() {
        recalculatePrices();
    }

    public void setShipFee(AmountLabel shipFee) {
        applyPayment(shipFee);
    }

    /**
     * A returned quantity is added as a line of its own.
     */
    public void addReturnDetail(DmSaleDetail detail) {
        addDetail(detail);
    }

    public void addCustomDetail(DmSaleDetail detail) {
        addDiscount(detail);
    }

    public void markQuantityChanged() {
        // Only updates the last-order time; no prices are recalculated.
        sale.touchLastOrder();
    }

    public void notifyChanged() {
        refreshView();
    }

    /**
     * Recomputes the sale's charges, e.g. after its lines were cleared.
     */
    public void reset() {
        // Unlike reset(boolean), this clears nothing and only recomputes the service charge.
        refresh();
    }

    /**
     * A new line for the item on this sale, with quantity 0.
     */
    public DmSaleDetail createDetail(MenuItem2 item) {
        // Uses the sale's source and tran id.
        return createZeroDetail(item);
    }
}
