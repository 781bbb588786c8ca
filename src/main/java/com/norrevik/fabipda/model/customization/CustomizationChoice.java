/*
 * Holds one customization group for a sale line. It keeps a list of candidate items, minimum and
 * maximum quantity limits, the item last chosen and the index of the selected entry. The limit
 * checks read only the two limit fields, while isTotalValid sums the quantities already set on the
 * items and tests that total. clearSelection acts only after setSelectedItem has stored an index.
 * The second block of methods repeats the first under other names and works on the same fields.
 */
package com.norrevik.fabipda.model.customization;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.sale.SaleItem;

import java.io.Serializable;
import java.util.ArrayList;

public class CustomizationChoice implements Serializable
{

    public SaleItem getChoice()
    {
        return choice;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public ArrayList<SaleItem> getItems()
    {
        return items;
    }

    public int getMaxPermitted()
    {
        return maxPermitted;
    }

    public int getMinPermitted()
    {
        return minPermitted;
    }

    public boolean isSingleChoiceRequired()
    {
        // Both limits must be exactly 1, so a group with min 0 and max 1 returns false here.
        return maxPermitted == 1 && minPermitted == 1;
    }

    public boolean isCountAllowed(double add)
    {
        // Any amount up to the minimum passes whatever the maximum is. Above the minimum the
        // maximum applies with no special case for 0, so with min 1 and max 0 an amount of 2 is
        // refused, unlike in isInRange.
        if (add <= minPermitted)
        {
            //add được chọn tối thiểu vô điều kiện
            return true;
        }
        return add <= maxPermitted;
    }

    public boolean isInRange(double count)
    {
        // A limit of 0 on both sides means no limit, and a maximum of 0 alone leaves only the
        // lower bound. For example, min 1 max 3 accepts 2 and rejects 4, and min 2 max 0 accepts
        // 10.
        if (minPermitted == 0 && maxPermitted == 0)
        {
            return true;
        }
        if (count >= minPermitted && maxPermitted == 0)
        {
            return true;
        }
        return (count >= minPermitted && count <= maxPermitted);
    }

    public boolean isTotalValid()
    {
        // Adds the quantity of every item in the group, chosen or not, so quantities 1, 0 and 2
        // give a total of 3 to check against the limits.
        double count = 0;
        for (SaleItem item : items)
        {
            count += item.getQuantity();
        }
        return isInRange(count);
    }

    public void clearSelection()
    {
        // The index is kept after the quantity is reset. At -1 (nothing selected, or the item was
        // not found) this does nothing.
        if (selectedIndex != -1)
        {
            items.get(selectedIndex).setQuantity(0);
        }
    }

    public void setChoice(SaleItem choice)
    {
        this.choice = choice;
    }

    public void setSelectedItem(SaleItem item)
    {
        // List.indexOf matches by equals and gives -1 for an item not in the list.
        this.selectedIndex = items.indexOf(item);
    }

    public void setMaxPermitted(int maxPermitted)
    {
        this.maxPermitted = maxPermitted;
    }

    public void setMinPermitted(int minPermitted)
    {
        this.minPermitted = minPermitted;
    }

    @SerializedName("choice")
    public SaleItem choice;

    @SerializedName("Max_Permitted")
    private int maxPermitted = 0;
    @SerializedName("Min_Permitted")
    private int minPermitted = 0;
    @SerializedName("Name")
    private String name;

    @SerializedName("LstItem")
    private ArrayList<SaleItem> items = new ArrayList<>();

    //không phải SerializedName
    public int selectedIndex = -1;

    public void setName(String name)
    {
        this.name = name;
    }

    // Other names used by the topping screens.

    public ArrayList<SaleItem> getSaleItems()
    {
        // Returns the same list object as getItems.
        return items;
    }

    public boolean isSingleChoice()
    {
        return isSingleChoiceRequired();
    }

    public void select(SaleItem item)
    {
        setSelectedItem(item);
    }

    public SaleItem getLastSelected()
    {
        return getChoice();
    }

    public void setLastSelected(SaleItem item)
    {
        setChoice(item);
    }

    public boolean acceptsQuantity(double count)
    {
        return isCountAllowed(count);
    }

    /**
     * True while the group is still below its minimum.
     */
    public boolean needsQuantity(double count)
    {
        // With a minimum of 0 this is never true for a non-negative count.
        return count < minPermitted;
    }

    public boolean isSatisfied()
    {
        return isTotalValid();
    }

    public int getMinQuantity()
    {
        return minPermitted;
    }

    public int getMaxQuantity()
    {
        return maxPermitted;
    }

    public void setMinQuantity(int minQuantity)
    {
        setMinPermitted(minQuantity);
    }

    public void setMaxQuantity(int maxQuantity)
    {
        setMaxPermitted(maxQuantity);
    }
}
