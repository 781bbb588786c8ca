/*
 * Holds in-memory lookups for units, sale sources (option groups), items, payment methods and
 * buffet items, and answers the buffet questions a sale raises: which buffets it holds, which
 * buffet items may be offered and which options those buffets carry. Units and sources load in the
 * constructor, buffet items only through initialize, reloadBuffetItems or loadBuffetItems, while
 * items and payment methods fill in lazily on first lookup. Buffet ids travel on a sale as one
 * comma-terminated string such as "A,B,", which addBuffetItem extends and getOptionsForItems and
 * containsOption split. Several public methods at the end are second names that forward to the
 * lookups above.
 */
package com.norrevik.fabipda.bussiness;

import android.text.TextUtils;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.PaymentMethodDao;
import com.norrevik.fabipda.database.SourceDao;
import com.norrevik.fabipda.database.UnitDao;
import com.norrevik.fabipda.model.ProductUnit;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import salemodel.SaleSource;

public class GlobalDataManager {

    private SourceDao sourceDao;
    private UnitDao unitDao;
    private ItemDatabase itemDatabase;
    private PaymentMethodDao paymentMethodDao;

    /**
     * Raw maps keyed by id strings, so every read casts its value back to the model type.
     */
    private Map unitMap;
    private Map optionGroupMap;
    private Map itemCache;
    /**
     * Holds only items whose isBuffetItem is true, keyed by item id; it stays empty until buffet
     * items are loaded.
     */
    private Map buffetItemMap;
    private Map paymentMethodCache;

    /**
     * Used by both the constructor and initialize, so calling initialize after construction reads
     * units and sources a second time.
     */
    private void loadCaches() {
        reloadUnits();
        reloadOptionGroups();
    }

    // Rebuild the sale's buffet id list from its details
    public boolean checkBuffetItems(SaleOrder dmSale) {
        // Clears the buffet ids first so they are rebuilt only from the details present now; a
        // buffet detail that was removed therefore drops out.
        dmSale.getExtraData().setBuffetIds("");
        boolean res = false;
        // For each detail whose item is a loaded buffet, addBuffetItem appends it once. The result
        // is true when at least one such detail exists, even if buffet mode stops addBuffetItem
        // from appending.
        for (DmSaleDetail dmSaleDetai : (ArrayList<DmSaleDetail>) dmSale.getSaleDetailsList()) {
            MenuItem2 item = (MenuItem2) buffetItemMap.get(dmSaleDetai.getItemId());
            if (item != null) {
                addBuffetItem(dmSale, dmSaleDetai);
                res = true;
            }
        }

        if (res == false) {
            dmSale.getExtraData().setBuffetIds("");
        }
        DebugLog.logDebug("GlobalDataBussiness", "checkInitBuffetItemWithPDA " + dmSale.getExtraDataKey() + "/ " + res);
        return res;
    }

    /**
     * Appends the detail's buffet item id plus a trailing comma unless it is already listed. With
     * the key "A," and buffet B, the result is "A,B,"; with buffet A again, nothing changes. It
     * does nothing when buffet mode is 0 or the item is not a loaded buffet.
     */
    public void addBuffetItem(SaleOrder dmSale, DmSaleDetail dmSaleDetail) {
        if (App.getInstance().getDataStore().getStoreConfig().getBuffetMode() == 0) return;

        MenuItem2 item = (MenuItem2) buffetItemMap.get(dmSaleDetail.getItemId());
        final String itemKey = dmSale.getExtraDataKey();
        if (TextUtils.isEmpty(itemKey)) {
            if (item != null) {
                dmSale.getExtraData().setBuffetIds(itemKey + item.getItemId() + ",");
            }
        } else {
            if (item != null) {
                // The trailing comma yields no empty last element because String.split drops
                // trailing empty strings, so "A,B," splits to A and B.
                String[] items = dmSale.getExtraDataKey().split(",");
                ArrayList<String> itemList = new ArrayList<String>(Arrays.asList(items));

                if (itemList.indexOf(item.getItemId()) == -1) {
                    dmSale.getExtraData().setBuffetIds(itemKey + item.getItemId() + ",");
                }
            }
        }

        DebugLog.logDebug("GlobalDataBussiness", "checkInitBuffetItemWithPDA " + dmSale.getExtraDataKey() + "/ ");
    }


    /**
     * Filters the loaded buffet items rather than all items, keeping active ones that are offered
     * for the sale's delivery source and are within their sale time. The result order follows the
     * HashMap, so it is unspecified.
     */
    public Collection getBuffetItems(SaleOrder dmSale) {
        ArrayList<MenuItem2> items = new ArrayList<>(buffetItemMap.values());
        ArrayList<MenuItem2> results = new ArrayList<>();
        for (MenuItem2 item : items) {
            if (item.getActive() == 0) continue;
            if (item.isAvailableFor(dmSale.getSourceDeli()) && item.isWithinSaleTime()) {
                results.add(item);
            }
        }
        return results;
    }

    /**
     * Read-through cache over the item database, keyed by item code. Only hits are stored, so an
     * unknown code queries the database on every call.
     */
    public MenuItem2 findItem(String itemId) {
        MenuItem2 item = (MenuItem2) itemCache.get(itemId);
        if (item != null) {
            return item;
        }
        item = itemDatabase.getItemByCode(itemId);
        if (item != null) {
            itemCache.put(itemId, item);
        }

        return item;
    }

    /**
     * Same read-through pattern as findItem. A missing payment method is never cached and is
     * looked up again each time.
     */
    public PaymentMethod findPaymentMethod(String paymentId) {
        PaymentMethod res = (PaymentMethod) paymentMethodCache.get(paymentId);
        if (res != null) {
            return res;
        }
        res = paymentMethodDao.findPaymentMethodById(paymentId);
        if (res != null) {
            paymentMethodCache.put(paymentId, res);
        }
        return res;
    }

    /**
     * Returns the concatenated option lists of every listed buffet that is loaded. For "A,B,"
     * where A lists [x] and B lists [x, y], the result is [x, x, y], so duplicates are kept. It is
     * empty when buffet mode is 0 or no ids are given.
     */
    public ArrayList getOptionsForItems(String buffetIds) {

        ArrayList<String> extraItems = new ArrayList<>();
        if (App.getInstance().getDataStore().getStoreConfig().getBuffetMode() == 0) {
            return extraItems;
        }

        if (TextUtils.isEmpty(buffetIds)) {
            return extraItems;
        }

        String[] querySubItems = buffetIds.split(",");

        for (String buffetId : querySubItems) {
            MenuItem2 item = (MenuItem2) buffetItemMap.get(buffetId);
            if (item != null) {
                extraItems.addAll(item.getExtraData().getOptionList());
            }
        }
        return extraItems;
    }

    public SaleSource getOptionGroup(String optionId) {
        return (SaleSource) optionGroupMap.get(optionId);
    }


    /**
     * Returns the unit id stored in the ProductUnit, not a display name, and "" when the item or
     * its unit is unknown.
     */
    public String getItemUnitName(MenuItem2 item) {
        String name = "";
        if (item != null) {
            ProductUnit unit = (ProductUnit) unitMap.get(item.getUnitUid());
            if (unit != null) {
                name = unit.getUnitId();
            }
        }
        return name;
    }

    public String getItemUnitNameById(String item) {
        return getItemUnitName(findItem(item));
    }

    /**
     * Reads the item straight from the database, bypassing itemCache, and resolves its secondary
     * unit id through unitMap. It returns "" when either lookup fails.
     */
    public String getItemGroupName(String itemId) {
        String name = "";
        MenuItem2 item = itemDatabase.getItemByCode(itemId);
        if (item != null) {
            ProductUnit unit = (ProductUnit) unitMap.get(item.getSecondaryUnitId());
            if (unit != null) {
                name = unit.getUnitId();
            }
        }
        return name;
    }

    /**
     * True as soon as one loaded buffet in the comma-separated list carries saleOption in its
     * option list. Ids of buffets that are not loaded are skipped. With "A,B," where only B lists
     * the option, the loop returns true at B.
     */
    public boolean containsOption(String saleOption, String itemId) {
        boolean res = false;
        if (TextUtils.isEmpty(itemId)) {
            return res;
        }

        String[] items = itemId.split(",");
        for (String item : items) {
            MenuItem2 menuItemInfo = (MenuItem2) buffetItemMap.get(item);
            if (menuItemInfo != null) {
                if (menuItemInfo.getExtraData().getOptionList().indexOf(saleOption) != -1) {
                    res = true;
                } else {
                    res = false;
                }

            }

            if (res) {
                return res;
            }
        }
        return false;
    }

    /**
     * The maps must exist before loadCaches runs, because the reload methods clear and fill them.
     */
    public GlobalDataManager() {
        sourceDao = SourceDao.getInstance(App.getInstance());
        unitDao = UnitDao.getInstance(App.getInstance());
        itemDatabase = ItemDatabase.getInstance(App.getInstance());
        paymentMethodDao = PaymentMethodDao.getInstance(App.getInstance());

        unitMap = new HashMap();
        optionGroupMap = new HashMap();
        itemCache = new HashMap();
        buffetItemMap = new HashMap();
        paymentMethodCache = new HashMap();

        loadCaches();
    }

    public void loadBuffetItems(ArrayList items) {
        // Replaces the whole buffet map; non-buffet items in the input are dropped.
        buffetItemMap.clear();
        for (MenuItem2 buffetItem : (ArrayList<MenuItem2>) items) {
            if (buffetItem.isBuffetItem()) {
                buffetItemMap.put(buffetItem.getItemId(), buffetItem);
            }
        }
    }

    public void reloadBuffetItems() {
        // With buffet mode 0, it returns before touching the map, so buffet items loaded earlier
        // stay in place.
        if (App.getInstance().getDataStore().getStoreConfig().getBuffetMode() == 0) return;
        ArrayList<MenuItem2> items = itemDatabase.getAllItemsUnfiltered();
        loadBuffetItems(items);
    }

    public void reloadOptionGroups() {
        // Each reload clears its map first, so entries deleted from the database disappear; a
        // duplicate id keeps the last row read.
        optionGroupMap.clear();
        ArrayList<SaleSource> groups = sourceDao.getAllSources();
        for (SaleSource og : groups) {
            optionGroupMap.put(og.getSourceId(), og);
        }
    }

    public void reloadUnits() {
        unitMap.clear();
        ArrayList<ProductUnit> units = unitDao.queryAll();
        for (ProductUnit unit : units) {
            unitMap.put(unit.getId(), unit);
        }
    }

    // Other names used by the screens.

    /**
     * Loads the cached units, option groups and buffet items.
     */
    public void initialize() {
        loadCaches();
        reloadBuffetItems();
    }

    public PaymentMethod getPaymentMethodByCode(String code) {
        return findPaymentMethod(code);
    }

    public SaleSource getSaleSource(String sourceId) {
        return getOptionGroup(sourceId);
    }

    /**
     * Ids of the items the given buffets leave out, used to leave them out of the categories too.
     */
    public ArrayList getItemTypes(String buffetIds) {
        return getOptionsForItems(buffetIds);
    }

    /**
     * An item is not valid for the sale when one of its buffets leaves it out.
     */
    public boolean isInvalidBuffetItem(String itemId, String buffetIds) {
        return containsOption(itemId, buffetIds);
    }

    public Collection getMenuItems(SaleOrder sale) {
        return getBuffetItems(sale);
    }

    public Collection getItemsForSale(SaleOrder sale) {
        return getBuffetItems(sale);
    }

    public ProductUnit getUnit(String unitUid) {
        return (ProductUnit) unitMap.get(unitUid);
    }
}
