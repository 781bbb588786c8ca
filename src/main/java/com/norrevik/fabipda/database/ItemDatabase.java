/*
 * Loads menu items and combo packages from local SQLite tables into MenuItem2 objects, and writes
 * item lists back. A single shared instance opens a readable and a writable handle once, in its
 * constructor. Each item query checks the readable handle, runs SQL that joins DM_ITEM to
 * DM_ITEM_TYPE, maps each row through cursorToItem, then drops rows in Java by sale time, target
 * and the device's ignored-type list. Packages come from DM_PACKAGE joined to DM_PROMOTION, are
 * turned into combo items by SaleHelper and are placed ahead of the plain items. Errors are
 * printed and swallowed, so callers get an empty list, a partial list or null instead of an
 * exception.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.util.Comparators;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.SaleHelper;

import packages.PackageRecord;
import app.device.DeviceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Callers reach it only through getInstance. Its methods share the two database handles and keep
 * no other mutable state between calls.
 */
public class ItemDatabase {
    /**
     * Created on the first getInstance call and kept from then on; nothing in the class resets it.
     */
    private static ItemDatabase instance;
    /**
     * Log tag passed to every DebugLog call here. It is assigned in the static initializer near
     * the end of the class.
     */
    private static String TAG;
    /**
     * Owns the database file; both handles below are obtained from it.
     */
    private DatabaseHelper db;
    /**
     * Used by every query method. Each of them returns its empty-list or null result at once when
     * this is null.
     */
    private SQLiteDatabase readDb;
    /**
     * Used by clearItems and replaceAllItems. replaceAllItems opens and ends the transaction on
     * this handle.
     */
    private SQLiteDatabase writeDb;

    /**
     * Opening both handles here means the database is opened or created on the first getInstance
     * call, not on the first query.
     */
    private ItemDatabase(Context ctx) {
        this.db = DatabaseHelper.getInstance(ctx);
        this.readDb = this.db.obtainReadableDatabase();
        this.writeDb = this.db.obtainWritableDatabase();
    }

    /**
     * Only the Context from the first call is used. Later calls return the existing instance and
     * ignore their argument.
     */
    public static ItemDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new ItemDatabase(ctx);
        }

        return instance;
    }

    /**
     * Maps the row the cursor is on into a new MenuItem2 without moving the cursor. Every column
     * except ITEM_TYPE_NAME and TYPE_UID is read with no presence check, so each SELECT here must
     * expose those exact names, which is why the joined queries alias DM_ITEM columns with AS. A
     * missing column yields index -1, the read fails, and the calling method's catch ends its
     * loop.
     */
    private MenuItem2 cursorToItem(Cursor cursor) {
        MenuItem2 item = new MenuItem2();
        item.setItemId(cursor.getString(cursor.getColumnIndex("ITEM_ID")));
        item.setRecordId(cursor.getString(cursor.getColumnIndex("ID")));
        item.setItemName(cursor.getString(cursor.getColumnIndex("ITEM_NAME")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
        item.setOtsPrice(cursor.getDouble(cursor.getColumnIndex("OTS_PRICE")));
        item.setOtsTax(cursor.getDouble(cursor.getColumnIndex("OTS_TAX")));
        item.setTaPrice(cursor.getDouble(cursor.getColumnIndex("TA_PRICE")));
        item.setTaTax(cursor.getDouble(cursor.getColumnIndex("TA_TAX")));
        item.setTimeSaleHourDay(cursor.getInt(cursor.getColumnIndex("TIME_SALE_HOUR_DAY")));
        item.setTimeSaleDateWeek(cursor.getInt(cursor.getColumnIndex("TIME_SALE_DATE_WEEK")));
        item.setEatWith(cursor.getInt(cursor.getColumnIndex("IS_EAT_WIDTH")));
        item.setThumbImagePath(cursor.getString(cursor.getColumnIndex("IMAGE_PATH_THUMB")));
        item.setImagePath(cursor.getString(cursor.getColumnIndex("IMAGE_PATH")));
        item.setColor(cursor.getString(cursor.getColumnIndex("ITEM_COLOR")));
        item.setActive(cursor.getInt(cursor.getColumnIndex("ACTIVE")));
        item.setItemIdMapping(cursor.getString(cursor.getColumnIndex("ITEM_ID_MAPPING")));
        item.setSort(cursor.getInt(cursor.getColumnIndex("SORT")));
        item.setItemTypeId(cursor.getString(cursor.getColumnIndex("ITEM_TYPE_ID")));
        item.setVatTaxRate(cursor.getDouble(cursor.getColumnIndex("VAT_TAX_RATE")));
        item.setStockQuantity(cursor.getInt(cursor.getColumnIndex("STOCK_QUANTITY")));
        item.setStock(cursor.getInt(cursor.getColumnIndex("IS_STOCK")));
        item.setUnitName(cursor.getString(cursor.getColumnIndex("UNIT_NAME")));
        item.setUnitUid(cursor.getString(cursor.getColumnIndex("UNIT_UID")));
        item.setCustomizationUid(cursor.getString(cursor.getColumnIndex("CUSTOMIZATION_UID")));
        item.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        item.setCompanyUid(cursor.getString(cursor.getColumnIndex("COMPANY_UID")));
        item.setCityName(cursor.getString(cursor.getColumnIndex("CITY_NAME")));
        // These two values exist only because of the LEFT JOIN on DM_ITEM_TYPE, so they are read
        // only when present. When the join finds no type row, both columns are still returned but
        // hold null.
        int idx = cursor.getColumnIndex("ITEM_TYPE_NAME");
        if (idx != -1) {
            item.setItemTypeName(cursor.getString(idx));
        }

        int uidIdx = cursor.getColumnIndex("TYPE_UID");
        if (uidIdx != -1) {
            item.setItemTypeUid(cursor.getString(uidIdx));
        }

        // Read after the optional type columns. The order of setter calls does not matter, because
        // every value comes from its own named column.
        item.setCityUid(cursor.getString(cursor.getColumnIndex("CITY_UID")));
        item.setCustomizationJson(cursor.getString(cursor.getColumnIndex("CUSTOMIZATION")));
        item.setExtraDataFromJson(cursor.getString(cursor.getColumnIndex("EXTRA_DATA")));
        item.setApplyWithStore(cursor.getInt(cursor.getColumnIndex("APPLY_WITH_STORE")));
        item.setSecondaryUnitName(cursor.getString(cursor.getColumnIndex("UNIT_SECONDARY_NAME")));
        item.setSecondaryUnitId(cursor.getString(cursor.getColumnIndex("UNIT_SECONDARY_UID")));
        item.setItemClassId(cursor.getString(cursor.getColumnIndex("ITEM_CLASS_ID")));
        item.setItemClassName(cursor.getString(cursor.getColumnIndex("ITEM_CLASS_NAME")));
        return item;
    }

    /**
     * Builds the DM_ITEM insert row from an item, the reverse of cursorToItem for DM_ITEM's own
     * columns. ITEM_TYPE_NAME and TYPE_UID are not written, because they live in DM_ITEM_TYPE and
     * are only joined in when reading. It is static, so it can be called without the database
     * instance.
     */
    public static ContentValues toContentValues(MenuItem2 item) {
        ContentValues cv = new ContentValues();
        cv.put("ITEM_ID", item.getItemId());
        cv.put("ITEM_TYPE_ID", item.getItemTypeId());
        cv.put("ITEM_NAME", item.getItemName());
        cv.put("DESCRIPTION", item.getDescription());
        cv.put("OTS_PRICE", Double.valueOf(item.getOtsPrice()));
        cv.put("OTS_TAX", Double.valueOf(item.getOtsTax()));
        cv.put("TA_PRICE", Double.valueOf(item.getTaPrice()));
        cv.put("TA_TAX", Double.valueOf(item.getTaTax()));
        cv.put("TIME_SALE_HOUR_DAY", Integer.valueOf(item.getTimeSaleHourDay()));
        cv.put("TIME_SALE_DATE_WEEK", Integer.valueOf(item.getTimeSaleDateWeek()));
        // Uses getEatWithValue, the counterpart of setEatWith in cursorToItem. The list queries
        // keep only rows where this column is 0.
        cv.put("IS_EAT_WIDTH", Integer.valueOf(item.getEatWithValue()));
        cv.put("IMAGE_PATH_THUMB", item.getThumbImagePath());
        cv.put("IMAGE_PATH", item.getImagePath());
        cv.put("ITEM_COLOR", item.getColor());
        cv.put("ACTIVE", Integer.valueOf(item.getActive()));
        cv.put("ITEM_ID_MAPPING", item.getItemIdMapping());
        cv.put("SORT", Integer.valueOf(item.getSortOrder()));
        cv.put("ITEM_TYPE_ID", item.getItemTypeId());
        cv.put("VAT_TAX_RATE", Double.valueOf(item.getVatTaxRate()));
        cv.put("STOCK_QUANTITY", Double.valueOf(item.getStockQuantity()));
        cv.put("IS_STOCK", Integer.valueOf(item.getStock()));
        cv.put("CITY_NAME", item.getCityName());
        cv.put("UNIT_NAME", item.getUnitName());
        cv.put("UNIT_UID", item.getUnitUid());
        cv.put("CUSTOMIZATION_UID", item.getCustomizationUid());
        cv.put("BRAND_UID", item.getBrandUid());
        cv.put("COMPANY_UID", item.getCompanyUid());
        // The record id goes to the ID column. The queries later alias DM_ITEM.ID back to ID so
        // cursorToItem can read it.
        cv.put("ID", item.getRecordId());
        cv.put("CITY_UID", item.getCityUid());
        cv.put("CUSTOMIZATION", item.getCustomizationsJson());
        cv.put("APPLY_WITH_STORE", Integer.valueOf(item.getApplyWithStore()));
        cv.put("EXTRA_DATA", item.getExtraDataJson());
        cv.put("UNIT_SECONDARY_NAME", item.getSecondaryUnitName());
        cv.put("UNIT_SECONDARY_UID", item.getSecondaryUnitId());
        cv.put("ITEM_CLASS_ID", item.getItemClassId());
        cv.put("ITEM_CLASS_NAME", item.getItemClassName());
        return cv;
    }

    /**
     * Deletes every DM_ITEM row and leaves DM_ITEM_TYPE and DM_PACKAGE alone. An exception is
     * printed and not rethrown, so the caller cannot tell whether the delete ran.
     */
    public void clearItems() {
        try {
            SQLiteDatabase sQLiteDatabase = this.writeDb;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("DELETE FROM ");
            stringBuilder.append("DM_ITEM");
            // When called from replaceAllItems, this runs inside that method's open transaction on
            // the same handle, so it is rolled back if the inserts fail.
            sQLiteDatabase.execSQL(stringBuilder.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as queryItems with an empty target id.
     */
    public ArrayList getAllItems(boolean filterBySaleTime) {
        return queryItems(filterBySaleTime, "");
    }

    /**
     * Query menu items with flexible filters: sale time, targeting, and ignored types.
     */
    public ArrayList queryItems(boolean filterBySaleTime, String targetId) {
        // Start time for the elapsed-time log at the end. It covers both the item and the package
        // query.
        long startTime = System.currentTimeMillis();
        ArrayList results = new ArrayList();
        Cursor cursor = null;
        Cursor packageCursor = null;
        try {
            // With no handle, the empty list is returned before the device config is read. The
            // finally block still runs, but both cursors are null and closeCursor skips them.
            if (this.readDb == null) {
                return results;
            }
            // Fetched once per call and reused for every row in both loops below.
            DeviceConfig deviceConfig = App.getInstance().getDevice().getConfig();
            // SQL already keeps only ACTIVE = 1 rows with IS_EAT_WIDTH = 0, ordered by type sort,
            // then type name, then item sort. The Java filters below only remove rows, so plain
            // items keep this order.
            String itemQuery = "SELECT   DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE  DM_ITEM.ACTIVE = 1 AND DM_ITEM.IS_EAT_WIDTH = 0 ORDER BY DM_ITEM_TYPE.SORT,DM_ITEM_TYPE.ITEM_TYPE_NAME,DM_ITEM.SORT ASC";
            cursor = this.readDb.rawQuery(itemQuery, null);
            DebugLog.logDebug(TAG, "Query " + itemQuery + " /" + cursor.getCount());
            // An empty result skips the loop, and the method goes straight on to the package
            // query.
            if (cursor.getCount() > 0) {
                results = new ArrayList();
                if (cursor.moveToFirst()) {
                    do {
                        MenuItem2 menuItem = cursorToItem(cursor);
                        // Sale time is checked only when filterBySaleTime is true. Target
                        // availability and the device ignore list are checked for every row.
                        if ((!filterBySaleTime || menuItem.isWithinSaleTime())
                                && menuItem.isAvailableFor(targetId)
                                && !deviceConfig.isItemTypeIgnored(menuItem.getItemTypeId())) {
                            results.add(menuItem);
                        }
                    } while (cursor.moveToNext());
                }
            }

            // Packages are not filtered in SQL at all. Inactive ones are dropped by the active
            // check in Java below.
            String packageQuery = "SELECT DM_PACKAGE.PACKAGE_ID AS  PACKAGE_ID  , DM_PACKAGE.ACTIVE AS ACTIVE, DM_PACKAGE.ID AS ID, PAKAGE_NAME  , TA_VALUE  , IMAGE_PATH  , IMAGE_PATH_THUMB  , ITEM_COLOR , OTS_VALUE  , FROM_DATE  , VAT_TAX_RATE  , TO_DATE  , EXTRA_DATA , SORT , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , PACKAGE_DETAIL , DM_PACKAGE.DESCRIPTIION  AS DESCRIPTIION , DM_PACKAGE.BRAND_UID  AS BRAND_UID , DM_PACKAGE.STORE_UID  AS STORE_UID , DM_PACKAGE.COMPANY_UID  AS COMPANY_UID , DM_PROMOTION.ID AS PROMOTION_UID , DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID , DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME   FROM DM_PACKAGE LEFT JOIN DM_PROMOTION ON  DM_PROMOTION.ID = DM_PACKAGE.PROMOTION_UID ORDER BY DM_PACKAGE.SORT DESC";

            packageCursor = this.readDb.rawQuery(packageQuery, null);
            // moveToFirst is part of the condition, so the do-while body runs only when there is
            // at least one row.
            if (packageCursor != null && packageCursor.getCount() > 0
                    && packageCursor.moveToFirst()) {
                do {
                    PackageRecord packageRecord = PackageDataSource.cursorToPackage(packageCursor);
                    // Unlike items, packages always face the sale-time check, whatever
                    // filterBySaleTime says. Store and POS permission must also pass. For
                    // packages, the device ignore list is checked against the package id instead
                    // of an item type id.
                    if (packageRecord.getActive() != 0
                            && packageRecord.isWithinSaleTime()
                            && packageRecord.isStoreAllowed()
                            && packageRecord.isPosAllowed()
                            && packageRecord.isAvailableFor(targetId)
                            && !deviceConfig.isItemTypeIgnored(packageRecord.getPackageId())) {
                        // Inserting at index 0 puts every combo ahead of every plain item and
                        // reverses the SQL order. Packages read with SORT 5, 3, 1 end up as [1, 3,
                        // 5, items...].
                        results.add(0, SaleHelper.createComboItem(packageRecord));
                    }
                } while (packageCursor.moveToNext());
            }
        } catch (Exception ex) {
            // An exception stops whichever loop is running. Everything added to results so far is
            // still returned below.
            ex.printStackTrace();
        } finally {
            // Both cursors are closed on every path, including the early return and the exception
            // path.
            closeCursor(cursor);
            closeCursor(packageCursor);
        }

        DebugLog.logDebug(TAG, "Time get Item have source "
                + (System.currentTimeMillis() - startTime));
        return results;
    }

    /**
     * Query up to 9 active non-eat-with items plus combos.
     */
    public ArrayList getHomeItems(boolean filterBySaleTime) {
        // Start time for the elapsed-time log; it covers both queries, as in queryItems.
        long startTime = System.currentTimeMillis();
        ArrayList results = new ArrayList();
        Cursor cursor = null;
        Cursor packageCursor = null;
        try {
            if (this.readDb == null) {
                return results;
            }
            DeviceConfig deviceConfig = App.getInstance().getDevice().getConfig();
            // LIMIT 9 is applied in SQL before the Java sale-time and ignore filters, so fewer
            // than nine items can remain. The package query below has no limit, so the returned
            // list can hold more than nine entries.
            String itemQuery = "SELECT   DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE  DM_ITEM.ACTIVE = 1 AND DM_ITEM.IS_EAT_WIDTH = 0 ORDER BY DM_ITEM_TYPE.SORT,DM_ITEM_TYPE.ITEM_TYPE_NAME,DM_ITEM.SORT ASC LIMIT 9";
            cursor = this.readDb.rawQuery(itemQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                results = new ArrayList();
                if (cursor.moveToFirst()) {
                    do {
                        MenuItem2 menuItem = cursorToItem(cursor);
                        // There is no target argument here, so isAvailableFor is not checked for
                        // items.
                        if ((!filterBySaleTime || menuItem.isWithinSaleTime())
                                && !deviceConfig.isItemTypeIgnored(menuItem.getItemTypeId())) {
                            results.add(menuItem);
                        }
                    } while (cursor.moveToNext());
                }
            }

            String packageQuery = "SELECT DM_PACKAGE.PACKAGE_ID AS  PACKAGE_ID  , DM_PACKAGE.ACTIVE AS ACTIVE, DM_PACKAGE.ID AS ID, PAKAGE_NAME  , TA_VALUE  , IMAGE_PATH  , IMAGE_PATH_THUMB  , ITEM_COLOR , OTS_VALUE  , FROM_DATE  , VAT_TAX_RATE  , TO_DATE  , EXTRA_DATA , SORT , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , PACKAGE_DETAIL , DM_PACKAGE.DESCRIPTIION  AS DESCRIPTIION , DM_PACKAGE.BRAND_UID  AS BRAND_UID , DM_PACKAGE.STORE_UID  AS STORE_UID , DM_PACKAGE.COMPANY_UID  AS COMPANY_UID , DM_PROMOTION.ID AS PROMOTION_UID , DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID , DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME   FROM DM_PACKAGE LEFT JOIN DM_PROMOTION ON  DM_PROMOTION.ID = DM_PACKAGE.PROMOTION_UID ORDER BY DM_PACKAGE.SORT DESC";

            packageCursor = this.readDb.rawQuery(packageQuery, null);
            if (packageCursor != null && packageCursor.getCount() > 0
                    && packageCursor.moveToFirst()) {
                do {
                    PackageRecord packageRecord = PackageDataSource.cursorToPackage(packageCursor);
                    // Same package checks as queryItems except the target check, so every active,
                    // permitted, in-time package that is not ignored is included.
                    if (packageRecord.getActive() != 0
                            && packageRecord.isWithinSaleTime()
                            && packageRecord.isStoreAllowed()
                            && packageRecord.isPosAllowed()
                            && !deviceConfig.isItemTypeIgnored(packageRecord.getPackageId())) {
                        // Same front insertion as in queryItems: combos lead the list in ascending
                        // SORT order.
                        results.add(0, SaleHelper.createComboItem(packageRecord));
                    }
                } while (packageCursor.moveToNext());
            }
        } catch (Exception ex) {
            // As in queryItems, a failure keeps whatever was collected before it.
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeCursor(packageCursor);
        }

        DebugLog.logDebug(TAG, "Time get Item have source "
                + (System.currentTimeMillis() - startTime));
        return results;
    }

    /**
     * Same as getItemsByTypeId with an empty target id.
     */
    public ArrayList getFilteredItems(boolean filterBySaleTime, String typeId) {
        return getItemsByTypeId(filterBySaleTime, "", typeId);
    }

    /**
     * Uses one cursor for whichever branch runs. It lists either the combos or the plain items of
     * one type, never both.
     */
    public ArrayList getItemsByTypeId(boolean filterBySaleTime, String targetId, String typeId) {
        long startTime = System.currentTimeMillis();
        ArrayList results = new ArrayList();
        Cursor cursor = null;
        try {
            if (this.readDb == null) {
                return results;
            }
            DeviceConfig deviceConfig = App.getInstance().getDevice().getConfig();
            // The type id is bound to the ? placeholder through rawQuery's argument array, not
            // spliced into the SQL text.
            String itemQuery = "SELECT   DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE  DM_ITEM.ACTIVE = 1 AND DM_ITEM.IS_EAT_WIDTH = 0 AND DM_ITEM.ITEM_TYPE_ID = ? ORDER BY DM_ITEM_TYPE.SORT,DM_ITEM_TYPE.ITEM_TYPE_NAME,DM_ITEM.SORT ASC";

            String comboQuery = "SELECT DM_PACKAGE.PACKAGE_ID AS  PACKAGE_ID  , DM_PACKAGE.ACTIVE AS ACTIVE, DM_PACKAGE.ID AS ID, PAKAGE_NAME  , TA_VALUE  , IMAGE_PATH  , IMAGE_PATH_THUMB  , ITEM_COLOR , OTS_VALUE  , FROM_DATE  , VAT_TAX_RATE  , TO_DATE  , EXTRA_DATA , SORT , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , PACKAGE_DETAIL , DM_PACKAGE.DESCRIPTIION  AS DESCRIPTIION , DM_PACKAGE.BRAND_UID  AS BRAND_UID , DM_PACKAGE.STORE_UID  AS STORE_UID , DM_PACKAGE.COMPANY_UID  AS COMPANY_UID , DM_PROMOTION.ID AS PROMOTION_UID , DM_PROMOTION.PROMOTION_ID AS PROMOTION_ID , DM_PROMOTION.PROMOTION_NAME AS PROMOTION_NAME   FROM DM_PACKAGE LEFT JOIN DM_PROMOTION ON  DM_PROMOTION.ID = DM_PACKAGE.PROMOTION_UID ORDER BY DM_PACKAGE.SORT DESC";

            // The combo pseudo type lists packages instead of plain items
            if (MenuItem2.COMBOS_ID.equals(typeId)) {
                // On this branch only packages are returned and filterBySaleTime has no effect,
                // because packages always face the sale-time check. Calling equals on the constant
                // means a null typeId falls through to the item branch.
                cursor = this.readDb.rawQuery(comboQuery, null);
                DebugLog.logWarning(TAG, "Query: " + comboQuery);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        PackageRecord packageRecord = PackageDataSource.cursorToPackage(cursor);
                        if (packageRecord.getActive() != 0
                                && packageRecord.isWithinSaleTime()
                                && packageRecord.isStoreAllowed()
                                && packageRecord.isPosAllowed()
                                && packageRecord.isAvailableFor(targetId)
                                && !deviceConfig.isItemTypeIgnored(packageRecord.getPackageId())) {
                            // Front insertion reverses the SORT DESC order, so combos come out in
                            // ascending SORT.
                            results.add(0, SaleHelper.createComboItem(packageRecord));
                        }
                    } while (cursor.moveToNext());
                }
            } else {
                // Plain items of the one type, with the same three Java filters as queryItems.
                cursor = this.readDb.rawQuery(itemQuery, new String[]{typeId});
                if (cursor != null && cursor.getCount() > 0) {
                    results = new ArrayList();
                    if (cursor.moveToFirst()) {
                        do {
                            MenuItem2 menuItem = cursorToItem(cursor);
                            if ((!filterBySaleTime || menuItem.isWithinSaleTime())
                                    && menuItem.isAvailableFor(targetId)
                                    && !deviceConfig.isItemTypeIgnored(menuItem.getItemTypeId())) {
                                results.add(menuItem);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        DebugLog.logDebug(TAG, "Time get Item have source "
                + (System.currentTimeMillis() - startTime));
        return results;
    }

    /**
     * Returns ACTIVE = 1 rows only. Unlike queryItems, it keeps eat-with rows, has no ORDER BY,
     * and applies no sale-time, target or ignore filter, so row order is whatever SQLite returns.
     */
    public ArrayList getActiveItems() {
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            if (this.readDb == null) {
                return list;
            }
            String query = "SELECT   DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE  DM_ITEM.ACTIVE = 1";
            cursor = this.readDb.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList();
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursorToItem(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Returns every DM_ITEM row, inactive ones included, with no filter and no ORDER BY.
     */
    public ArrayList getAllItemsUnfiltered() {
        ArrayList list = new ArrayList();
        Cursor cursor = null;
        try {
            if (this.readDb == null) {
                return list;
            }
            String query = "SELECT   DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID";
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("QUERY ALL ITEM ");
            stringBuilder.append(query);
            // Logs the full SQL text before running it.
            DebugLog.logDebug(TAG, stringBuilder.toString());
            cursor = this.readDb.rawQuery(query, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList();
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursorToItem(cursor));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return list;
    }

    /**
     * Binds the same value twice, so a match on either ITEM_ID or ITEM_ID_BAR_CODE counts. Only
     * the first row is mapped; with no ORDER BY, which row comes first is not fixed when several
     * match. It returns null when there is no handle, no row, or an error.
     */
    public MenuItem2 getItemById(String itemId) {
        Cursor cursor = null;
        try {
            if (this.readDb == null) {
                return null;
            }
            String query = "SELECT DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE ITEM_ID = ? OR ITEM_ID_BAR_CODE = ?";
            cursor = this.readDb.rawQuery(query, new String[]{itemId, itemId});
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return cursorToItem(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * Returns the items whose ITEM_ID is in ids, ordered by each id's position in ids. The result
     * is null, not empty, when there is no handle, no row matches, or an error occurs before the
     * list is created.
     */
    public ArrayList getItemsByIds(boolean filterBySaleTime, ArrayList ids) {
        Cursor cursor = null;
        ArrayList list = null;
        try {
            if (this.readDb == null) {
                return null;
            }
            // Each id is quoted by sqlEscapeString and followed by a comma. For ["A1", "B'2"] this
            // builds "'A1','B''2',", and the trailing comma is cut below. An empty ids list leaves
            // this string empty, the substring call throws, and the catch makes the method return
            // null.
            String idList = "";
            Iterator idIterator = ids.iterator();
            while (idIterator.hasNext()) {
                String id = (String) idIterator.next();
                idList = idList + DatabaseUtils.sqlEscapeString(String.valueOf(id)) + ",";
            }
            // Only the single ? in the template is replaced. The replacement text is not scanned
            // again, so a ? inside an id stays part of its quoted value.
            String query = "SELECT DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE ITEM_ID IN (?)"
                    .replace("?", idList.substring(0, idList.length() - 1));
            cursor = this.readDb.rawQuery(query, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            list = new ArrayList();
            if (cursor.moveToFirst()) {
                do {
                    MenuItem2 menuItem = cursorToItem(cursor);
                    // Items take the position of their id in the requested list
                    int sortOrder = ids.indexOf(menuItem.getItemId());
                    // The position is written only for rows that pass the optional sale-time
                    // check. Rows that fail it are left out of the list.
                    if (!filterBySaleTime || menuItem.isWithinSaleTime()) {
                        menuItem.setSort(sortOrder);
                        list.add(menuItem);
                    }
                } while (cursor.moveToNext());
            }
            // The sort runs after all rows are read, so the SQL row order does not matter. By then
            // each kept item carries its request position in place of the stored SORT value.
            Collections.sort(list, Comparators.ITEM_ORDER);
            return list;
        } catch (Exception ex) {
            // An exception after the list was created leaves it partly filled, and that partial
            // list is returned below.
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return list;
    }

    /**
     * Matches ITEM_ID only, not the barcode. The loop maps every matching row and keeps the last
     * one, so duplicates resolve to the last row read. It returns null when nothing matches.
     */
    public MenuItem2 getItemByCode(String code) {
        Cursor cursor = null;
        MenuItem2 item = null;
        try {
            if (this.readDb == null) {
                return null;
            }
            String query = "SELECT DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE ITEM_ID = ? ";
            cursor = this.readDb.rawQuery(query, new String[]{code});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = cursorToItem(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return item;
    }

    /**
     * Selects DM_PACKAGE rows by PACKAGE_ID with SELECT * and without the DM_PROMOTION join the
     * list queries use, then wraps each row as a combo item. No active, sale-time, store or POS
     * check is applied, and the last matching row wins.
     */
    public MenuItem2 getPackageById(String packageId) {
        Cursor cursor = null;
        MenuItem2 item = null;
        try {
            if (this.readDb == null) {
                return null;
            }
            String query = "SELECT * FROM DM_PACKAGE WHERE PACKAGE_ID = ?";
            cursor = this.readDb.rawQuery(query, new String[]{packageId});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PackageRecord packageRecord = PackageDataSource.cursorToPackage(cursor);
                    item = SaleHelper.createComboItem(packageRecord);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return item;
    }

    /**
     * Swaps the whole DM_ITEM table for items in one transaction. A null list returns true and
     * leaves the table untouched. An empty list empties the table and returns true.
     */
    public boolean replaceAllItems(ArrayList items) {
        if (items == null) {
            return true;
        }
        boolean success = false;
        try {
            // The transaction starts before clearItems, so the delete shares it. If any insert
            // fails, the delete is rolled back too and the old rows remain.
            this.writeDb.beginTransaction();
            clearItems();
            boolean inserted = true;
            try {
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    MenuItem2 item = (MenuItem2) iterator.next();
                    ContentValues values = toContentValues(item);
                    // insertOrThrow throws on an insert error. That jumps to the catch before
                    // setTransactionSuccessful, so endTransaction rolls everything back.
                    this.writeDb.insertOrThrow("DM_ITEM", null, values);
                }
                this.writeDb.setTransactionSuccessful();
            } catch (Exception ex) {
                inserted = false;
                ex.printStackTrace();
            } finally {
                // Always runs, committing only when the transaction was marked successful.
                this.writeDb.endTransaction();
            }
            // True only when every insert ran and the transaction was marked successful.
            success = inserted;
        } catch (Exception ex) {
            // Reached when beginTransaction itself fails; success stays false.
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Null-safe close used by every finally block, so methods can close cursors that were never
     * opened.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    static {
       TAG = "k";
    }

    // Other names used by the screens.

    public ArrayList getItems() {
        // Alias for getAllItemsUnfiltered, so it includes inactive rows and applies no filter.
        return getAllItemsUnfiltered();
    }

    public ArrayList getItems(boolean filterBySaleTime) {
        // Alias for getAllItems, so no target is applied.
        return getAllItems(filterBySaleTime);
    }

    /**
     * Finds an item by a typed or scanned code: its barcode first, then its item id. Returns null
     * when nothing matches.
     */
    public MenuItem2 findByCode(String code) {
        // code is checked for null here, so a null code returns null without trying the item-id
        // fallback.
        Cursor cursor = null;
        MenuItem2 item = null;
        try {
            if (this.readDb == null || code == null) {
                return null;
            }
            String query = "SELECT DM_ITEM.ID AS  ID  , DM_ITEM.ACTIVE AS ACTIVE, ITEM_ID  , OTS_PRICE  , OTS_TAX  , TA_PRICE  , TA_TAX  , TIME_SALE_HOUR_DAY  , TIME_SALE_DATE_WEEK  , DM_ITEM.IMAGE_PATH AS IMAGE_PATH, ITEM_COLOR  , ITEM_ID_BAR_CODE , ITEM_ID_MAPPING  , DM_ITEM.ITEM_TYPE_ID AS ITEM_TYPE_ID , ITEM_NAME  ,IMAGE_PATH_THUMB  ,DM_ITEM.DESCRIPTION AS DESCRIPTION , CITY_NAME  ,VAT_TAX_RATE  ,IS_STOCK  ,APPLY_WITH_STORE  ,STOCK_QUANTITY  ,DM_ITEM.SORT AS SORT ,IS_EAT_WIDTH  ,UNIT_NAME  , UNIT_UID  , ITEM_CLASS_ID  , ITEM_CLASS_NAME  , UNIT_SECONDARY_UID  , UNIT_SECONDARY_NAME  , CUSTOMIZATION , REQUEST_KDS_BEFORE_DEL , EXTRA_DATA , CUSTOMIZATION_UID  , DM_ITEM.BRAND_UID AS BRAND_UID, DM_ITEM.COMPANY_UID AS COMPANY_UID, DM_ITEM.CITY_UID AS CITY_UID, DM_ITEM_TYPE.ID AS TYPE_UID , CUSTOMIZATION , DM_ITEM_TYPE.ITEM_TYPE_NAME AS ITEM_TYPE_NAME FROM DM_ITEM LEFT JOIN DM_ITEM_TYPE ON  DM_ITEM_TYPE.ITEM_TYPE_ID = DM_ITEM.ITEM_TYPE_ID WHERE ITEM_ID_BAR_CODE = ? ";
            cursor = this.readDb.rawQuery(query, new String[]{code});
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first barcode match is mapped; any further matching rows are ignored.
                item = cursorToItem(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        // The fallback also runs when the barcode query threw, because item is still null then.
        // getItemByCode opens its own cursor after this one is closed, and gives the last row
        // matching ITEM_ID.
        return item != null ? item : getItemByCode(code);
    }
}
