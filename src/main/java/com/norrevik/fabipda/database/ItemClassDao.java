/*
 * Keeps the DM_ITEM_CLASS table in the local SQLite database in step with ItemClass objects. One
 * shared instance holds a readable and a writable handle taken from DatabaseHelper. fromCursor
 * maps a row into an ItemClass by column name, and toContentValues does the reverse for inserts.
 * replaceAll deletes the old rows and inserts the new list inside one transaction, so the old rows
 * stay unless every insert succeeds.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.item.ItemClass;

import java.util.ArrayList;

/**
 * Class dao quản lý các phương thức liên quan đến item class.
 */

public class ItemClassDao {
    /**
     * Created on the first getInstance call and reused after that; the handles come from the
     * Context given to that first call, and later Contexts are ignored.
     */
    private static ItemClassDao instance;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private ItemClassDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }

    public static ItemClassDao getInstance(Context context) {
        if (instance == null) {
            instance = new ItemClassDao(context);
        }
        return instance;
    }

    /**
     * Convert từ cursor sang đối tượng ItemClass.
     */
    private ItemClass fromCursor(Cursor cur) {
        // Reads only the row the cursor points at, so the caller must have moved it to a valid row
        // first; columns are found by name, so the column order of SELECT * does not matter.
        ItemClass itemClass = new ItemClass();
        itemClass.setItemClassId(cur.getString(cur.getColumnIndex("ITEM_CLASS_ID")));
        itemClass.setItemClassName(cur.getString(cur.getColumnIndex("ITEM_CLASS_NAME")));
        itemClass.setActive(cur.getInt(cur.getColumnIndex("ACTIVE")));
        itemClass.setBrandId(cur.getString(cur.getColumnIndex("BRAND_ID")));
        itemClass.setCompanyId(cur.getString(cur.getColumnIndex("COMPANY_ID")));
        return itemClass;
    }

    /**
     * Cast từ đối tượng ItemClass sang ContentValues để insert hoặc update vào DB.
     */
    public static ContentValues toContentValues(ItemClass itemClass) {
        ContentValues values = new ContentValues();
        values.put("ITEM_CLASS_ID", itemClass.getItemClassId());
        values.put("ITEM_CLASS_NAME", itemClass.getItemClassName());
        values.put("ACTIVE", itemClass.getActive());
        values.put("BRAND_ID", itemClass.getBrandId());
        values.put("COMPANY_ID", itemClass.getCompanyId());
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
     * Xóa hết các bản ghi lưu danh sách item class.
     */
    public void clearItemClasses() {
        try {
            // Runs on writeDb, so inside replaceAll's transaction the delete is undone if the
            // transaction is not marked successful. Errors are only printed, so callers cannot
            // tell that the delete failed.
            writeDb.execSQL("DELETE FROM DM_ITEM_CLASS");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lấy ra danh sách item class.
     */
    public ArrayList getItemClasses() {
        // A list is always returned: it is empty when readDb is null, the table is empty or the
        // query fails, and it holds the rows read so far if mapping fails partway.
        ArrayList itemClasses = new ArrayList<>();

        Cursor cur = null;
        try {
            if (readDb != null) {
                cur = readDb.rawQuery("SELECT * FROM DM_ITEM_CLASS", null);
                if (cur != null && cur.getCount() > 0) {
                    itemClasses = new ArrayList<>();
                    if (cur.moveToFirst()) {
                        do {
                            itemClasses.add(fromCursor(cur));
                        } while (cur.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cur);
        }
        return itemClasses;
    }

    /**
     * Ghi đè danh sách item class cũ trong database bằng danh sách item class mới.
     */
    public void replaceAll(ArrayList itemClasses) {
        if (itemClasses == null) {
            return;
        }
        try {
            // Example: with 3 stored rows and a new list of 2, the delete and both inserts commit
            // together; if the second insertOrThrow throws, setTransactionSuccessful is skipped
            // and endTransaction rolls back, leaving the original 3 rows.
            writeDb.beginTransaction();

            clearItemClasses();

            /** Ghi đè mới*/
            try {
                for (ItemClass item : (ArrayList<ItemClass>) itemClasses) {
                    ContentValues values = toContentValues(item);
                    writeDb.insertOrThrow("DM_ITEM_CLASS", null, values);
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
