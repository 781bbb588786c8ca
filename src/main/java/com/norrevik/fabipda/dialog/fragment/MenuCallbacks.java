package com.norrevik.fabipda.dialog.fragment;

/**
 * Callbacks of the menu dialogs and popups in this package.
 */
public class MenuCallbacks {

    /**
     * Gets the chosen row's position (or the dialog's fixed index) and the menu item's id.
     */
    public interface ItemSelectListener {
        void onItemSelected(int position, int id);
    }
}
