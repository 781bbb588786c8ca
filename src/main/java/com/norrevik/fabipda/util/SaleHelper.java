/*
 * Converts orders between two shapes and builds or copies their lines. An OrderDocument holds a
 * flat list of app.order.model.SaleItem lines, while a SaleDocument holds DmSaleDetail rows, each
 * with a topping list of SaleItem entries that can carry their own sub-toppings. convertToDocument
 * first lets groupLines pull package component lines into combo details. It then attaches each
 * remaining line either as a new detail or as a topping of the detail added just before it, so
 * input order decides the nesting. convertToOrder walks the tree back into a flat list, parent
 * before children. Unit names and item lookups come from the GlobalDataManager held by App, and
 * menu data from ItemDatabase.
 */
package com.norrevik.fabipda.util;

import android.content.Context;
import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.GlobalDataManager;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.model.OrderItem;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.PaymentDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;

import packages.PackageRecord;
import app.order.model.OrderDocument;
import app.order.model.SaleDocument;

import java.util.ArrayList;

public class SaleHelper {

    /**
     * Handles a line with no parent id. It becomes a topping of the last detail only when
     * ItemDatabase knows the item, the item is eat-with and a detail already exists; its
     * rawQuantity is then its quantity over that detail's quantity, e.g. 4 / 2 = 2. Any other line
     * becomes a new top-level detail. The cast expects details to hold only DmSaleDetail.
     */
    private static void appendLine(app.order.model.SaleItem line,
                                   ArrayList details, ItemDatabase itemDatabase) {
        MenuItem2 menuItem = itemDatabase.getItemByCode(line.getItemId());
        ArrayList target = details;
        SaleLine entry;
        if (menuItem != null && menuItem.isEatWith() && details.size() > 0) {
            DmSaleDetail last = (DmSaleDetail) details.get(details.size() - 1);
            entry = createEntry(line, last.getQuantity());
            entry.setItemInfo(menuItem);
            target = last.ensureToppings();
        } else {
            // fromLineData may already have set item info from GlobalDataManager.findItem; the
            // ItemDatabase match, when found, is applied after it.
            entry = fromLineData(line);
            if (menuItem != null) {
                entry.setItemInfo(menuItem);
            }
        }
        target.add(entry);
    }

    /**
     * Returns a zero-quantity entry unless existing holds an entry with the same item id. In that
     * case, quantity becomes the sum of rawQuantity over all such entries, and the note and any
     * non-empty sub-topping list are taken from the first match. Example: matches with rawQuantity
     * 1 and 2 give quantity 3. Every element of existing must be a SaleItem, or the loop's cast
     * fails.
     */
    public static SaleItem buildEntry(MenuItem2 item, String priceSource, ArrayList existing, Context context) {
        SaleItem entry = createEntryForItem(item, priceSource, context);
        if (existing.size() > 0) {
            for (SaleItem s : (ArrayList<SaleItem>) existing) {
                if (s.getItemId().equals(item.getItemId())) {
                    entry.setQuantity(sumQuantity(entry, existing));
                    entry.setNote(s.getNote());
                    if (s.getSubToppings().size() > 0) {
                        entry.setSubToppings(s.getSubToppings());
                    }
                    break;
                }
                // Reached for each non-matching entry seen before a match; the entry keeps the
                // zero quantity createEntryForItem gave it.
                entry.setQuantity(0);
            }
        } else {
            entry.setQuantity(0);
        }
        return entry;
    }

    /**
     * Copies a PackageRecord into a new MenuItem2 flagged as a combo, with type id COMBOS_ID and
     * the type name read from the combos string resource through App. The package has one tax
     * value, which goes into both setTaTax and setOtsTax.
     */
    public static MenuItem2 createComboItem(PackageRecord pkg) {
        MenuItem2 item = new MenuItem2();
        item.setItemId(pkg.getItemId());
        item.setItemTypeId(MenuItem2.COMBOS_ID);
        item.setItemTypeName(App.getInstance().getResourceText(R.string.combos));
        item.setCustomizations(pkg.getCustomizations());
        item.setTimeSaleHourDay(pkg.getTimeSaleHourDay());
        item.setTimeSaleDateWeek(pkg.getTimeSaleDateWeek());
        item.setActive(pkg.getActive());
        item.setImagePath(pkg.getImagePath());
        item.setThumbImagePath(pkg.getThumbImagePath());
        item.setColor(pkg.getColor());
        item.setOtsPrice(pkg.getOtsPrice());
        item.setTaPrice(pkg.getTaPrice());
        item.setItemName(pkg.getItemName());
        item.setTaTax(pkg.getTax());
        item.setOtsTax(pkg.getTax());
        item.setCompanyUid(pkg.getCompanyUid());
        item.setSort(pkg.getSort());
        item.setStoreUid(pkg.getStoreUid());
        item.setBrandUid(pkg.getBrandUid());
        item.setPromotionId(pkg.getPromotionId());
        item.setExtraData(pkg.getExtraData());
        item.setDescription(pkg.getDescription());
        item.setCombo(true);
        return item;
    }

    /**
     * Handles a line that has a parent id. Only the last detail is checked: if its item id equals
     * the parent id, the line becomes its topping with rawQuantity relative to that detail's
     * quantity. Otherwise, or when details is empty, the line becomes a new detail. Toppings go
     * into the last detail's list rather than details, so consecutive children of one parent all
     * find it.
     */
    private static void appendNamedLine(app.order.model.SaleItem line,
                                        ArrayList details, ItemDatabase itemDatabase) {
        MenuItem2 menuItem = itemDatabase.getItemByCode(line.getItemId());
        if (details.size() == 0) {
            DmSaleDetail entry = fromLineData(line);
            if (menuItem != null) {
                entry.setItemInfo(menuItem);
            }
            details.add(entry);
            return;
        }
        DmSaleDetail last = (DmSaleDetail) details.get(details.size() - 1);
        String parentCode = line.getParentId();
        ArrayList target = details;
        SaleLine entry;
        if (last.getItemId().equals(parentCode)) {
            entry = createEntry(line, last.getQuantity());
            if (menuItem != null) {
                entry.setItemInfo(menuItem);
            }
            target = last.ensureToppings();
        } else {
            entry = fromLineData(line);
            if (menuItem != null) {
                entry.setItemInfo(menuItem);
            }
        }
        target.add(entry);
    }

    /**
     * Copies the scalar fields of a SaleItem into a new DmSaleDetail; no toppings are set on the
     * result.
     */
    public static DmSaleDetail toSaleDetail(SaleItem item) {
        DmSaleDetail detail = new DmSaleDetail();
        detail.setNote(item.getNote());
        detail.setDiscountAmount(item.getDiscountAmount());
        detail.setDiscountValuesAmount(item.getDiscountValuesAmount());
        detail.setDiscount(item.getDiscount());
        detail.setDiscountName(item.getDiscountName());
        detail.setBaseTotal(item.getBaseTotal());
        detail.setItemId(item.getItemId());
        detail.setNotUpdateQuantop(item.getNotUpdateQuantop());
        detail.setItemName(item.getItemName());
        detail.setItemClassId(item.getItemClassId());
        detail.setItemClassName(item.getItemClassName());
        detail.setItemTypeId(item.getItemTypeId());
        detail.setItemTypeName(item.getItemTypeName());
        detail.setPrice(item.getPrice());
        detail.setPriceOrg(item.getPriceOrg());
        detail.setIsEatWith(item.getIsEatWith());
        detail.setNote(item.getNote());
        detail.setQuantity(item.getQuantity());
        detail.setUnitId(item.getUnitId());
        detail.setIdSaleDetail(item.getIdSaleDetail());
        detail.setPackageId(item.getPackageId());
        detail.setTranId(item.getTranId());
        detail.setHour(item.getHour());
        detail.setMinute(item.getMinute());
        detail.setQuantityDone(item.getQuantityDone());
        detail.setVoucherAmount(item.getVoucherAmount());
        detail.setServiceChargeAmount(item.getServiceChargeAmount());
        detail.setDiscountExtraAmount(item.getDiscountExtraAmount());
        detail.setCommissionAmount(item.getCommissionAmount());
        detail.setPartnerMarketingAmount(item.getPartnerMarketingAmount());
        detail.setVatTaxAmount(item.getVatTaxAmount());
        detail.setVatTaxRate(item.getVatTaxRate());
        detail.setShipFeeAmount(item.getShipFeeAmount());
        detail.setTimeCooking(item.getTimeCooking());
        return detail;
    }


    /**
     * groupLines runs first, removing package component lines from the list it is given and adding
     * their combo details to items. Those combo details therefore come before every detail the
     * loop adds, whatever their place in the order. The loop then reads doc.getItems() again and
     * routes each line by whether it has a parent id.
     */
    public static SaleDocument convertToDocument(Context context, OrderDocument doc) {
        ItemDatabase itemDatabase = ItemDatabase.getInstance(context);
        SaleDocument sale = new SaleDocument();

        sale.setDocumentId(doc.getDocumentId());
        sale.setRevision(doc.getRevision());
        sale.setAppId(doc.getAppId());
        sale.setBrandId(doc.getBrandId());
        sale.setCreatedAt(doc.getCreatedAt());
        sale.setDocType(doc.getDocType());
        sale.setDocumentId(doc.getDocumentId());
        sale.setNote(doc.getNote());
        sale.setMembershipPhoneNumber(doc.getMembershipPhoneNumber());
        sale.setState(doc.getState());
        sale.setOrderId(doc.getOrderId());
        sale.setStoreId(doc.getStoreId());
        sale.setTableName(doc.getTableName());
        sale.setType(doc.getType());
        sale.setUpdatedAt(doc.getUpdatedAt());
        sale.setMembershipName(doc.getMembershipName());

        ArrayList items = new ArrayList();
        groupLines(items, doc.getItems(), itemDatabase);
        for (app.order.model.SaleItem line : doc.getItems()) {
            if (!TextUtils.isEmpty(line.getParentId())) {
                appendNamedLine(line, items, itemDatabase);
            } else {
                appendLine(line, items, itemDatabase);
            }
        }
        sale.setItems(items);
        return sale;
    }

    /**
     * Rebuilds the flat line list: for each detail in order, its line is followed by its toppings
     * and their sub-toppings as flattenDetail lays them out. The header fields are the same ones
     * convertToDocument copies the other way.
     */
    public static OrderDocument convertToOrder(SaleDocument doc) {
        OrderDocument sale = new OrderDocument();

        sale.setDocumentId(doc.getDocumentId());
        sale.setRevision(doc.getRevision());
        sale.setAppId(doc.getAppId());
        sale.setBrandId(doc.getBrandId());
        sale.setCreatedAt(doc.getCreatedAt());
        sale.setDocType(doc.getDocType());
        sale.setDocumentId(doc.getDocumentId());
        sale.setNote(doc.getNote());
        sale.setMembershipPhoneNumber(doc.getMembershipPhoneNumber());
        sale.setState(doc.getState());
        sale.setOrderId(doc.getOrderId());
        sale.setStoreId(doc.getStoreId());
        sale.setTableName(doc.getTableName());
        sale.setType(doc.getType());
        sale.setUpdatedAt(doc.getUpdatedAt());
        sale.setMembershipName(doc.getMembershipName());

        ArrayList items = new ArrayList();
        for (DmSaleDetail deta : doc.getItems()){
            flattenDetail(deta, items);
        }
        sale.setItems(items);
        return sale;
    }

    /**
     * Builds a detail from an OrderItem. The subtotal is stored as discountAmount, the price as
     * both price and original price, and the unit name is looked up by item id in
     * GlobalDataManager.
     */
    public static DmSaleDetail fromProductLine(OrderItem line) {
        DmSaleDetail detail = new DmSaleDetail();
        detail.setItemId(line.getItemId());
        detail.setDiscount(line.getDiscount());
        detail.setDiscountAmount(line.getSubtotal());
        detail.setQuantity(line.getQuantity());
        detail.setPrice(line.getPrice());
        detail.setPriceOrg(line.getPrice());
        detail.setItemName(line.getItemName());
        detail.setNote(line.getNote());
        detail.setPackageId(line.getPackageId());
        detail.setUnitId(App.getInstance().getNetBussiness().getItemUnitNameById(line.getItemId()));
        return detail;
    }

    /**
     * Builds a top-level detail from an order line, marked with setOrderO2o(true). The line total
     * is stored as discountAmount, the same mapping createEntry uses. Item info is set only when
     * GlobalDataManager.findItem returns an item.
     */
    public static DmSaleDetail fromLineData(app.order.model.SaleItem line) {
        DmSaleDetail detail = new DmSaleDetail();
        detail.setItemId(line.getItemId());
        detail.setDiscount(line.getDiscount());
        detail.setDiscountAmount(line.getLineTotal());
        detail.setQuantity(line.getQuantity());
        detail.setPrice(line.getPrice());
        detail.setPriceOrg(line.getPrice());
        detail.setItemName(line.getItemName());
        detail.setNote(line.getNote());
        detail.setPackageId(line.getPackageId());
        detail.setItemTypeId(line.getItemTypeId());
        detail.setOrderO2o(true);
        GlobalDataManager manager = App.getInstance().getNetBussiness();
        detail.setUnitId(manager.getItemUnitNameById(line.getItemId()));
        MenuItem2 item = manager.findItem(line.getItemId());
        if (item != null) {
            detail.setItemInfo(item);
        }
        return detail;
    }

    /**
     * Appends the detail's line, then each topping followed by that topping's sub-toppings.
     * Example: a detail with toppings T1 (sub S1) and T2 gives detail, T1, S1, T2. Toppings are
     * gathered in subToppings first so the detail's line lands ahead of them. No produced line
     * gets a parent id.
     */
    public static void flattenDetail(DmSaleDetail detail, ArrayList list){
        app.order.model.SaleItem line = new app.order.model.SaleItem();
        line.setItemTypeId(detail.getItemTypeId());
        line.setItemId(detail.getItemId());
        line.setDiscount(detail.getDiscount());
        line.setQuantity(detail.getQuantity());
        line.setPrice(detail.getPrice());
        line.setItemName(detail.getItemName());
        line.setNote(detail.getNote());
        line.setPackageId(detail.getPackageId());
        line.setEatWith(detail.getIsEatWith());

        ArrayList subToppings = new ArrayList<>();
        if (detail.ensureToppings().size() > 0){
            for (SaleItem item : detail.ensureToppings()) {
                flattenEntry(subToppings, item);
            }
        }
        list.add(line);
        list.addAll(subToppings);

    }
    public static app.order.model.SaleItem toLineData(SaleItem saleItem) {
        app.order.model.SaleItem line = new app.order.model.SaleItem();
        line.setItemTypeId(saleItem.getItemTypeId());
        line.setItemId(saleItem.getItemId());
        line.setDiscount(saleItem.getDiscount());
        line.setQuantity(saleItem.getQuantity());
        line.setPrice(saleItem.getPrice());
        line.setItemName(saleItem.getItemName());
        line.setNote(saleItem.getNote());
        line.setPackageId(saleItem.getPackageId());
        line.setEatWith(saleItem.getIsEatWith());
        return line;
    }

    /**
     * Adds the entry's line, followed by lines for its direct sub-toppings only; toLineData does
     * not descend further, so a third level is not written out.
     */
    public static void flattenEntry(ArrayList target, SaleItem sale){
        app.order.model.SaleItem saleSub = new app.order.model.SaleItem();
        saleSub.setItemTypeId(sale.getItemTypeId());
        saleSub.setItemId(sale.getItemId());
        saleSub.setDiscount(sale.getDiscount());
        saleSub.setQuantity(sale.getQuantity());
        saleSub.setPrice(sale.getPrice());
        saleSub.setItemName(sale.getItemName());
        saleSub.setNote(sale.getNote());
        saleSub.setPackageId(sale.getPackageId());
        saleSub.setEatWith(sale.getIsEatWith());

        ArrayList subToppings = new ArrayList<>();
        if (sale.getSubToppings().size() > 0){
            for (SaleItem item : sale.getSubToppings()) {
                subToppings.add(toLineData(item));
            }
        }
        target.add(saleSub);
        target.addAll(subToppings);
    }

    /**
     * Makes a topping entry from an order line. rawQuantity is the line's quantity per unit of the
     * parent, e.g. 6 / 2 = 3; a parent quantity of zero or below gives 0 instead of a division by
     * zero. The line total is stored as discountAmount.
     */
    public static SaleItem createEntry(app.order.model.SaleItem line,
                                       double parentQuantity) {
        SaleItem entry = new SaleItem();
        entry.setItemId(line.getItemId());
        entry.setDiscountAmount(line.getLineTotal());
        entry.setQuantity(line.getQuantity());
        entry.setPrice(line.getPrice());
        entry.setDiscount(line.getDiscount());
        entry.setPriceOrg(line.getPrice());
        entry.setItemName(line.getItemName());
        entry.setRawQuantity(parentQuantity > 0 ? line.getQuantity() / parentQuantity : 0);
        entry.setPackageId(line.getPackageId());
        entry.setUnitId(App.getInstance().getNetBussiness().getItemUnitNameById(line.getItemId()));
        return entry;
    }

    /**
     * Returns a zero-quantity entry priced for priceSource, rounded by
     * MoneyFormat.roundToCurrencyDigits. A discount is set only when the item has no price for
     * that source, ItemDatabase finds it by id, its state change price is STATE_CHANGE_SECOND and
     * getDiscountComboItem is positive. That value then becomes the discount, and discountAmount
     * is price times it, e.g. 50000 × 0.1 = 5000. STATE_CHANGE_FIRST instead swaps in getTaPrice,
     * unrounded.
     */
    public static SaleItem createEntryForItem(MenuItem2 menuItem, String priceSource, Context context) {
        SaleItem entry = new SaleItem();
        double price = MoneyFormat.roundToCurrencyDigits(menuItem.getPriceForSource(priceSource));
        double discount = 0;
        double discountAmount = 0;
        if (!menuItem.hasPriceSource(priceSource)) {
            if (ItemDatabase.getInstance(context).getItemById(menuItem.getItemId()) != null) {
                if (menuItem.getStateChangePrice() == MenuItem2.STATE_CHANGE_SECOND && menuItem.getDiscountComboItem() > 0) {
                    discount = menuItem.getDiscountComboItem();
                    discountAmount = price * discount;
                }
            }
        }
        if (menuItem.getStateChangePrice() == MenuItem2.STATE_CHANGE_FIRST) {
            price = menuItem.getTaPrice();
        }
        entry.setCheckActive(menuItem.getActive());
        entry.setNotUpdateQuantop(menuItem.getNoUpdateQuantityToping());
        entry.setItemId(menuItem.getItemId());
        entry.setIsEatWith(1);
        entry.setQuantity(0);
        entry.setIsEatWith(menuItem.getEatWithValue());
        entry.setPrice(price);
        entry.setPriceOrg(price);
        entry.setDiscount(discount);
        entry.setDiscountAmount(discountAmount);
        entry.setItemName(menuItem.getItemName());
        entry.setItemIdMapping(menuItem.getItemIdMapping());
        // Runs after price, original price and discount are set on the entry, and before the unit
        // name is added.
        SaleHelper2.applyItemPrice(menuItem, entry);
        entry.setUnitId(App.getInstance().getNetBussiness().getItemUnitNameById(menuItem.getItemId()));
        return entry;
    }

    /**
     * Appends a shallow copy of each direct sub-topping of src to dst's own list, so nothing below
     * the children is copied.
     */
    private static void copyChildren(SaleItem dst, SaleItem src) {
        for (SaleItem child : src.getSubToppings()) {
            SaleItem copy = copyEntry(child);
            dst.getSubToppings().add(copy);
        }
    }

    /**
     * Returns a new PaymentDetail carrying the original's fee, trace, count, amount and payment
     * method values; setting fields on the copy leaves the original object unchanged.
     */
    public static PaymentDetail copyAdjustment(PaymentDetail original) {
        PaymentDetail copy = new PaymentDetail();
        copy.setPaymentFeeType(original.getPaymentFeeType());
        copy.setPaymentFee(original.getPaymentFee());
        copy.setTraceNo(original.getTraceNo());
        copy.setOrderCount(original.getOrderCount());
        copy.setAmount(original.getAmount());
        copy.setPaymentMethodId(original.getPaymentMethodId());
        copy.setPaymentMethodName(original.getPaymentMethodName());
        copy.setPaymentFeeType(original.getPaymentFeeType());
        return copy;
    }

    /**
     * Each topping is copied through deepCopyEntry, so the copy's toppings and their direct
     * sub-toppings are new objects. The copy's baseTotal is taken from the original's
     * getTotalAmount(), not getBaseTotal().
     */
    public static DmSaleDetail copyDetail(DmSaleDetail original) {
        DmSaleDetail copy = new DmSaleDetail();

        for (SaleItem child : original.ensureToppings()) {
            SaleItem childCopy = deepCopyEntry(child);
            copy.ensureToppings().add(childCopy);
        }


        copy.setNote(original.getNote());
        copy.setDiscountAmount(original.getDiscountAmount());
        copy.setDiscount(original.getDiscount());
        copy.setDiscountValuesAmount(original.getDiscountValuesAmount());
        copy.setDiscountName(original.getDiscountName());
        copy.setPromotionId(original.getPromotionId());
        copy.setBaseTotal(original.getTotalAmount());
        copy.setItemId(original.getItemId());
        copy.setNotUpdateQuantop(original.getNotUpdateQuantop());
        copy.setItemName(original.getItemName());
        copy.setItemTypeId(original.getItemTypeId());
        copy.setItemTypeName(original.getItemTypeName());
        copy.setItemClassId(original.getItemClassId());
        copy.setItemClassName(original.getItemClassName());
        copy.setPrice(original.getPrice());
        copy.setPriceOrg(original.getPriceOrg());
        copy.setIsEatWith(original.getIsEatWith());
        copy.setNote(original.getNote());
        copy.setQuantity(original.getQuantity());
        copy.setUnitId(original.getUnitId());
        copy.setPrintedCount(original.getPrintedCount());
        copy.setIdSaleDetail(original.getIdSaleDetail());
        copy.setPackageId(original.getPackageId());
        copy.setPrintedCount(original.getPrintedCount());
        copy.setTranId(original.getTranId());
        copy.setHour(original.getHour());
        copy.setQuantityDone(original.getQuantityDone());
        copy.setQuantityPrintTemp(original.getQuantityPrintTemp());
        copy.setMinute(original.getMinute());
        copy.setRequestKdsBeforeDel(original.isRequestKdsBeforeDel());
        copy.setSortIndex(original.getSortIndex());
        copy.setVatTaxAmount(original.getVatTaxAmount());
        copy.setVatTaxRate(original.getVatTaxRate());
        return copy;
    }

    /**
     * Copies fields only; deepCopyEntry is the variant that also brings the direct sub-toppings.
     */
    public static SaleItem copyEntry(SaleItem original) {
        return shallowCopyEntry(original);
    }

    public static SaleItem deepCopyEntry(SaleItem original) {
        SaleItem copy = shallowCopyEntry(original);
        copyChildren(copy, original);
        return copy;
    }

    /**
     * Field copy only; the sub-topping list is left as a new SaleItem has it.
     */
    private static SaleItem shallowCopyEntry(SaleItem original) {
        SaleItem copy = new SaleItem();
        copy.setIdSaleDetail(original.getIdSaleDetail());
        copy.setBaseTotal(original.getBaseTotal());
        copy.setPrice(original.getPrice());
        copy.setPriceOrg(original.getPriceOrg());
        copy.setDiscount(original.getDiscount());
        copy.setDiscountValuesAmount(original.getDiscountValuesAmount());
        copy.setDiscountAmount(original.getDiscountAmount());
        copy.setDiscountName(original.getDiscountName());
        copy.setItemName(original.getItemName());
        copy.setItemClassName(original.getItemClassName());
        copy.setItemClassId(original.getItemClassId());
        copy.setItemTypeId(original.getItemTypeId());
        copy.setItemTypeName(original.getItemTypeName());
        copy.setItemId(original.getItemId());
        copy.setNotUpdateQuantop(original.getNotUpdateQuantop());
        copy.setTranId(original.getTranId());
        copy.setIsEatWith(original.getIsEatWith());
        copy.setQuantity(original.getQuantity());
        copy.setRawQuantity(original.getRawQuantity());
        copy.setUnitId(original.getUnitId());
        copy.setPackageId(original.getPackageId());
        copy.setTranId(original.getTranId());
        copy.setQuantityDone(original.getQuantityDone());
        copy.setHour(original.getHour());
        copy.setMinute(original.getMinute());
        copy.setNote(original.getNote());
        copy.setVoucherAmount(original.getVoucherAmount());
        copy.setServiceChargeAmount(original.getServiceChargeAmount());
        copy.setDiscountExtraAmount(original.getDiscountExtraAmount());
        copy.setCommissionAmount(original.getCommissionAmount());
        copy.setPartnerMarketingAmount(original.getPartnerMarketingAmount());
        copy.setVatTaxAmount(original.getVatTaxAmount());
        copy.setVatTaxRate(original.getVatTaxRate());
        copy.setShipFeeAmount(original.getShipFeeAmount());
        copy.setPromotionId(original.getPromotionId());
        copy.setVatTaxReverseAmount(original.getVatTaxReverseAmount());
        copy.setTimeCooking(original.getTimeCooking());
        return copy;
    }

    // Moves package component lines out of lines, one combo detail per run of equal package ids.
    public static void groupLines(ArrayList target,
                                  ArrayList lines, ItemDatabase itemDatabase) {

        // The current run of component lines that share one package id.
        ArrayList<app.order.model.SaleItem> group = new ArrayList<>();

        int idx = 0;
        // idx moves only past kept lines, because after a removal the next line shifts into idx.
        // Example: x, A1, y, A2, B1, with A and B as package ids, leaves x and y in lines. It
        // gives one detail for A1 and A2 and one for B1, since only component lines are compared
        // and y does not break the A run.
        while (idx < lines.size()) {
            app.order.model.SaleItem line = (app.order.model.SaleItem) lines.get(idx);
            if (line.isPackageComponent()) {
                if (group.size() > 0) {
                    // The group's most recent line; a package id different from it closes the
                    // current group and starts a new one.
                    app.order.model.SaleItem first = group.get(group.size() - 1);
                    if (!first.getPackageId().equals(line.getPackageId())) {
                        target.add(buildGroupDetail(group, itemDatabase));
                        group = new ArrayList<>();
                    }
                }
                group.add(line);
                lines.remove(line);
            } else {
                idx++;
            }
        }
        // Closes the final run, which never meets a boundary inside the loop.
        if (group.size() > 0) {
            target.add(buildGroupDetail(group, itemDatabase));
        }
    }

    /**
     * Builds a zero-quantity detail for a menu item, and stamps service items' lastTimeService
     * with the current time. The source price is used as read, without the rounding
     * createEntryForItem applies, and SaleHelper2.applyItemPrice runs after it is set. Unit and
     * group names come from GlobalDataManager.
     */
    public static DmSaleDetail createDetailForItem(MenuItem2 item, String priceSource) {
        DmSaleDetail detail = new DmSaleDetail();
        detail.setItemId(item.getItemId());
        detail.setNotUpdateQuantop(item.getNoUpdateQuantityToping());
        detail.setItemName(item.getItemName());
        if (item.isItemService()) {
            detail.setLastTimeService(System.currentTimeMillis());
        }
        double price = item.getPriceForSource(priceSource);
        detail.setPrice(price);
        detail.setPriceOrg(price);
        detail.setQuantity(0);
        detail.setTimeCooking(item.getTimeCooking());
        detail.setItemIdMapping(item.getItemIdMapping());
        SaleHelper2.applyItemPrice(item, detail);
        GlobalDataManager manager = App.getInstance().getNetBussiness();
        detail.setUnitId(manager.getItemUnitNameById(item.getItemId()));
        detail.setItemGroupName(manager.getItemGroupName(item.getItemId()));
        return detail;
    }

    /**
     * Adds rawQuantity over every entry whose item id equals target's, including target itself if
     * it is in the list; an empty list gives 0.
     */
    public static double sumQuantity(SaleItem target, ArrayList entries) {
        double sum = 0;
        for (SaleItem entry : (ArrayList<SaleItem>) entries) {
            if (entry.getItemId().equals(target.getItemId())) {
                sum = sum + entry.getRawQuantity();
            }
        }
        return sum;
    }

    // The first line of the group becomes the combo detail, the rest its children.
    private static DmSaleDetail buildGroupDetail(
            ArrayList group,
            ItemDatabase itemDatabase) {
        // Removing index 0 changes the caller's list; groupLines does not read that list again
        // afterwards.
        app.order.model.SaleItem parentLine = (app.order.model.SaleItem) group.get(0);
        DmSaleDetail result = fromLineData(parentLine);
        group.remove(0);
        ArrayList parentList = result.ensureToppings();
        for (app.order.model.SaleItem childLine : (ArrayList<app.order.model.SaleItem>) group) {
            // A line with a parent id nests under the last child when that child's item id
            // matches; otherwise it joins the combo's own toppings.
            if (!TextUtils.isEmpty(childLine.getParentId())) {
                MenuItem2 menuItem = itemDatabase.getItemByCode(childLine.getItemId());
                SaleItem childEntry;
                // First child of the combo: rawQuantity is its quantity over itself, so 1 for any
                // positive quantity (2 / 2 = 1) and 0 for zero or less.
                if (parentList.size() == 0) {
                    childEntry = createEntry(childLine,
                            childLine.getQuantity());
                    if (menuItem != null) {
                        childEntry.setItemInfo(menuItem);
                    }
                } else {
                    SaleItem lastChild = (SaleItem) parentList.get(parentList.size() - 1);
                    String parentCode = childLine.getParentId();
                    // rawQuantity is measured against the last child, e.g. 4 / 2 = 2 when that
                    // child's quantity is 2; the else branch builds the same entry again and adds
                    // it at the combo level.
                    childEntry = createEntry(childLine, lastChild.getQuantity());
                    if (lastChild.getItemId().equals(parentCode)) {
                        if (menuItem != null) {
                            childEntry.setItemInfo(menuItem);
                        }
                        lastChild.getSubToppings().add(childEntry);
                        // Skips the add below, which would also place the entry at the combo
                        // level.
                        continue;
                    } else {
                        childEntry = createEntry(childLine,
                                lastChild.getQuantity());
                        if (menuItem != null) {
                            childEntry.setItemInfo(menuItem);
                        }
                    }
                }
                parentList.add(childEntry);
            } else {
                MenuItem2 menuItem = itemDatabase.getItemByCode(childLine.getItemId());
                SaleItem childEntry;
                ArrayList childList;
                // A line without a parent id nests under the last child only when ItemDatabase
                // marks its item eat-with; its rawQuantity is its own quantity over itself, so 1
                // when positive.
                if (menuItem != null && menuItem.isEatWith() && parentList.size() > 0) {
                    SaleItem lastChild = (SaleItem) parentList.get(parentList.size() - 1);
                    childEntry = createEntry(childLine, childLine.getQuantity());
                    childEntry.setItemInfo(menuItem);
                    childList = lastChild.getSubToppings();
                } else {
                    childEntry = createEntry(childLine, childLine.getQuantity());
                    if (menuItem != null) {
                        childEntry.setItemInfo(menuItem);
                    }
                    childList = result.ensureToppings();
                }
                childList.add(childEntry);
            }
        }
        return result;
    }

    // Other names used by the topping screens.

    public static SaleItem toSaleItem(MenuItem2 menuItem, String priceSource, Context context) {
        // Delegates with the same arguments, so the entry has quantity 0.
        return createEntryForItem(menuItem, priceSource, context);
    }

    /**
     * Copies the entry with its direct sub-toppings.
     */
    public static SaleItem copySaleItem(SaleItem original) {
        return deepCopyEntry(original);
    }

    /**
     * Delegates unchanged to createDetailForItem.
     */
    public static DmSaleDetail createSaleDetail(MenuItem2 item, String priceSource) {
        return createDetailForItem(item, priceSource);
    }
}
