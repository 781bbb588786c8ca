/*
 * Inflates one context-menu row and fills it with a menu item's title and optional icon. getView
 * has to run before bind, because bind writes into the title and icon views that getView looks up;
 * the row view is tagged with this holder.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.MenuItem2;

public class ContextMenuHolder extends BaseHolder {

    /**
     * Points at this same instance, so the fields assigned through it in getView are this holder's
     * own.
     */
    private ContextMenuHolder holder = this;
    private TextView titleView;
    private ImageView iconView;

    private void bindMenu(MenuItem2 item) {
        titleView.setText(item.getTitle());

        if (item.getIcon() != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(item.getIcon());
        } else {
            // GONE rather than INVISIBLE, so a row without an icon takes up no icon space.
            iconView.setVisibility(View.GONE);
        }
    }

    public void getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_context_menu, parent, false);

        holder.titleView = view.findViewById(R.id.item_context_menu_text);
        holder.iconView = view.findViewById(R.id.item_context_menu_icon);

        view.setTag(holder);
        setView(view);
    }

    public void bind(Object data) {
        bindMenu((MenuItem2) data);
    }

    public ContextMenuHolder(Context context) {
        super(context);
    }
}
