/*
 * Dialog fragment that lists MenuItem2 entries, reports the tapped entry's position and id to a
 * listener, then dismisses. Callers fill the list through getItems and set the title and listener
 * before the fragment's views are created. If the list is still empty, onActivityCreated adds copy
 * (id 4), delete (id 1) and edit (id 2), each gated by its flag, unless default items are skipped.
 * The activity stored in onAttach backs the ItemAdapter.
 */
package com.norrevik.fabipda.dialog.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.ItemAdapter;
import com.norrevik.fabipda.model.MenuItem2;

import java.util.ArrayList;

public class ContextMenuDialogFragment extends DialogFragment {
    private MenuCallbacks.ItemSelectListener listener;
    /**
     * Raw list filled by callers through getItems. Every entry must be a MenuItem2, since clicks
     * cast to it.
     */
    private ArrayList items = new ArrayList();
    private Activity activity;
    /**
     * When not -1, this value replaces the clicked position in the callback. For example, with 5,
     * tapping the second row whose id is 1 reports (5, 1).
     */
    private int selectedIndex = -1;
    private boolean showDelete = true;
    private boolean showEdit = true;
    private ListView listView;
    private ItemAdapter adapter;
    private TextView titleView;

    public boolean showCopy = true;

    private boolean skipDefaultItems = false;

    private String title = "";

    public ContextMenuDialogFragment(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public ContextMenuDialogFragment(boolean showDelete, boolean showEdit) {
        this.showDelete = showDelete;
        this.showEdit = showEdit;
    }

    public ContextMenuDialogFragment() {

    }

    protected int getLayoutResId() {
        return R.layout.dialog_context;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    private void onItemClicked(AdapterView<?> adapterView, View view, int index, long l) {
        if (listener != null) {
            if (selectedIndex != -1) {
                listener.onItemSelected(selectedIndex, ((MenuItem2) items.get(index)).getId());
            } else {
                listener.onItemSelected(index, ((MenuItem2) items.get(index)).getId());
            }
        }
        // Dismisses whether or not a listener is set.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), null);
        listView = view.findViewById(R.id.context_menu_listview);
        titleView = view.findViewById(R.id.context_menu_title);
        // The title is read only here, so setTitleText has an effect only if called before the
        // view is created.
        titleView.setText(title);

        return view;
    }

    /**
     * With skip set to true and no caller items, the menu shows an empty list.
     */
    public void setSkipDefaultItems(boolean skip) {
        skipDefaultItems = skip;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ItemAdapter(activity);
        adapter.setItems(items);

        // without caller-supplied items, offer copy, delete and edit
        if (items.size() == 0 && skipDefaultItems == false) {
            MenuItem2 item4 = new MenuItem2();
            item4.setId(4);
            item4.setTitle(getString(R.string.context_menu_copy));
            if (showCopy) items.add(item4);

            MenuItem2 item1 = new MenuItem2();
            item1.setTitle(getString(R.string.context_menu_xoa));
            item1.setId(1);
            if (showDelete) items.add(item1);

            MenuItem2 item2 = new MenuItem2();
            item2.setId(2);
            item2.setTitle(getString(R.string.context_menu_sua));
            if (showEdit) items.add(item2);
        }

        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Returns the field itself, so entries added through it appear in the menu when the adapter is
     * built.
     */
    public ArrayList getItems() {
        return items;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setListener(MenuCallbacks.ItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1 is DialogFragment.STYLE_NO_TITLE, applied together with the fullscreen dialog theme.
        setStyle(1, R.style.DialogFullscreen);
    }

    /**
     * Listener form whose implementers get the choice in onMenuItemClick.
     */
    public interface MenuItemClickListener extends MenuCallbacks.ItemSelectListener {
        void onMenuItemClick(int position, int itemId);

        @Override
        default void onItemSelected(int position, int id) {
            onMenuItemClick(position, id);
        }
    }

}
