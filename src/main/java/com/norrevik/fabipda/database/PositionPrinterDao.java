/*
 * Mirrors the DM_POSITION_PRINTER table in the local SQLite database for PrinterPositionInfo
 * objects. One shared instance keeps readable and writable handles from DatabaseHelper. fromCursor
 * and toContentValues map the same six columns in each direction. getPositions reads the whole
 * table, getPositionById reads the rows for one position id, and replaceAll swaps the whole table
 * inside one transaction.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.printer.PrinterPositionInfo;

import java.util.ArrayList;

/**
 * Class dao quản lý các phương thức liên quan đến position printer.
 */

public class PositionPrinterDao {
    /**
     * Created on the first getInstance call and reused; later Contexts are ignored.
     */
    private static PositionPrinterDao instance;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private PositionPrinterDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }

    public static PositionPrinterDao getInstance(Context context) {
        if (instance == null) {
            instance = new PositionPrinterDao(context);
        }
        return instance;
    }

    /**
     * Convert từ cursor sang đối tượng PrinterPositionInfo.
     */
    private PrinterPositionInfo fromCursor(Cursor cur) {
        // The cursor must already be on a row; every column, ID included, is read as a string.
        PrinterPositionInfo positionPrinter = new PrinterPositionInfo();
        positionPrinter.setPositionId(cur.getString(cur.getColumnIndex("POSITION_ID")));
        positionPrinter.setPositionName(cur.getString(cur.getColumnIndex("POSITION_NAME")));
        positionPrinter.setListItemTypeId(cur.getString(cur.getColumnIndex("LIST_ITEM_TYPE_ID")));
        positionPrinter.setBrandUid(cur.getString(cur.getColumnIndex("BRAND_UID")));
        positionPrinter.setCompanyUid(cur.getString(cur.getColumnIndex("COMPANY_UID")));
        positionPrinter.setId(cur.getString(cur.getColumnIndex("ID")));
        return positionPrinter;
    }

    /**
     * Cast từ đối tượng PrinterPositionInfo sang ContentValues để insert hoặc update vào DB.
     */
    public static ContentValues toContentValues(PrinterPositionInfo positionPrinter) {
        ContentValues values = new ContentValues();
        // The keys mirror the names fromCursor reads, so a stored object reads back with the same
        // six fields.
        values.put("POSITION_ID", positionPrinter.getPositionId());
        values.put("POSITION_NAME", positionPrinter.getPositionName());
        values.put("LIST_ITEM_TYPE_ID", positionPrinter.getListItemTypeId());
        values.put("BRAND_UID", positionPrinter.getBrandUid());
        values.put("COMPANY_UID", positionPrinter.getCompanyUid());
        values.put("ID", positionPrinter.getId());
        return values;
    }

    /**
     * Đóng cursor.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Xóa hết các bản ghi lưu danh sách position printer.
     */
    public void clearPositions() {
        try {
            // Runs on writeDb, so within replaceAll's transaction this delete is rolled back if
            // the inserts fail. Errors are only printed.
            writeDb.execSQL("DELETE FROM DM_POSITION_PRINTER");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lấy ra danh sách position printer.
     */
    public ArrayList getPositions() {
        // Empty when readDb is null, the table has no rows or the query fails. If mapping fails
        // partway, the rows read so far are returned.
        ArrayList positionPrinters = new ArrayList<>();

        Cursor cur = null;
        try {
            if (readDb != null) {
                cur = readDb.rawQuery("SELECT * FROM DM_POSITION_PRINTER",
                        null);
                if (cur != null && cur.getCount() > 0) {
                    positionPrinters = new ArrayList<>();
                    if (cur.moveToFirst()) {
                        do {
                            positionPrinters.add(fromCursor(cur));
                        } while (cur.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return positionPrinters;
    }

    /**
     * Lấy position printer bằng positionId, trả về null nếu chưa mở được database.
     */
    public PrinterPositionInfo getPositionById(String positionId) {
        // A query that matches nothing, or that fails, returns this fresh empty object rather than
        // null. Only a closed readDb gives null.
        PrinterPositionInfo positionPrinter = new PrinterPositionInfo();
        Cursor cur = null;
        try {
            if (readDb != null) {
                String query = "SELECT * FROM DM_POSITION_PRINTER WHERE POSITION_ID = ?";
                cur = readDb.rawQuery(query, new String[]{positionId});
                if (cur != null && cur.moveToFirst()) {
                    // Each matching row overwrites the last one, so with duplicate POSITION_IDs
                    // the row returned last by the cursor wins. The query has no ORDER BY, so
                    // which row that is is not fixed here.
                    do {
                        positionPrinter = fromCursor(cur);
                    } while (cur.moveToNext());
                }
            } else {
                // Returning inside try still runs finally; cur is null at this point, and
                // closeCursor skips it.
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return positionPrinter;
    }

    /**
     * Ghi đè danh sách position printer cũ trong database bằng danh sách position printer mới.
     */
    public void replaceAll(ArrayList positionPrinters) {
        if (positionPrinters == null) {
            return;
        }
        try {
            // The delete in clearPositions and all inserts run on writeDb inside this transaction,
            // so they commit together or not at all.
            writeDb.beginTransaction();

            clearPositions();

            // Ghi đè mới
            try {
                for (PrinterPositionInfo positionPrinter : (ArrayList<PrinterPositionInfo>)
                        positionPrinters) {
                    ContentValues values = toContentValues(positionPrinter);
                    // insertOrThrow throws on a failed row. That jumps to the catch before
                    // setTransactionSuccessful, so endTransaction rolls back and the old rows
                    // remain. Example: replacing 4 stored rows with 3 new ones where the third
                    // fails leaves the 4 original rows.
                    writeDb.insertOrThrow("DM_POSITION_PRINTER", null,
                            values);
                }
                writeDb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                writeDb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
