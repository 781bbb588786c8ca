/*
 * Stores printer configurations in the DM_PRINTER table of the app's SQLite database and maps them
 * to and from PrinterDevice objects. One lazily created instance holds a readable and a writable
 * handle from the shared DatabaseHelper. Reads go through readDb and then row by row through
 * readPrinter, while writes build their values with toContentValues and go through writeDb.
 * DEVICE_ID is the key for single-row delete, save and update, and replaceAll swaps the whole
 * table inside one transaction. Every public method catches and prints its own exceptions, so
 * callers get an empty list or no change instead of an error.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.app.App;

import app.model.printer.PrinterDevice;

import java.util.ArrayList;

public class PrinterDao {

    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;
    private DatabaseHelper helper;

    private static PrinterDao instance;

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * context only matters the first time.
     */
    public static PrinterDao getInstance(Context context) {
        if (instance == null) {
            instance = new PrinterDao(context);
        }
        return instance;
    }

    /**
     * Builds a PrinterDevice from the cursor's current row, looking each column up by name, so the
     * cursor must already sit on a row and the names must match those written by toContentValues.
     * USEPRINTORDER is read as an int and passed to setPrintOrderFromInt, which pairs with
     * getPrintOrderInt on the write side.
     */
    private PrinterDevice readPrinter(Cursor cursor) {
        PrinterDevice temp = new PrinterDevice();
        temp.setPrinterDeviceId(cursor.getString(cursor.getColumnIndex("DEVICE_ID")));
        temp.setPrinterName(cursor.getString(cursor.getColumnIndex("NAME_PRINTER")));

        temp.setPrinterType(cursor.getString(cursor.getColumnIndex("TYPE_PRINTER")));
        temp.setTypeName(cursor.getString(cursor.getColumnIndex("TYPE_PRINT")));


        temp.setProductId(cursor.getInt(cursor.getColumnIndex("PRODUCTID")));
        temp.setVendorId(cursor.getInt(cursor.getColumnIndex("VENDORID")));
        temp.setIndexPrinter(cursor.getInt(cursor.getColumnIndex("INDEXUSBPRINT")));
        temp.setPrintOrderFromInt(cursor.getInt(cursor.getColumnIndex("USEPRINTORDER")));
        temp.setIp(cursor.getString(cursor.getColumnIndex("IP")));
        temp.setPort(cursor.getInt(cursor.getColumnIndex("PORT")));
        temp.setExtraDataJson(cursor.getString(cursor.getColumnIndex("EXTRA_DATA")));
        return temp;
    }

    /**
     * Puts all eleven columns, DEVICE_ID included, so the same values serve both a fresh insert
     * and a full-row update.
     */
    public static ContentValues toContentValues(PrinterDevice printerDevice) {
        ContentValues value = new ContentValues();
        value.put("DEVICE_ID", printerDevice.getPrinterDeviceId());
        value.put("NAME_PRINTER", printerDevice.getPrinterName());
        value.put("TYPE_PRINTER", printerDevice.getPrinterType());
        value.put("TYPE_PRINT", printerDevice.getType());
        value.put("PRODUCTID", printerDevice.getProductId());
        value.put("VENDORID", printerDevice.getVendorId());
        value.put("INDEXUSBPRINT", printerDevice.getIndexPrinter());
        value.put("USEPRINTORDER", printerDevice.getPrintOrderInt());
        value.put("IP", printerDevice.getIp());
        value.put("PORT", printerDevice.getPort());
        value.put("EXTRA_DATA", printerDevice.getExtraDataJson());
        return value;
    }

    /**
     * When called from replaceAll it runs inside that transaction, so its delete is undone if the
     * refill fails.
     */
    public void deleteAll() {
        try {
            String strSQL = "DELETE FROM DM_PRINTER";
            writeDb.execSQL(strSQL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * String.valueOf turns a null id into the text "null", so a null argument only removes rows
     * whose DEVICE_ID is that literal string, not rows with a NULL id.
     */
    public void deleteByDeviceId(String deviceId) {
        try {
            String strSQL = "DEVICE_ID = ?";
            writeDb.delete("DM_PRINTER", strSQL, new String[]{String.valueOf(deviceId)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Returns every row, or an empty list when readDb is null, the table has no rows or the query
     * fails. If reading fails partway, the rows read so far are still returned because the catch
     * falls through to the final return.
     */
    public ArrayList getPrinters() {
        ArrayList temp = new ArrayList<>();
        Cursor cursor = null;

        try {
            if (readDb == null) {
                return temp;
            }
            String strSQL = "SELECT * FROM DM_PRINTER";
            cursor = readDb.rawQuery(strSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                temp = new ArrayList<>();

                if (cursor.moveToFirst()) {
                    do {
                        PrinterDevice category = readPrinter(cursor);
                        temp.add(category);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return temp;
    }

    /**
     * Same scan as getPrinters, but keeps only devices whose isPrintOrder is true after
     * readPrinter has applied USEPRINTORDER. The filtering happens in Java after each row is read,
     * not in the SQL.
     */
    public ArrayList getActivePrinters() {
        ArrayList temp = new ArrayList<>();
        Cursor cursor = null;

        try {
            if (readDb == null) {
                return temp;
            }
            String strSQL = "SELECT * FROM DM_PRINTER";
            cursor = readDb.rawQuery(strSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                temp = new ArrayList<>();

                if (cursor.moveToFirst()) {
                    do {
                        PrinterDevice category = readPrinter(cursor);
                        if (category.isPrintOrder()) {
                            temp.add(category);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return temp;
    }

    /**
     * Gives the same result as getPrinters, including the empty-list and partial-result cases.
     */
    public ArrayList loadPrinters() {
        ArrayList temp = new ArrayList<>();
        Cursor cursor = null;

        try {
            if (readDb == null) {
                return temp;
            }
            String strSQL = "SELECT * FROM DM_PRINTER";
            cursor = readDb.rawQuery(strSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                temp = new ArrayList<>();

                if (cursor.moveToFirst()) {
                    do {
                        PrinterDevice category = readPrinter(cursor);
                        temp.add(category);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return temp;
    }

    /**
     * Acts as a replace keyed by DEVICE_ID: existing rows with that id are removed, then the new
     * row is inserted, with the two steps running outside any transaction.
     */
    public void savePrinter(PrinterDevice printerDevice) {
        try {
            ContentValues values = toContentValues(printerDevice);
            deleteByDeviceId(printerDevice.getPrinterDeviceId());
            writeDb.insert("DM_PRINTER", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * A null list leaves the table untouched. The delete and all inserts share one transaction.
     * insertOrThrow makes a failed insert throw, and an element that is not a PrinterDevice throws
     * on the cast. Either case skips setTransactionSuccessful, so endTransaction rolls back the
     * delete as well and the old printers remain.
     */
    public void replaceAll(ArrayList printerDevices) {
        if (printerDevices == null) {
            return;
        }

        try {
// mo transaction
            writeDb.beginTransaction();
            deleteAll();
            try {
// loop from list
                for (Object object : printerDevices) {
                    PrinterDevice printer = (PrinterDevice) object;
                    ContentValues values = toContentValues(printer);
                    writeDb.insertOrThrow("DM_PRINTER", null, values);
                }
// success
                writeDb.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                writeDb.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Overwrites every column of the rows that match the device's DEVICE_ID. If no row matches,
     * nothing is written and, unlike savePrinter, no row is added.
     */
    public void updatePrinter(PrinterDevice printerDevice) {
        try {
            ContentValues values = toContentValues(printerDevice);
            // update by device id
            String strSQL = "DEVICE_ID = ?";
            writeDb.update("DM_PRINTER", values, strSQL, new String[]{printerDevice.getPrinterDeviceId()});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private PrinterDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
        readDb = helper.obtainReadableDatabase();
        writeDb = helper.obtainWritableDatabase();
    }

    /**
     * Code of this device, which the printers stored here belong to.
     */
    public String getDeviceId() {
        return App.getInstance().getDevice().getDeviceCode();
    }
}
