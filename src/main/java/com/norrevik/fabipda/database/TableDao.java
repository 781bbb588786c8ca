/*
 * Reads and writes the DM_TABLE rows of the local SQLite database as DiningTable objects, through
 * one shared instance that holds a readable and a writable handle taken from DatabaseHelper when
 * it is built. Each query runs a raw SELECT, mostly LEFT JOINed to DM_AREA for the area name, and
 * turns each row into a DiningTable with cursorToTable, which fills optional fields only for the
 * columns that query returned. findById also looks through open sales in PM_SALE to attach the
 * transaction of a merged table group. replaceAll swaps the whole table list inside one
 * transaction, using tableToContentValues for each row. Query and write methods print and swallow
 * exceptions, so callers get empty, null or false results instead.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.DiningTable;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

public class TableDao {
    private DatabaseHelper helper;
    /**
     * Created lazily by getInstance; the Context passed on the first call is the one used from
     * then on.
     */
    private static TableDao instance;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private static String TAG = "w";

    /**
     * Accepts null because c stays null when a query is skipped or rawQuery throws before
     * assigning it.
     */
    private void closeCursor(Cursor c) {
        if (c != null)
            c.close();
    }

    public static TableDao getInstance(Context context) {
        if (instance == null) {
            instance = new TableDao(context);
        }
        return instance;
    }

    /**
     * Both handles are fetched once and reused by every method; the query methods check readDb for
     * null before querying.
     */
    private TableDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
        readDb = helper.obtainReadableDatabase();
        writeDb = helper.obtainWritableDatabase();
    }


    /**
     * The twelve DM_TABLE columns read first are read unconditionally, so every query must return
     * them; EXTRA_TABLE, AREA_NAME, SALE_ON_BOARD, TRAN_ID, EXTRA_DATA, TOTAL_AMOUNT and
     * LAST_ORDER are applied only when getColumnIndex finds them (not -1), which lets one mapper
     * serve the joined queries and the SELECT * in findById.
     */
    private DiningTable cursorToTable(Cursor cursor) {

        DiningTable table = new DiningTable();
        table.setTableId(cursor.getString(cursor.getColumnIndex("TABLE_ID")));
        table.setTableName(cursor.getString(cursor.getColumnIndex("TABLE_NAME")));
        table.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTIION")));
        table.setActive(cursor.getInt(cursor.getColumnIndex("ACTIVE")));
        table.setAreaId(cursor.getString(cursor.getColumnIndex("AREA_ID")));
        table.setBrandUid(cursor.getString(cursor.getColumnIndex("BRAND_UID")));
        table.setStoreUid(cursor.getString(cursor.getColumnIndex("STORE_UID")));
        table.setCompanyUid(cursor.getString(cursor.getColumnIndex("COMPANY_UID")));
        table.setId(cursor.getString(cursor.getColumnIndex("ID")));
        table.setAreaUid(cursor.getString(cursor.getColumnIndex("AREA_UID")));
        table.setSourceId(cursor.getString(cursor.getColumnIndex("SOURCE_ID")));
        table.setSort(cursor.getInt(cursor.getColumnIndex("SORT")));

        int extra = cursor.getColumnIndex("EXTRA_TABLE");
        if (extra != -1) table.setExtraData(cursor.getString(extra));

        int areaName = cursor.getColumnIndex("AREA_NAME");
        if (areaName != -1) table.setAreaName(cursor.getString(areaName));

        int saleOnBoard = cursor.getColumnIndex("SALE_ON_BOARD");
        if (saleOnBoard != -1) table.setSaleOnBoard(cursor.getInt(saleOnBoard));

        int tranId = cursor.getColumnIndex("TRAN_ID");
        // A row counts as having an order only when TRAN_ID holds a non-empty string; null or
        // empty leaves haveOrder at its default.
        if (tranId != -1) {
            if (!TextUtils.isEmpty(cursor.getString(tranId)))
                table.setHaveOrder(true);
        }

        // extra data, print flag
        int column = cursor.getColumnIndex("EXTRA_DATA");
        // EXTRA_DATA is parsed as SaleInfo JSON; a parse failure is printed and leaves saleInfo
        // null, so the print flag is set only for parsed data whose check-print count is above
        // zero.
        if (column != -1) {
            String data = cursor.getString(column);
            SaleInfo saleInfo = null;
            try {
                saleInfo = App.getInstance().getGson().fromJson(data, SaleInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (null != saleInfo && saleInfo.getNumberPrintCheckList() > 0)
                table.setPrint(true);
        }

        int amount = cursor.getColumnIndex("TOTAL_AMOUNT");
        if (amount != -1) table.setTotalAmount(cursor.getDouble(amount));

        int last = cursor.getColumnIndex("LAST_ORDER");
        // Only positive timestamps are copied, so a value of 0 or below leaves lastOrder unset.
        if (last != -1) {
            long createTime = cursor.getLong(last);
            if (createTime > 0) {
                table.setLastOrder(createTime);
            }
        }

        return table;
    }


    /**
     * Builds the insert values used by replaceAll; only DM_TABLE columns are written, so values
     * that come from joins or other tables (area name, sale-on-board, order and print flags,
     * totals) are not stored, and EXTRA_TABLE holds the output of toJsonExtraData.
     */
    public static ContentValues tableToContentValues(DiningTable table) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("TABLE_ID", table.getTableId());
        contentValues.put("TABLE_NAME", table.getTableName());
        contentValues.put("DESCRIPTIION", table.getDescription());
        contentValues.put("ACTIVE", table.getActive());
        contentValues.put("AREA_ID", table.getAreaId());
        contentValues.put("BRAND_UID", table.getBrandUid());
        contentValues.put("STORE_UID", table.getStoreUid());
        contentValues.put("COMPANY_UID", table.getCompanyUid());
        contentValues.put("SOURCE_ID", table.getSourceId());
        contentValues.put("AREA_UID", table.getAreaUid());
        contentValues.put("SORT", table.getSort());
        contentValues.put("ID", table.getId());
        contentValues.put("EXTRA_TABLE", table.toJsonExtraData());
        return contentValues;
    }

    /**
     * SQL errors are printed and swallowed; when called from replaceAll it runs inside that
     * transaction, so the delete is undone if the inserts fail.
     */
    public void deleteAll() {
        try {
            writeDb.execSQL("DELETE FROM DM_TABLE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every table, inactive ones included, and also tables whose AREA_ID has no DM_AREA
     * row (their AREA_NAME is then null), ordered by area id; no rows, a null readDb or a query
     * error all give an empty list.
     */
    public ArrayList<DiningTable> queryAll() {
        ArrayList<DiningTable> list = new ArrayList<>();
        Cursor c = null;
        try {
            if (readDb != null) {
                c = readDb.rawQuery("SELECT DM_TABLE.TABLE_ID   ,DM_TABLE.ID  , DM_TABLE.TABLE_NAME  , DM_TABLE.DESCRIPTIION  , DM_TABLE.ACTIVE  , DM_TABLE.AREA_ID  , DM_TABLE.BRAND_UID  , DM_TABLE.STORE_UID  , DM_TABLE.AREA_UID  , DM_TABLE.SOURCE_ID  , DM_TABLE.COMPANY_UID  ,  DM_TABLE.SORT  ,  DM_TABLE.EXTRA_TABLE  ,  DM_AREA.AREA_ID AS AREA_ID , DM_AREA.AREA_NAME AS AREA_NAME FROM DM_TABLE LEFT JOIN DM_AREA ON  DM_AREA.AREA_ID = DM_TABLE.AREA_ID ORDER BY DM_AREA.AREA_ID", null);
                if (c != null && c.getCount() > 0) {
                    list = new ArrayList<>();
                    if (c.moveToFirst()) {
                        do {
                            DiningTable table = cursorToTable(c);
                            list.add(table);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return list;
    }


    public ArrayList<DiningTable> queryActive() {
        ArrayList<DiningTable> list = new ArrayList<>();
        Cursor c = null;
        try {
            if (readDb != null) {
                // Because the area condition is in WHERE, tables without a matching DM_AREA row
                // are dropped despite the LEFT JOIN, since NULL never equals 1; rows are ordered
                // by area sort, area insertion order, area id, then table sort and table insertion
                // order.
                c = readDb.rawQuery("SELECT DM_TABLE.TABLE_ID   ,DM_TABLE.ID  , DM_TABLE.TABLE_NAME  , DM_TABLE.DESCRIPTIION  , DM_TABLE.ACTIVE  , DM_TABLE.AREA_ID  , DM_TABLE.BRAND_UID  , DM_TABLE.STORE_UID  , DM_TABLE.AREA_UID  , DM_TABLE.SOURCE_ID  , DM_TABLE.COMPANY_UID  ,  DM_TABLE.SORT  ,  DM_TABLE.EXTRA_TABLE  ,  DM_AREA.AREA_ID AS AREA_ID , DM_AREA.AREA_NAME AS AREA_NAME FROM DM_TABLE LEFT JOIN DM_AREA ON  DM_AREA.AREA_ID = DM_TABLE.AREA_ID WHERE DM_AREA.ACTIVE =1 AND DM_TABLE.ACTIVE=1 ORDER BY DM_AREA.SORT , DM_AREA.rowid , DM_AREA.AREA_ID ,DM_TABLE.SORT,DM_TABLE.rowid   ASC ", null);
                if (c != null && c.getCount() > 0) {
                    list = new ArrayList<>();
                    if (c.moveToFirst()) {
                        do {
                            DiningTable table = cursorToTable(c);
                            list.add(table);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return list;
    }

    public ArrayList<DiningTable> queryByName(String keyword) {
        ArrayList<DiningTable> list = new ArrayList<>();
        Cursor c = null;
        try {
            if (readDb != null) {
                // The keyword and each name get the same accent removal, trim and lower-casing,
                // and the comparison is done in Java over all active tables, so only whole-name
                // equality matches, never a substring.
                keyword = Utilities.removeVietnameseAccents(keyword).trim().toLowerCase();
                c = readDb.rawQuery("SELECT DM_TABLE.TABLE_ID   ,DM_TABLE.ID  , DM_TABLE.TABLE_NAME  , DM_TABLE.DESCRIPTIION  , DM_TABLE.ACTIVE  , DM_TABLE.AREA_ID  , DM_TABLE.BRAND_UID  , DM_TABLE.STORE_UID  , DM_TABLE.AREA_UID  , DM_TABLE.SOURCE_ID  , DM_TABLE.COMPANY_UID  ,  DM_TABLE.SORT  ,  DM_TABLE.EXTRA_TABLE  ,  DM_AREA.AREA_ID AS AREA_ID , DM_AREA.AREA_NAME AS AREA_NAME FROM DM_TABLE LEFT JOIN DM_AREA ON  DM_AREA.AREA_ID = DM_TABLE.AREA_ID WHERE   DM_TABLE.ACTIVE=1   ORDER BY DM_AREA.AREA_ID,DM_TABLE.SORT ASC", null);
                if (c != null && c.getCount() > 0) {
                    list = new ArrayList<>();
                    if (c.moveToFirst()) {
                        do {
                            DiningTable table = cursorToTable(c);
                            if (keyword.equals(Utilities.removeVietnameseAccents(table.getTableName()).trim().toLowerCase())) {
                                list.add(table);
                            }
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return list;
    }

    public ArrayList<DiningTable> queryByArea(String areaId) {
        ArrayList<DiningTable> list = new ArrayList<>();
        Cursor c = null;
        try {
            if (readDb != null) {
                // GROUP BY TABLE_ID keeps one row per table even if several DM_AREA rows share the
                // joined AREA_ID; AREA_ID is not re-aliased from DM_AREA here, so it comes from
                // DM_TABLE, and areaId is passed as a bound parameter.
                String sql = "SELECT DM_TABLE.TABLE_ID   ,DM_TABLE.ID  , DM_TABLE.TABLE_NAME  , DM_TABLE.DESCRIPTIION  , DM_TABLE.ACTIVE  , DM_TABLE.AREA_ID  , DM_TABLE.BRAND_UID  , DM_TABLE.STORE_UID  , DM_TABLE.AREA_UID  , DM_TABLE.SOURCE_ID  , DM_TABLE.COMPANY_UID ,   DM_TABLE.SORT  ,  DM_TABLE.EXTRA_TABLE  ,  DM_AREA.AREA_NAME  AS  AREA_NAME  FROM  DM_TABLE LEFT JOIN DM_AREA ON  DM_AREA.AREA_ID = DM_TABLE.AREA_ID WHERE DM_TABLE.AREA_ID = ? AND DM_TABLE.ACTIVE =1  GROUP BY DM_TABLE.TABLE_ID ORDER BY DM_TABLE.SORT ASC ,DM_TABLE.rowid";
                c = readDb.rawQuery(sql, new String[]{areaId});
                if (c != null && c.getCount() > 0)
                    if (c.moveToFirst()) {
                        do {
                            DiningTable table = cursorToTable(c);
                            list.add(table);
                        } while (c.moveToNext());
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return list;
    }

    /**
     * Unlike the other queries, returns null rather than an empty list when nothing matches,
     * readDb is null or the query fails, so callers must check for null.
     */
    public ArrayList<DiningTable> queryByNames(String ids[]) {
        ArrayList<DiningTable> list = null;
        Cursor c = null;
        try {
            if (readDb != null) {
                String idx = "";
                // one bind placeholder per name
                String marks = "";
                // Builds one placeholder per name, so three names give "?,?,?", and the ids array
                // itself supplies the bound values; idx only feeds the log line below.
                for (String id : ids) {
                    idx += "'" + id + "',";
                    marks += "?,";
                }
                DebugLog.logWarning(TAG, "IDS: " + idx);
                // The single "?" in IN (?) is replaced by the trimmed marks string; with an empty
                // array, substring(0, -1) throws and the catch makes the method return null.
                String sql = "SELECT  DM_TABLE.TABLE_ID   ,DM_TABLE.ID  , DM_TABLE.TABLE_NAME  , DM_TABLE.DESCRIPTIION  , DM_TABLE.ACTIVE  , DM_TABLE.AREA_ID  , DM_TABLE.BRAND_UID  , DM_TABLE.STORE_UID  , DM_TABLE.AREA_UID  , DM_TABLE.SOURCE_ID  , DM_TABLE.COMPANY_UID  ,  DM_TABLE.SORT  ,  DM_TABLE.EXTRA_TABLE  ,  DM_AREA.AREA_ID AS AREA_ID , DM_AREA.AREA_NAME AS AREA_NAME FROM DM_TABLE LEFT JOIN DM_AREA ON  DM_AREA.AREA_ID = DM_TABLE.AREA_ID WHERE TABLE_NAME IN (?)"
                        .replace("?", marks.substring(0, marks.length() - 1));
                c = readDb.rawQuery(sql, ids);
                if (c != null && c.getCount() > 0) {
                    list = new ArrayList<>();
                    if (c.moveToFirst()) {
                        do {
                            DiningTable table = cursorToTable(c);
                            list.add(table);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return list;
    }

    /**
     * An empty id returns a blank DiningTable and a null readDb returns null; if several rows
     * share the TABLE_ID the last one wins, and with no row the blank table is kept and still goes
     * through the merge lookup.
     */
    public DiningTable findById(String id) {

        DiningTable table = new DiningTable();
        if (TextUtils.isEmpty(id)) return table;
        if (readDb == null) return null;
        Cursor c = null;
        try {
            String sql = "SELECT *  FROM DM_TABLE WHERE TABLE_ID =?";
            c = readDb.rawQuery(sql, new String[]{id});
            DebugLog.logDebug(TAG, "Table " + sql + "/ " + c.getCount());
            if (c.moveToFirst()) {
                do {
                    table = cursorToTable(c);
                } while (c.moveToNext());
            }

            if (table != null) {
                // load transaction id
                String QUERY_SQL = "SELECT TRAN_ID,MERGE_TABLE FROM PM_SALE WHERE SALE_TYPE='OTS' AND STATUS = 0 AND MERGE_TABLE like ?  AND IS_EDITED = 0";
                // The first cursor must be closed here because c is reassigned and the finally
                // block only closes the second cursor.
                closeCursor(c);
                // LIKE '%id%' is only a rough prefilter over open, unedited OTS sales and also
                // matches ids that merely contain this one; the exact check below removes those.
                c = readDb.rawQuery(QUERY_SQL, new String[]{"%" + table.getTableId() + "%"});
                DebugLog.logDebug(TAG, "Query tble with merge  " + c.getCount());
                ArrayList<SaleOrder> list = new ArrayList<>();
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        do {
                            SaleOrder tmp = new SaleOrder();
                            tmp.setTranId(c.getString(c.getColumnIndex("TRAN_ID")));
                            tmp.setMergeTableId(c.getString(c.getColumnIndex("MERGE_TABLE")));
                            list.add(tmp);
                        } while (c.moveToNext());
                    }
                }

                // take the first open sale whose merged tables include this table
                for (SaleOrder tmp : list) {
                    // Wrapping both sides in commas makes the test exact per list item: with
                    // MERGE_TABLE "T10,T2" and table "T1", LIKE matched, but ",T10,T2," lacks
                    // ",T1,", so that sale is skipped.
                    if (("," + tmp.getMergeTableId() + ",").contains("," + table.getTableId() + ",")) {
                        table.setTranIdGroup(tmp.getTranId());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }

        return table;
    }


    /**
     * Thay thế 1 danh sách table mới
     */
    public boolean replaceAll(ArrayList<DiningTable> newTables) {
        // A null list returns true without touching the table, while an empty list clears it and
        // commits.
        boolean isSuccess = true;
        if (newTables == null) return true;

        try {
            // The delete and all inserts share one transaction: insertOrThrow makes a failed row
            // skip setTransactionSuccessful, so endTransaction rolls back to the previous rows and
            // false is returned.
            writeDb.beginTransaction();
            deleteAll();

            try {
                for (DiningTable p : newTables) {
                    ContentValues values = tableToContentValues(p);
                    writeDb.insertOrThrow("DM_TABLE", null, values);
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            } finally {
                writeDb.endTransaction();
            }

        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }


        return isSuccess;
    }

    /**
     * Same result as queryAll, so inactive tables are included.
     */
    public ArrayList<DiningTable> getTables() {
        return queryAll();
    }
}
