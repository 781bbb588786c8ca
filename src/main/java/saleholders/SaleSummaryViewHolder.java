/*
 * Binds one SaleChange into a header row. The log type is set on every bind. The start time, a
 * short transaction id with an optional table name and the employee, and the formatted total come
 * from whichever sale the change carries. create inflates the row and gives it list layout params,
 * and the constructor looks up the four text views once.
 */
package saleholders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.sale.SaleChange;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.MoneyFormat;

/**
 * Header of one change-log entry: when and by whom the change was made, the entry's log type and
 * the sale total. Reprint entries carry the current sale instead of change data.
 */
public class SaleSummaryViewHolder extends AbstractViewHolder {
    private TextView nameView;
    private TextView tranIdView;
    private TextView typeView;
    private TextView totalView;

    public SaleSummaryViewHolder(Activity activity, View view) {
        super(activity, view);
        nameView = view.findViewById(R.id.name);
        tranIdView = view.findViewById(R.id.tranid);
        typeView = view.findViewById(R.id.type_print);
        totalView = view.findViewById(R.id.total_amount);
    }

    public static SaleSummaryViewHolder create(Activity activity, LayoutInflater inflater) {
        // Inflated without a parent, so the layout root's own params are dropped; the next step
        // gives it full-width, wrap-height RecyclerView params.
        View view = inflater.inflate(R.layout.item_header_sale_change_recycle, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new SaleSummaryViewHolder(activity, view);
    }

    public void bind(SaleChange change) {
        // Change data wins whenever it is non-null; the current sale is only the fallback.
        SaleOrder sale = change.getChangeData() != null ? change.getChangeData() : change.getSaleCurrent();
        typeView.setText(change.getLogType());
        // With neither sale, only the log type is set and the method returns early.
        if (sale == null) {
            return;
        }
        nameView.setText(DateUtils.dateTimeSecondsDashFormat.format(sale.getStartDate()));
        String text = "#" + sale.getTranIdTail();
        // The table part is added only when the name is non-empty, so tail 0042 with table T5
        // gives "#0042 - T5 - TN: " plus the employee name, and without a table gives "#0042 - TN:
        // " plus the name.
        if (!TextUtils.isEmpty(sale.getTableName())) {
            text += " - " + sale.getTableName();
        }
        tranIdView.setText(text + " - TN: " + sale.getEmployeeName());
        totalView.setText(MoneyFormat.formatCurrency(sale.getTotalAmount()));
    }
}
