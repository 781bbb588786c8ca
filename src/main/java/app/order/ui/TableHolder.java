/*
 * Shows one table row with the table name, its request total in parentheses and a highlight for
 * the selected table. On each `bind` the selection is read from the `position` field of the shared
 * `PrinterPositionAdapter`, so a changed selection shows only after the row is rebound. Tapping
 * anywhere on the row passes the bound `TableSummary` to the listener. `create` inflates the
 * layout and gives it full-width, wrap-height RecyclerView params.
 */
package app.order.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import app.adapter3.PrinterPositionAdapter;
import app.order.model.TableSummary;

public class TableHolder extends AbstractViewHolder {
    private TextView tableNameView;
    private TextView countView;
    private TableSummary tableInfo;
    private TableListener listener;
    /**
     * Shared and read, never written here; its `position` holds the currently selected table or
     * null.
     */
    private PrinterPositionAdapter selection;
    private View parentView;

    public TableHolder(Context context, View view,
                       PrinterPositionAdapter selection,
                       TableListener listener) {
        super(context, view);
        this.listener = listener;
        this.selection = selection;
        bindViews(getView());
    }

    private void bindViews(View view) {
        tableNameView = view.findViewById(R.id.table_name);
        countView = view.findViewById(R.id.count);
        parentView = view.findViewById(R.id.parent);
        // The click is set on the root view, so the whole row is tappable, and it reports the
        // table bound at click time.
        getView().setOnClickListener(v -> onTableClick(v));
    }

    private static int getLayoutId() {
        return R.layout.adapter_table_o2o;
    }

    private void onTableClick(View v) {
        listener.onSelect(tableInfo);
    }


    public static TableHolder create(Context context,
                                     LayoutInflater inflater,
                                     PrinterPositionAdapter selection,
                                     TableListener listener) {
        View view = inflater.inflate(getLayoutId(), null);
        // Without these params a view inflated with a null parent would have no layout params.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new TableHolder(context, view, selection, listener);
    }

    private void bindData(TableSummary data) {
        this.tableInfo = data;
        tableNameView.setText(data.getTableName());
        // Example: a total of 4 shows as "(4)".
        countView.setText("(" + tableInfo.getTotal() + ")");
        TableSummary select = selection.position;
        // Selection is matched by table name, so any two rows with equal names are both
        // highlighted.
        if (select != null && (tableInfo.getTableName().equals(select.getTableName()))) {
            parentView.setBackgroundColor(resources.getColor(R.color.F7F7F7));
            tableNameView.setTextColor(resources.getColor(R.color.O05EA5));
        } else {
            // Both branches set colours, so a recycled row never keeps an earlier highlight.
            parentView.setBackgroundColor(resources.getColor(R.color.white));
            tableNameView.setTextColor(resources.getColor(R.color.text_36));
        }
    }

    public void bind(Object object) {
        bindData(((TableSummary) object));
    }

    public interface TableListener {
        void onSelect(TableSummary data);
    }
}
