/*
 * Builds and binds one printer row, keeping the bound printer in a field that the click handlers
 * read at tap time. create inflates the row layout and gives it full width. The constructor sends
 * a row tap to onItemClick, and a box tap to setChecked and then onCheckChanged. bind must run
 * before the row can be tapped, because both handlers use whichever printer was bound last.
 */
package holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import app.model.printer.PrinterDevice;

/**
 * Row of the provisional-bill printer list: name and a check box. A tap on the box stores the new
 * checked state on the printer before the listener hears of it.
 */
public class ProvisionalPrinterHolder extends AbstractViewHolder {
    private TextView nameView;
    private CheckBox checkBox;
    /**
     * Replaced on each bind, so a recycled row's handlers act on the printer it currently shows.
     */
    private PrinterDevice printer;

    public static ProvisionalPrinterHolder create(Context context, LayoutInflater inflater, Listener listener) {
        ViewGroup parent = null;
        View view = inflater.inflate(R.layout.adapter_provisional_printer, parent);
        // Inflating without a parent leaves the view with no list layout params, so width and
        // height are set here.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ProvisionalPrinterHolder(context, view, listener);
    }

    public ProvisionalPrinterHolder(Context context, View v, Listener listener) {
        super(context, v);
        nameView = (TextView) v.findViewById(R.id.name);
        checkBox = (CheckBox) v.findViewById(R.id.check);
        v.setOnClickListener(view -> listener.onItemClick(printer));
        checkBox.setOnClickListener(view -> {
            printer.setChecked(checkBox.isChecked());
            listener.onCheckChanged(printer);
        });
    }

    public void bind(PrinterDevice printer) {
        this.printer = printer;
        nameView.setText(printer.getPrinterName());
        // setChecked does not fire the click listener, so binding a row never reports a change to
        // the listener.
        checkBox.setChecked(printer.isChecked());
    }

    public interface Listener {
        void onItemClick(PrinterDevice printer);

        void onCheckChanged(PrinterDevice printer);
    }
}
