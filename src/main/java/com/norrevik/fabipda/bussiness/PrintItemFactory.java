/*
 * Flattens sale details into the OrderItem list the printer takes. Each detail becomes one entry
 * followed by its sub items, each sub item directly followed by its own child items, so the list
 * is in depth-first order two levels deep. Each entry carries name, id, type, quantity, amount,
 * price, package id, VAT rate and the source object's hash code as a string key.
 */
package com.norrevik.fabipda.bussiness;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;

import java.util.ArrayList;

import app.device.DeviceConfig;
import model.sale.OrderItem;

public class PrintItemFactory {

    public static OrderItem toPrintSubItem(SaleItem item) {
        OrderItem orderItem = new OrderItem(item.getItemName(), item.getItemId(), item.getItemType(), item.getQuantity(), item.getItemAmount(), item.getPrice());
        // The print key is the source object's hashCode as text.
        orderItem.setPrKey("" + item.hashCode());
        orderItem.setPackageId(item.getPackageId());
        orderItem.setVatTaxRate(item.getVatTaxRate());
        return orderItem;
    }

    public static OrderItem toPrintDetail(DmSaleDetail detail) {
        OrderItem orderItem = new OrderItem(detail.getItemName(), detail.getItemId(), detail.getItemType(), detail.getQuantity(), detail.getDetailAmount(), detail.getPrice());
        orderItem.setPrKey("" + detail.hashCode());
        orderItem.setVatTaxRate(detail.getVatTaxRate());
        orderItem.setPackageId(detail.getPackageId());
        return orderItem;
    }

    /**
     * Combo details go through addPrintItems and are always printed. For other details, the detail
     * line is dropped when the device's isNoAddVoucherZero is set and its price is 0, but its sub
     * and child items are still added. For example, a free non-combo line with two toppings prints
     * only the two toppings.
     */
    public static ArrayList toPrintItems(ArrayList details) {
        ArrayList orderItems = new ArrayList();
        final DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
        for (DmSaleDetail detail : (ArrayList<DmSaleDetail>) details) {

            if (detail.isCombo()) {
                addPrintItems(detail, orderItems);
            } else {
                OrderItem savedItem = toPrintDetail(detail);
                if (!deviceConfig.isNoAddVoucherZero() || detail.getPrice() != 0) {
                    orderItems.add(savedItem);
                }

                ArrayList<SaleItem> saleItems = detail.getSubItems();
                for (SaleItem item : saleItems) {
                    orderItems.add(toPrintSubItem(item));

                    // Only two levels are walked: children of a child item are not added.
                    ArrayList<SaleItem> subChildItems = item.getChildItems();
                    for (SaleItem subChildItem : subChildItems) {
                        orderItems.add(toPrintSubItem(subChildItem));
                    }
                }
            }
        }

        return orderItems;
    }

    /**
     * Builds the same entries as toPrintDetail and toPrintSubItem, appending them to the caller's
     * list in the same order, but applies no zero-price filter.
     */
    public static void addPrintItems(DmSaleDetail detail, ArrayList items) {
        OrderItem savedItem = new OrderItem(detail.getItemName(), detail.getItemId(), detail.getItemType(), detail.getQuantity(), detail.getDetailAmount(), detail.getPrice());
        savedItem.setPrKey("" + detail.hashCode());
        savedItem.setPackageId(detail.getPackageId());
        savedItem.setVatTaxRate(detail.getVatTaxRate());
        items.add(savedItem);

        ArrayList<SaleItem> saleItems = detail.getSubItems();
        for (SaleItem item : saleItems) {
            OrderItem savedSubItem = new OrderItem(item.getItemName(), item.getItemId(), item.getItemType(), item.getQuantity(), item.getItemAmount(), item.getPrice());
            savedSubItem.setPrKey("" + item.hashCode());
            savedSubItem.setVatTaxRate(item.getVatTaxRate());
            savedSubItem.setPackageId(item.getPackageId());
            items.add(savedSubItem);
            ArrayList<SaleItem> subChildItems = item.getChildItems();
            for (SaleItem subChildItem : subChildItems) {
                OrderItem savedSubChildItem = new OrderItem(subChildItem.getItemName(), subChildItem.getItemId(), subChildItem.getItemType(), subChildItem.getQuantity(), subChildItem.getItemAmount(), subChildItem.getPrice());
                savedSubChildItem.setPrKey("" + subChildItem.hashCode());
                savedSubChildItem.setPackageId(subChildItem.getPackageId());
                savedSubChildItem.setVatTaxRate(subChildItem.getVatTaxRate());
                items.add(savedSubChildItem);

            }
        }
    }

    public static ArrayList convertItems(ArrayList details) {
        return toPrintItems(details);
    }

    public static ArrayList create(ArrayList details) {
        return toPrintItems(details);
    }
}
