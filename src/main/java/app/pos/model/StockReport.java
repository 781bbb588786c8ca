/*
 * Holds stock data: out-of-stock item ids, a POS shift id and a per-day quantity map from item key
 * to a float. The constructor makes all three non-null. The alias getters return the same live
 * objects.
 */
package app.pos.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StockReport implements Serializable {
    @SerializedName("out_of_stock")
    private ArrayList<String> outOfStock;
    @SerializedName("shift_id_pos")
    private String shiftIdPos;
    @SerializedName("quantity_perday")
    private Map<String, Float> quantityPerDay;

    /**
     * Defaults are empty, not null, so callers can read them without null checks until JSON sets a
     * field to null.
     */
    public StockReport() {
        outOfStock = new ArrayList<>();
        shiftIdPos = "";
        quantityPerDay = new HashMap<>();
    }

    public ArrayList getOutOfStock() {
        return outOfStock;
    }

    public Map getQuantityPerDay() {
        return quantityPerDay;
    }

    /**
     * Same list as getOutOfStock; changes made through either are seen by both.
     */
    public ArrayList getOutOfStockItems() {
        return getOutOfStock();
    }

    /**
     * Sold quantity per item for the day, kept as the app properties.
     */
    public Map getProperties() {
        return getQuantityPerDay();
    }
}
