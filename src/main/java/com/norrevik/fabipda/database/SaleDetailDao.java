/*
 * Reads DM_SALE_DETAIL rows into DmSaleDetail objects and records how much of a line and its
 * toppings is done. Each update first reloads the row through getSaleDetail, which maps it with
 * readDetail. It then computes the new values in memory and writes only the changed columns back
 * by ID_SALE_DETAIL with the writable handle. One lazily created instance holds handles taken once
 * from DatabaseHelper. The query and update methods catch and print their exceptions, so a missing
 * row or a failed write ends quietly.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.sale.SaleLine;

import java.util.ArrayList;

/**
 * Lớp thao tác với table DM_SALE_DETAIL
 */

public class SaleDetailDao {
    private static String TAG = "s";

    /**
     * Single shared instance; the first caller's Context builds it, and its handles are not
     * replaced afterwards.
     */
    private static SaleDetailDao instance;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private DatabaseHelper dbHelper;

    private SaleDetailDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }

    public static SaleDetailDao getInstance(Context mContext) {
        if (instance == null)
            instance = new SaleDetailDao(mContext);

        return instance;
    }


    /**
     * Looks up one row by ID_SALE_DETAIL, bound as a query parameter, and returns it mapped by
     * readDetail. It returns null when no row matches, the readable handle is null or the query
     * throws.
     */
    public DmSaleDetail getSaleDetail(String saleDetailId) {
        DmSaleDetail obj = null;
        Cursor c = null;
        try {
            if (readDb == null) return null;
            String rawQuery = "SELECT * FROM DM_SALE_DETAIL WHERE ID_SALE_DETAIL = ?";
            c = readDb.rawQuery(rawQuery, new String[]{saleDetailId});
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                obj = readDetail(c);
                com.norrevik.fabipda.util.DebugLog.logDebug(TAG, "SALDETAIL " + obj.getIdSaleDetail() + "/ " + obj.getItemName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return obj;
    }

    /**
     * Being public and static, it can map any DM_SALE_DETAIL cursor positioned on a row without
     * going through this DAO; the cursor is read but not moved or closed.
     */
    public static DmSaleDetail readDetail(Cursor c) {
        DmSaleDetail detail = new DmSaleDetail();
        String idSaleDetail = c.getString(c.getColumnIndex("ID_SALE_DETAIL"));
        // A null or empty ID_SALE_DETAIL is not copied, so the object keeps whatever id
        // DmSaleDetail gives it by default.
        if (!TextUtils.isEmpty(idSaleDetail)) {
            detail.setIdSaleDetail(idSaleDetail);
        }
        detail.setRootDetailId(c.getString(c.getColumnIndex("ID_ROOT_SALE_DETAIL")));
        detail.setTranId(c.getString(c.getColumnIndex("TRAN_ID")));
        detail.setVatTaxRate(c.getDouble(c.getColumnIndex("VAT_TAX_RATE")));
        detail.setVatTaxAmount(c.getDouble(c.getColumnIndex("VAT_TAX_AMOUNT")));
        detail.setItemId(c.getString(c.getColumnIndex("ITEM_ID")));
        detail.setItemName(c.getString(c.getColumnIndex("ITEM_NAME")));
        detail.setItemTypeId(c.getString(c.getColumnIndex("ITEM_TYPE_ID")));
        detail.setItemTypeName(c.getString(c.getColumnIndex("ITEM_TYPE_NAME")));
        detail.setQuantity(c.getDouble(c.getColumnIndex("QUANTITY")));
        detail.setQuantityPrintTemp(c.getDouble(c.getColumnIndex("QUANTITY_AT_TEMP")));
        detail.setPrice(c.getDouble(c.getColumnIndex("PRICE")));
        detail.setPriceOrg(c.getDouble(c.getColumnIndex("PRICE_ORG")));
        detail.setDiscountName(c.getString(c.getColumnIndex("DISCOUNT_NAME")));
        detail.setDiscount(c.getDouble(c.getColumnIndex("DISCOUNT")));
        detail.setDiscountValuesAmount(c.getDouble(c.getColumnIndex("DISCOUNT_VALUES_AM")));
        detail.setDiscountAmount(c.getDouble(c.getColumnIndex("DISCOUNT_AMOUNT")));
        detail.setAmount(c.getDouble(c.getColumnIndex("AMOUNT")));
        detail.setHour(c.getInt(c.getColumnIndex("HOUR")));
        detail.setMinute(c.getInt(c.getColumnIndex("MINUTES")));
        detail.setIsVat(c.getInt(c.getColumnIndex("ISVAT")));
        detail.setNote(c.getString(c.getColumnIndex("DETAIL_NOTE")));
        detail.loadToppings(c.getString(c.getColumnIndex("TOPPING")));
        detail.setIsEatWith(c.getInt(c.getColumnIndex("IS_EAT_WIDTH")));
        detail.setPromotionId(c.getString(c.getColumnIndex("PROMOTION_ID")));
        detail.setPackageId(c.getString(c.getColumnIndex("PACKAGE_ID")));
        detail.setItemIdMapping(c.getString(c.getColumnIndex("ITEM_ID_MAPING")));
        detail.setUnitId(c.getString(c.getColumnIndex("UNIT_ID")));
        detail.setPrintedCount(c.getInt(c.getColumnIndex("IS_PRINTERED")));
        detail.setQuantityDone(c.getDouble(c.getColumnIndex("QUANTITY_DONE")));
        detail.setRequestKdsBeforeDel(c.getInt(c.getColumnIndex("REQUEST_KDS_BEFORE_DEL")));
        detail.setQuantitySecondary(c.getDouble(c.getColumnIndex("QUANTITY_SECONDARY")));
        detail.setUnitIdSecondary(c.getString(c.getColumnIndex("UNIT_ID_SECONDARY")));
        detail.setItemClassId(c.getString(c.getColumnIndex("ITEM_CLASS_ID")));
        detail.setItemClassName(c.getString(c.getColumnIndex("ITEM_CLASS_NAME")));
        detail.setNotUpdateQuantop(c.getInt(c.getColumnIndex("NO_UPDATE_QUAN_TOP")));
        return detail;
    }

    private void closeCursor(Cursor c) {
        if (c != null) c.close();
    }


    // ************************************ START QUAN DONE ***********************************

    /**
     * Phương thức cập nhật quantity done cho 1 sale detail và các topping của nó
     */
    public void updateQuantityDoneWithChildren(String id, double newQuantityDone) {
        try {
            // The detail is reloaded from the table so the increment is added to the stored
            // QUANTITY_DONE, not to a caller's copy.
            DmSaleDetail detail = getSaleDetail(id);
            if (detail == null) return;
            ContentValues values = new ContentValues();
            double doneValue = detail.getQuantityDone() + newQuantityDone;
            boolean update = false;
            // Example: QUANTITY 3, QUANTITY_DONE 1 and increment 1 give 2, not above 3, so update
            // stays false. With increment 3 the sum 4 exceeds 3, is cut to 3 and update becomes
            // true. A sum exactly equal to the quantity is not above it, so update stays false.
            if (doneValue > detail.getQuantity()) {
                doneValue = detail.getQuantity();
                update = true;
            }
            values.put("QUANTITY_DONE", doneValue);
            ArrayList<SaleItem> toppings = (ArrayList<SaleItem>) detail.ensureToppings();
            for (SaleItem item : toppings) {
                double rawDone = 0;
                // When the line was capped, each topping is marked fully done at its own quantity
                // instead of scaling by the increment.
                if (update) {
                    rawDone = item.getQuantity();
                } else {
                    // Otherwise the topping grows by its per-unit raw quantity times the line
                    // increment, capped at its total. Example: raw quantity 2, quantity 6, done 2
                    // and line increment 1 give 2*1+2 = 4.
                    rawDone = item.getRawQuantity() * newQuantityDone + item.getQuantityDone();
                    if (rawDone > item.getQuantity()) {
                        rawDone = item.getQuantity();
                    }
                }
                item.setQuantityDone(rawDone);
            }
            // After the topping objects are changed above, the JSON from detail.toJson() is
            // written to TOPPING in the same update as QUANTITY_DONE, so both columns change in
            // one write.
            values.put("TOPPING", detail.toJson());
            String where = "ID_SALE_DETAIL = ?";
            writeDb.update("DM_SALE_DETAIL", values, where, new String[]{id});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Phương thức cập nhật quantity done cho 1 sale detail
     */
    public void updateQuantityDone(String id, double newQuantityDone) {
        try {
            SaleLine line = getSaleDetail(id);
            if (line == null) return;
            ContentValues values = new ContentValues();
            // Same capping as the method above but without toppings: QUANTITY 2, QUANTITY_DONE 1.5
            // and increment 1 give 2.5, written as 2.
            double doneValue = newQuantityDone + line.getQuantityDone();
            if (doneValue > line.getQuantity()) {
                doneValue = line.getQuantity();
            }
            values.put("QUANTITY_DONE", doneValue);
            String where = "ID_SALE_DETAIL = ?";
            writeDb.update("DM_SALE_DETAIL", values, where, new String[]{id});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Phương thức cập nhật lại toàn bộ topping
     */
    public void updateTopping(DmSaleDetail detail) {
        try {
            // The stored row is read only to confirm it exists; its contents are not used, and the
            // TOPPING written comes from the detail passed in.
            DmSaleDetail det = getSaleDetail(detail.getIdSaleDetail());
            if (det == null) return;
            ContentValues values = new ContentValues();
            values.put("TOPPING", detail.toJson());
            String where = "ID_SALE_DETAIL = ?";
            // result is the number of rows updated and is only logged.
            int result = writeDb.update("DM_SALE_DETAIL", values, where, new String[]{detail.getIdSaleDetail()});
            com.norrevik.fabipda.util.DebugLog.logDebug(TAG, "updateQuanDoneCookSaleDetail  / " + result + "/" + detail.hasDiscountOnPrice());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

// ************************************ END QUAN DONE ***********************************

}
