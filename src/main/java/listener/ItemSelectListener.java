package listener;

import com.norrevik.fabipda.dialog.fragment.MenuCallbacks;

/**
 * Menu-item callback under the name its implementers use: the menu's choice arrives in
 * onMenuItemClick.
 */
public interface ItemSelectListener extends MenuCallbacks.ItemSelectListener {

    void onMenuItemClick(int position, int itemId);

    @Override
    default void onItemSelected(int position, int id) {
        onMenuItemClick(position, id);
    }
}
