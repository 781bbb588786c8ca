/*
 * Popup menu that lists MenuItem2 entries beside an anchor view and reports the chosen entry's
 * position and id to a listener. create inflates the popup layout, builds the popup at
 * wrap-content size, and stores the context, anchor, items and listener. show then binds an
 * ItemAdapter to the list and displays the popup. Only instances made through create have the
 * context and anchor that show relies on.
 */
package com.norrevik.fabipda.dialog.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.ItemAdapter;
import com.norrevik.fabipda.model.MenuItem2;

import java.util.ArrayList;

public class OverflowMenuPopup extends PopupWindow {
    private Context context;
    private View anchorView;
    private ArrayList items;
    private ListView listView;
    private ItemAdapter adapter = null;
    private View contentView;

    private MenuCallbacks.ItemSelectListener listener;

    public OverflowMenuPopup() {
    }

    public OverflowMenuPopup(View contentView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private View createContentView(LayoutInflater layoutInflater) {
        View contentView = getContentView();
        adapter = new ItemAdapter(context);
        adapter.setItems(items);
        listView = contentView.findViewById(R.id.menu_listview);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is closed before the listener is called. The entry is read from the
                // adapter at the clicked position.
                dismiss();
                MenuItem2 menuItem = (MenuItem2) parent.getItemAtPosition(position);
                if (listener != null) {
                    listener.onItemSelected(position, menuItem.getId());
                }
            }
        });

        return contentView;
    }

    private Drawable backgroundDrawable;

    public static OverflowMenuPopup create(Context context, View anchorView, MenuCallbacks.ItemSelectListener listener, ArrayList items) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_overflow_menu, null);
        OverflowMenuPopup popup = new OverflowMenuPopup(contentView);
        popup.context = context;
        popup.anchorView = anchorView;
        popup.items = items;
        popup.listener = listener;
        return popup;
    }

    /**
     * Builds a new adapter from the items on every call, so changes made to the list since the
     * last show are picked up.
     */
    public void show() {
        contentView = createContentView(LayoutInflater.from(context));
        setContentView(contentView);

        this.setAnimationStyle(R.style.AnimationOverFlow);
        // shown at the top right, level with the anchor
        anchorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                showAtLocation(anchorView, Gravity.TOP | Gravity.RIGHT, 0, location[1]);
            }
        }, 100);
    }

    @Override
    public void dismiss() {
        this.backgroundDrawable = null;
        super.dismiss();
    }
}
