/*
 * Deletes sale headers in PM_SALE together with their DM_SALE_DETAIL rows, and loads the pending
 * take-away sale into a SaleOrder. One lazily created instance keeps the DatabaseHelper plus a
 * readable and a writable handle taken at construction. Queries use the readable handle, deletes
 * use the writable one, and refresh() replaces both. The delete and query methods catch their
 * exceptions and print them, so callers get no error signal: deletes just return, and
 * getPendingTakeAwaySale returns null.
 */
package com.norrevik.fabipda.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.sale.SaleOrder;

import app.sql.SaleQueries;

/**
 * Lớp thao tác với table PM_SALE
 */

public class SaleDao {
    private static String TAG = "r";

    /**
     * Shared instance returned by getInstance; it is built from the Context of the first call.
     */
    private static SaleDao instance;
    /**
     * Handles taken from DatabaseHelper at construction and kept until refresh() replaces them;
     * readDb serves queries, writeDb serves deletes and the transaction in deleteAllSales.
     */
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private DatabaseHelper dbHelper;

    private SaleDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }

    /**
     * Builds the instance on the first call only; every later call returns that same object,
     * whatever Context it is given.
     */
    public static SaleDao getInstance(Context mContext) {
        if (instance == null)
            instance = new SaleDao(mContext);

        return instance;
    }


    /**
     * Phương thức xoá PM_SALE có status = 0 (hardcode)
     */
    public void deleteSale(String tranId) {
        // The STATUS filter applies only to PM_SALE. The DM_SALE_DETAIL delete below runs only
        // when a header row was removed, and matches on TRAN_ID alone.
        try {
            String where = "TRAN_ID = ? AND STATUS =  0";
            // x is the number of header rows removed. It is 0 when no row with this id has STATUS
            // 0. It is logged and decides whether the detail rows are deleted.
            int x = writeDb.delete("PM_SALE", where, new String[]{String.valueOf(tranId)});
            com.norrevik.fabipda.util.DebugLog.logDebug(TAG, "Del Train id " + tranId + "/ " + x + " " + where);

            String whereSale = "TRAN_ID = ?";
            if (x > 0)
                writeDb.delete("DM_SALE_DETAIL", whereSale, new String[]{String.valueOf(tranId)});

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes header and detail rows for every TRAN_ID returned by SaleQueries.saleQuery, all
     * inside one transaction on writeDb.
     */
    public void deleteAllSales() {
        Cursor c = null;
        try {
            String selectQuery = SaleQueries.saleQuery;
            // setTransactionSuccessful is reached only after the loop finishes, so an exception
            // from any delete skips it and endTransaction in the finally block rolls back every
            // delete made so far.
            writeDb.beginTransaction();
            c = readDb.rawQuery(selectQuery, null);
            com.norrevik.fabipda.util.DebugLog.logDebug(TAG, "Query  => Del sale in table " + selectQuery + " = COUNT > " + c.getCount());
            // With zero rows the loop is skipped and the still-empty transaction is committed;
            // otherwise each row's TRAN_ID drives one delete per table.
            if (c.getCount() > 0 && c.moveToFirst()) {
                do {
                    String tranId = c.getString(c.getColumnIndex("TRAN_ID"));
                    com.norrevik.fabipda.util.DebugLog.logDebug(TAG, "Del Train id " + tranId);
                    String where = "TRAN_ID = ?";
                    writeDb.delete("PM_SALE", where, new String[]{String.valueOf(tranId)});

                    String whereSale = "TRAN_ID = ?";
                    writeDb.delete("DM_SALE_DETAIL", whereSale, new String[]{String.valueOf(tranId)});
                } while (c.moveToNext());
            }
            writeDb.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed before the transaction ends, and both steps run whether or not
            // the deletes succeeded.
            closeCursor(c);
            writeDb.endTransaction();
        }
    }

    /**
     * Unlike deleteSale, this has no STATUS filter and no transaction: the detail delete runs even
     * when no header matched, and if it throws, the header delete has already taken effect.
     */
    public void deleteSaleDetails(String tranId) {
        try {
            com.norrevik.fabipda.util.DebugLog.logDebug(TAG, "Del Train id " + tranId);
            String where = "TRAN_ID = ?";
            writeDb.delete("PM_SALE", where, new String[]{String.valueOf(tranId)});

            String whereSale = "TRAN_ID = ?";
            writeDb.delete("DM_SALE_DETAIL", whereSale, new String[]{String.valueOf(tranId)});

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Phương thức lấy ra đối tượng hiện thị pandding order TakeAway
     */
    public SaleOrder getPendingTakeAwaySale() {
        SaleOrder sale = null;
        Cursor c = null;
        try {
            // Matches take-away sales with STATUS 0 and IS_EDITED 0; there is no ORDER BY, so when
            // several rows match, which one comes first is not fixed.
            String selectQuery = "SELECT * FROM PM_SALE WHERE SALE_TYPE='TA' AND STATUS = 0 AND IS_EDITED = 0";
            // Returning here still runs the finally block, where closeCursor accepts the null
            // cursor.
            if (readDb == null) return null;
            c = readDb.rawQuery(selectQuery, null);
            com.norrevik.fabipda.util.DebugLog.logDebug(TAG, "Query " + selectQuery + " = COUNT > " + c.getCount());

            // Only the first row is mapped; further matching rows are ignored, and with no rows
            // the method returns null.
            if (c.getCount() > 0 && c.moveToFirst()) {
                sale = readSale(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return sale;
    }

    /**
     * Copies the row the cursor is currently on into a new SaleOrder, looking each column up by
     * name; the cursor must already be positioned on a row, and it is neither moved nor closed
     * here.
     */
    private SaleOrder readSale(Cursor c) {
        SaleOrder aSale = new SaleOrder();
        aSale.setTranId(c.getString(c.getColumnIndex("TRAN_ID")));
        aSale.setTranNo(c.getString(c.getColumnIndex("TRAN_NO")));
        aSale.setTranDate(c.getLong(c.getColumnIndex("TRAN_DATE")));
        aSale.setOrderType(c.getString(c.getColumnIndex("ORDER_TYPE")));
        aSale.setTableName(c.getString(c.getColumnIndex("NAME_TABLE")));
        aSale.setDiscountExtraName(c.getString(c.getColumnIndex("DISCOUNT_EXTRA_NAME")));
        aSale.setDiscountExtra(c.getDouble(c.getColumnIndex("DISCOUNT_EXTRA")));
        aSale.setDiscountExtraAmount(c.getDouble(c.getColumnIndex("DISCOUNT_EXTRA_AMOUNT")));
        aSale.setDiscountExtraAmountCampaign(c.getDouble(c.getColumnIndex("DISCOUNT_EXTRA_AMOUNT_CPG")));
        aSale.setServiceChargeName(c.getString(c.getColumnIndex("SERVICE_CHARGE_NAME")));
        aSale.setServiceCharge(c.getDouble(c.getColumnIndex("SERVICE_CHARGE")));
        aSale.setServiceChargeAmount(c.getDouble(c.getColumnIndex("SERVICE_CHARGE_AMOUNT")));
        aSale.setStartHour(c.getInt(c.getColumnIndex("START_HOUR")));
        aSale.setStartMinute(c.getInt(c.getColumnIndex("START_MINUTE")));
        aSale.setEndHour(c.getInt(c.getColumnIndex("END_HOUR")));
        aSale.setEndMinute(c.getInt(c.getColumnIndex("END_MINUTE")));
        aSale.setTotalAmount(c.getDouble(c.getColumnIndex("TOTAL_AMOUNT")));
        aSale.setAmountOrigin(c.getDouble(c.getColumnIndex("AMOUNT_ORIGIN")));
        aSale.setAmountDiscountDetail(c.getDouble(c.getColumnIndex("AMOUNT_DISCOUNT_DETAIL")));
        aSale.setAmountDiscountPrice(c.getDouble(c.getColumnIndex("AMOUNT_DISCOUNT_PRICE")));
        aSale.setVoucherAmountPaid(c.getDouble(c.getColumnIndex("VOUCHER_AMOUNT_PAID")));
        aSale.setEmployeeId(c.getString(c.getColumnIndex("EMPLOYEE_ID")));
        aSale.setEmployeeName(c.getString(c.getColumnIndex("EMPLOYEE_NAME")));
        aSale.setSaleNote(c.getString(c.getColumnIndex("SALE_NOTE")));
        aSale.setShiftId(c.getString(c.getColumnIndex("SHIFT_ID")));
        aSale.setCurrency(c.getString(c.getColumnIndex("CURRENCY")));
        aSale.setSaleType(c.getString(c.getColumnIndex("SALE_TYPE")));
        aSale.setStartDate(c.getLong(c.getColumnIndex("START_DATE")));
        aSale.setShipFeeName(c.getString(c.getColumnIndex("SHIP_FEE_NAME")));
        aSale.setShipFeeAmount(c.getDouble(c.getColumnIndex("SHIP_FEE_AMOUNT")));
        // The STATUS column goes into the order's stt field; it is the same STATUS that deleteSale
        // and getPendingTakeAwaySale filter on value 0.
        aSale.setSttOrder(c.getInt(c.getColumnIndex("STATUS")));
        aSale.setFoodbookOrderId(c.getString(c.getColumnIndex("FOODBOOK_ORDER")));
        aSale.setVoucherExtra(c.getDouble(c.getColumnIndex("VOUCHER_EXTRA")));
        aSale.setVoucherCode(c.getString(c.getColumnIndex("VOUCHER_CODE")));
        aSale.setVoucherAmount(c.getDouble(c.getColumnIndex("VOUCHER_AMOUNT")));
        aSale.setVoucherName(c.getString(c.getColumnIndex("VOUCHER_NAME")));
        aSale.setSourceFbId(c.getString(c.getColumnIndex("SOURCE_FB_ID")));
        aSale.setDeviceCode(c.getString(c.getColumnIndex("DEVICE_POS")));
        aSale.setAreaId(c.getString(c.getColumnIndex("AREA_ID")));
        aSale.setTableId(c.getString(c.getColumnIndex("TABLE_ID")));
        aSale.setSourceVoucher(c.getString(c.getColumnIndex("SOURCE_VOUCHER")));
        aSale.setSourceDeli(c.getString(c.getColumnIndex("SOURCE_DELI")));
        aSale.setIsEdited(c.getInt(c.getColumnIndex("IS_EDITED")));
        aSale.setRevLocal(c.getLong(c.getColumnIndex("REV_LOCAL")));
        aSale.setVatAmount(c.getDouble(c.getColumnIndex("VAT_AMOUNT")));
        aSale.setVatExtra(c.getDouble(c.getColumnIndex("VAT_EXTRA")));
        aSale.setExtraDataFromJson(c.getString(c.getColumnIndex("EXTRA_DATA")));
        aSale.setMergeTableId(c.getString(c.getColumnIndex("MERGE_TABLE")));
        aSale.setCommission(c.getDouble(c.getColumnIndex("COMMISSION")));
        aSale.setCommissionAmount(c.getDouble(c.getColumnIndex("COMMISSION_AMOUNT")));
        aSale.setLastOrder(c.getLong(c.getColumnIndex("LAST_ORDER")));
        return aSale;
    }

    private void closeCursor(Cursor c) {
        if (c != null) c.close();
    }


    /**
     * Takes fresh handles from the helper, e.g. after the database was recreated by a sync.
     */
    public void refresh() {
        // Only the handles are replaced; the single instance and its dbHelper stay, so callers
        // holding the instance use the new handles.
        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }
}
