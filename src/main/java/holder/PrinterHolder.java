package holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import app.model.printer.PrinterDevice;

/**
 * Row of the printer list: name and connection of one printer. A tap on the row opens it; the
 * test and delete buttons hand the printer to the listener.
 */
public class PrinterHolder extends AbstractViewHolder {
    private TextView nameView;
    private TextView connectionView;
    private PrinterDevice printer;

    public static PrinterHolder create(Context context, LayoutInflater inflater, Listener listener) {
        ViewGroup parent = null;
        View view = inflater.inflate(R.layout.adapter_printer, parent);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new PrinterHolder(context, view, listener);
    }

    public PrinterHolder(Context context, View v, Listener listener) {
        super(context, v);
        nameView = (TextView) v.findViewById(R.id.name);
        connectionView = (TextView) v.findViewById(R.id.connection);
        v.setOnClickListener(view -> listener.onOpen(printer));
        v.findViewById(R.id.test_print).setOnClickListener(view -> listener.onTestPrint(printer));
        v.findViewById(R.id.delete).setOnClickListener(view -> listener.onDelete(printer));
    }

    /**
     * The connection line shows the connection type, followed by the address when there is one
     * (for KDS that is the device code).
     */
    public void bind(PrinterDevice printer) {
        this.printer = printer;
        nameView.setText(printer.getPrinterName());
        String connection = printer.getPrinterType();
        if (!TextUtils.isEmpty(printer.getIp())) {
            connection += " " + printer.getIp();
        }
        connectionView.setText(connection);
    }

    public interface Listener {
        void onOpen(PrinterDevice printer);

        void onDelete(PrinterDevice printer);

        void onTestPrint(PrinterDevice printer);
    }
}
