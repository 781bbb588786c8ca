/*
 * Tracks which item IDs are out of stock, for the current day only, in a dedicated preferences
 * store named "OUT_STOCK". Each out-of-stock ID is a key holding int 1, next to a
 * LAST_UPDATE_OUT_STOCK timestamp key. getInstance creates the singleton on first use; every later
 * call checks the date and wipes all IDs once the day of year changes. Both update methods replace
 * the whole set while keeping the timestamp, and isOutOfStock reads a single key.
 */
package com.norrevik.fabipda.bussiness;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.PrefsHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class OutOfStockTrackBussiness {
    private PrefsHelper storage;
    private ArrayList items = new ArrayList();
    private ArrayList pending = new ArrayList();

    /**
     * Expects a JSON array of strings, e.g. ["A1","B2"] gives [A1, B2]. Empty input gives an empty
     * list, and so does a parse error or a JSON null, because the exception from addAll(null) is
     * caught.
     */
    private ArrayList parseList(String rawValue) {
        ArrayList parsedList = new ArrayList();
        try {
            if (!TextUtils.isEmpty(rawValue)) {
                Type type = new TypeToken<List<String>>() {
                }.getType();
                Gson gson = new Gson();

                ArrayList temList = gson.fromJson(rawValue, type);


                parsedList.addAll(temList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsedList;
    }

    /**
     * The context is used only on the first call; later calls ignore it and just run the daily
     * reset check.
     */
    public static OutOfStockTrackBussiness getInstance(Context context) {
        if (instance == null) {
            instance = new OutOfStockTrackBussiness(context);
        } else {
            instance.resetIfNewDay();
        }

        return instance;
    }

    /**
     * Only DAY_OF_YEAR is compared, so a stored day 45 against today's day 46 resets, while the
     * same calendar day a year later does not. With no stored value, 0L is treated as a date in
     * 1970.
     */
    private void resetIfNewDay() {
        long lastDate = storage.getLong("LAST_UPDATE_OUT_STOCK", 0L);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(lastDate);

        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.DAY_OF_YEAR) != last.get(Calendar.DAY_OF_YEAR)) {
            // The new timestamp is written and read back, clearAll wipes every key, and the
            // timestamp is restored, so only the item IDs are removed.
            storage.putLong("LAST_UPDATE_OUT_STOCK", now.getTimeInMillis());
            long lastUpdate = storage.getLong("LAST_UPDATE_OUT_STOCK", 0L);
            storage.clearAll();
            storage.putLong("LAST_UPDATE_OUT_STOCK", lastUpdate);
        }
    }

    /**
     * IDs that were never stored default to 0, so they count as in stock.
     */
    public boolean isOutOfStock(String itemId) {
        return storage.getInt(itemId, 0) == 1;
    }

    /**
     * Replaces the whole set rather than adding to it, so an empty or unparsable string clears
     * every mark. Duplicate IDs simply write 1 again.
     */
    public void updateFromJson(String jsonList) {
        ArrayList temList = parseList(jsonList);
        long lastUpdate = storage.getLong("LAST_UPDATE_OUT_STOCK", 0L);
        storage.clearAll();
        storage.putLong("LAST_UPDATE_OUT_STOCK", lastUpdate);

        for (Iterator it = temList.iterator(); it.hasNext(); ) {
            String temId = (String) it.next();
            storage.putInt(temId, 1);
        }
    }

    /**
     * Same replacement as updateFromJson but from an in-memory list; any element that is not a
     * String throws ClassCastException partway through, after the old marks are already cleared.
     */
    public void updateFromList(ArrayList temList) {
        long lastUpdate = storage.getLong("LAST_UPDATE_OUT_STOCK", 0L);
        storage.clearAll();
        storage.putLong("LAST_UPDATE_OUT_STOCK", lastUpdate);
        for (Iterator it = temList.iterator(); it.hasNext(); ) {
            String temId = (String) it.next();
            storage.putInt(temId, 1);
        }
    }

    private static OutOfStockTrackBussiness instance;

    /**
     * Runs the daily reset check at construction as well as in getInstance.
     */
    public OutOfStockTrackBussiness(Context context) {
        storage = new PrefsHelper(context, "OUT_STOCK");
        DebugLog.logDebug("OutOfStockTrackBussiness", "Create only");
        resetIfNewDay();
    }


}
