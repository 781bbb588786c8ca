/*
 * Shows a section header line in a request list: `bind` takes a type string and writes the
 * matching localized title into the name view. `create` inflates the header layout without a
 * parent.
 */
package app.order.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

public class HeaderHolder extends AbstractViewHolder {

    private TextView nameView;

    public HeaderHolder(Context context, View view) {
        super(context, view);
        bindViews(getView());
    }

    private void bindViews(View view) {
        nameView = view.findViewById(R.id.name);
        // The root view carries this holder as its tag, so it can be recovered from the view
        // alone.
        getView().setTag(this);
    }

    private static int getLayoutId() {
        return R.layout.item_header_list_request_by_table;
    }

    public static HeaderHolder create(Context context, LayoutInflater inflater) {
        View view = inflater.inflate(getLayoutId(), null);
        return new HeaderHolder(context, view);
    }

    /**
     * Only the two known type strings map to titles; any other value, including null, sets empty
     * text.
     */
    private void bindType(String type) {
        String nameSummary = "";
        if ("TYPE_SUMMARY_REQUEST".equals(type)) {
            nameSummary = resources.getString(R.string.summary_requests);
        } else if ("TYPE_LIST_AUTHEN".equals(type)) {
            nameSummary = resources.getString(R.string.list_authentication);
        }
        nameView.setText(nameSummary);
    }

    public void bind(Object object) {
        bindType(((String) object));
    }
}
