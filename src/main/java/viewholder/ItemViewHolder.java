/*
 * Shows one PromotionVoucher as a tile with its campaign name and code. create inflates the
 * voucher layout and gives it full-width list params. bind stores the voucher in a field that the
 * click lambda reads at tap time.
 */
package viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import app.adapter2.ItemAdapter;
import model.sale.PromotionVoucher;

/**
 * Voucher tile of the voucher list: campaign name and code. A tap hands the voucher to the
 * listener.
 */
public class ItemViewHolder extends AbstractViewHolder {
    private TextView nameView;
    private TextView codeView;
    private PromotionVoucher item;
    private Listener listener;

    public interface Listener {
        void onItemClick(PromotionVoucher item);
    }

    public ItemViewHolder(Context context, View view, Listener listener) {
        super(context, view);
        this.listener = listener;
        nameView = view.findViewById(R.id.name);
        codeView = view.findViewById(R.id.code);
        // The lambda reads the item field when the tile is clicked, not when it is set up, so a
        // tap before any bind passes null.
        view.setOnClickListener(v -> listener.onItemClick(item));
    }

    public static ItemViewHolder create(Context context, LayoutInflater inflater, ItemAdapter adapter, Listener listener) {
        View view = inflater.inflate(R.layout.adapter_voucher_item, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(context, view, listener);
    }

    public void bind(PromotionVoucher item) {
        // Stored before the texts are set, so the click handler reports the same voucher the tile
        // shows.
        this.item = item;
        nameView.setText(item.getVoucherCampaignName());
        codeView.setText(item.getManyTimesCode());
    }
}
