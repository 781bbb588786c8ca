/*
 * Mirrors the DM_ITEM_TYPE table in the local SQLite database for DmItemType objects. One shared
 * instance keeps readable and writable handles taken from DatabaseHelper. fromCursor and
 * toContentValues map the same fifteen columns, one in each direction. getItemTypes returns only
 * non-material types in SORT order. replaceAll swaps the whole table inside one transaction, and
 * its boolean result tells whether the new rows were committed.
 */
package com.norrevik.fabipda.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norrevik.fabipda.model.item.DmItemType;

import java.util.ArrayList;

/**
 * Class dao quản lý các phương thức liên quan đến loại items.
 */

public class ItemTypeDao {
    /**
     * Built by the first getInstance call and reused after that; the Context given to later calls
     * is ignored.
     */
    private static ItemTypeDao instance;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase readDb;
    private SQLiteDatabase writeDb;

    private ItemTypeDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        readDb = dbHelper.obtainReadableDatabase();
        writeDb = dbHelper.obtainWritableDatabase();
    }

    public static ItemTypeDao getInstance(Context context) {
        if (instance == null) {
            instance = new ItemTypeDao(context);
        }
        return instance;
    }

    /**
     * Convert từ cursor sang đối tượng DmItemType.
     */
    private DmItemType fromCursor(Cursor cur) {
        // Needs a cursor already placed on a row; IS_MATERIAL, SORT and ACTIVE are read as ints
        // and every other column as a string.
        DmItemType itemType = new DmItemType();
        itemType.setId(cur.getString(cur.getColumnIndex("ID")));
        itemType.setItemTypeId(cur.getString(cur.getColumnIndex("ITEM_TYPE_ID")));
        itemType.setItemTypeName(cur.getString(cur.getColumnIndex("ITEM_TYPE_NAME")));
        itemType.setItemTypeParentId(cur.getString(cur.getColumnIndex("ITEM_TYPE_PARENT_ID")));
        itemType.setItemTypeColor(cur.getString(cur.getColumnIndex("ITEM_TYPE_COLOR")));
        itemType.setIsMaterial(cur.getInt(cur.getColumnIndex("IS_MATERIAL")));
        itemType.setPrintNameMenu(cur.getString(cur.getColumnIndex("PRINT_NAME_MENU")));
        itemType.setImagePath(cur.getString(cur.getColumnIndex("IMAGE_PATH")));
        itemType.setSort(cur.getInt(cur.getColumnIndex("SORT")));
        itemType.setActive(cur.getInt(cur.getColumnIndex("ACTIVE")));
        itemType.setBrandUid(cur.getString(cur.getColumnIndex("BRAND_UID")));
        itemType.setCompanyUid(cur.getString(cur.getColumnIndex("COMPANY_UID")));
        itemType.setDescription(cur.getString(cur.getColumnIndex("DESCRIPTION")));
        itemType.setListItemId(cur.getString(cur.getColumnIndex("LIST_ITEMID")));
        itemType.setListPositionPrinterId(cur.getString(cur.getColumnIndex("LIST_POSITION_PRINTER_ID")));
        return itemType;
    }

    /**
     * Cast từ đối tượng DmItemType sang ContentValues để insert hoặc update vào DB.
     */
    public static ContentValues toContentValues(DmItemType itemType) {
        // Static and public, so it needs no instance. Its keys must match the column names
        // fromCursor reads, or that field is lost on a write-then-read round trip.
        ContentValues values = new ContentValues();
        values.put("ID", itemType.getId());
        values.put("ITEM_TYPE_ID", itemType.getItemTypeId());
        values.put("ITEM_TYPE_NAME", itemType.getItemTypeName());
        values.put("ITEM_TYPE_PARENT_ID", itemType.getItemTypeParentId());
        values.put("ITEM_TYPE_COLOR", itemType.getItemTypeColor());
        values.put("IS_MATERIAL", itemType.getIsMaterial());
        values.put("PRINT_NAME_MENU", itemType.getPrintNameMenu());
        values.put("IMAGE_PATH", itemType.getImagePath());
        values.put("SORT", itemType.getSort());
        values.put("ACTIVE", itemType.getActive());
        values.put("BRAND_UID", itemType.getBrandUid());
        values.put("DESCRIPTION", itemType.getDescription());
        values.put("COMPANY_UID", itemType.getCompanyUid());
        values.put("LIST_POSITION_PRINTER_ID", itemType.getListPositionPrinterId());
        values.put("LIST_ITEMID", itemType.getListItemId());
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
     * Xóa hết các bản ghi lưu danh sách thể loại item.
     */
    public void clearItemTypes() {
        try {
            // Because it runs on writeDb, the delete joins replaceAll's transaction and is rolled
            // back with it. Failures are only printed.
            writeDb.execSQL("DELETE FROM DM_ITEM_TYPE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lấy ra danh sách thể loại item.
     */
    public ArrayList getItemTypes() {
        // Empty when readDb is null, no row matches or the query fails. Example: after storing
        // three types with IS_MATERIAL 0, 1 and 0, this returns the two zero rows, ordered by SORT
        // from low to high.
        ArrayList itemClasses = new ArrayList<>();

        Cursor cur = null;
        try {
            if (readDb != null) {
                cur = readDb.rawQuery("SELECT * FROM DM_ITEM_TYPE WHERE IS_MATERIAL =0 ORDER BY SORT ASC", null);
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
     * Ghi đè danh sách thể loại item cũ trong database bằng danh sách thể loại item mới.
     */
    public boolean replaceAll(ArrayList itemTypes) {
        // A null list counts as nothing to do: it is reported as success and the stored rows are
        // left untouched. An empty list instead clears the table and commits.
        if (itemTypes == null) {
            return true;
        }
        try {
            writeDb.beginTransaction();

            clearItemTypes();

            /** Ghi đè mới*/
            try {
                for (DmItemType item : (ArrayList<DmItemType>) itemTypes) {
                    ContentValues values = toContentValues(item);
                    // insert signals failure by returning -1 instead of throwing. Returning false
                    // here still runs the finally block, and since setTransactionSuccessful was
                    // not reached, endTransaction rolls back the delete and any earlier inserts.
                    if (writeDb.insert("DM_ITEM_TYPE", null, values) == -1) {
                        return false;
                    }
                }
                writeDb.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                writeDb.endTransaction();
            }
        } catch (Exception e) {
            // Reached when beginTransaction itself fails; nothing has been changed at that point.
            e.printStackTrace();
            return false;
        }
    }
}
