package menu;

import com.norrevik.fabipda.dialog.fragment.MenuCallbacks;

/**
 * The context-menu callback under the name its implementers use: the menu reports
 * onItemSelected, which lands in onMenuAction.
 */
public interface ItemSelectListener extends MenuCallbacks.ItemSelectListener {
    void onMenuAction(int position, int actionId);

    @Override
    default void onItemSelected(int position, int actionId) {
        onMenuAction(position, actionId);
    }
}
