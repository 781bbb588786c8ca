/*
 * A list row for buffet menu items that shows the item's name, a thumbnail or colour swatch, its
 * price and a quantity counter. The add and subtract buttons change the bound MenuItem2's quantity
 * in place and redraw only the counter, without notifying the listener. bindData and
 * bindDataWithSale both route through bindItem. bindDataWithSale then asks the app's network
 * business object whether the item is invalid for the order's extra data key; if it is, it
 * overwrites the price text and sets status so that a tap on the value view shows a toast. Views
 * are looked up and handlers attached in the constructor, so every bind and tap relies on that
 * having run first.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.ImageLoader;
import com.norrevik.fabipda.bussiness.OutOfStockTrackBussiness;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;

public class BuffetItemViewHolder extends AbstractViewHolder {
    private SimpleDraweeView imageView;
    private TextView nameText, valueText, priceText;
    private ImageView transImage;
    private OnBuffetActionListener listener;
    /**
     * Set by bindItem and read or changed by every click handler, so taps assume a bind has
     * already happened.
     */
    private MenuItem2 item;
    private TextView quantityText;
    private View addButton, subButton;
    /**
     * With 0, taps reach the listener; 1 and 2 show a toast instead. Only bindDataWithSale assigns
     * a value in this class: 2 for an invalid buffet item, otherwise 0.
     */
    private int status = 0;
    /**
     * Passed to getPriceForSource to pick which of the item's prices is shown.
     */
    private String dataTag;
    private OutOfStockTrackBussiness tracker;

    public BuffetItemViewHolder(Context context, View view, String dataTag, OnBuffetActionListener listener) {
        super(context, view);
        this.listener = listener;
        tracker = OutOfStockTrackBussiness.getInstance(App.getInstance());
        this.dataTag = dataTag;
        // bindItem writes to these views without checking them, so the lookup has to run here,
        // before the first bind.
        bindViews(getView());
    }

    public interface OnBuffetActionListener {
        void onItemClick(MenuItem2 item);
    }

    /**
     * Zero and negative quantities both print as the literal "0"; only positive ones, e.g. 1.5, go
     * through formatPrecise.
     */
    private void updateQuantity() {
        double quantity = item.getQuantity();
        quantityText.setText(quantity > 0 ? MoneyFormat.formatPrecise(item.getQuantity()) : "0");
    }

    private void bindViews(View view) {
        transImage = view.findViewById(R.id.trans);
        nameText = view.findViewById(R.id.name);
        imageView =  view.findViewById(R.id.image);
        valueText = view.findViewById(R.id.value);
        priceText = view.findViewById(R.id.price);
        quantityText = view.findViewById(R.id.quantity);
        addButton = view.findViewById(R.id.add);
        subButton = view.findViewById(R.id.sub);
        // Only the value view reaches the listener; the add and subtract buttons act on the item
        // locally.
        valueText.setOnClickListener(this::onValueClick);
        addButton.setOnClickListener(this::onAddClick);
        subButton.setOnClickListener(this::onSubClick);
    }

    private static int getLayoutRes() {
        return R.layout.adapter_item_buffe;
    }

    private void onValueClick(View v) {
        if (status == 1) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.out_stk_mes);
        } else if (status == 2) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.un_valid_buffet);
        } else {
            listener.onItemClick(item);
        }
    }

    private void onAddClick(View v) {
        // The bound MenuItem2 instance is changed in place, so any other holder of the same object
        // sees the new count.
        item.setQuantity(item.getQuantity() + 1.0);
        updateQuantity();
    }

    private void onSubClick(View v) {
        // The count is floored at zero: from 3 a tap gives 2, from 0.5 it gives -0.5, which is
        // clamped to 0.
        double pos = item.getQuantity() - 1.0;
        if (pos < 0) pos = 0.0;
        item.setQuantity(pos);
        updateQuantity();
    }

    public static BuffetItemViewHolder create(Context context, LayoutInflater inflater, String dataTag, OnBuffetActionListener listener) {
        // With a null parent, the layout root's XML layout params are not applied, so explicit
        // RecyclerView params are set: full width, height wrapping the content.
        View view = inflater.inflate(getLayoutRes(), null);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new BuffetItemViewHolder(context, view, dataTag, listener);
    }
    
    /**
     * The image source is chosen in order: thumbnail path first, then the item's colour string,
     * then the default drawable.
     */
    private void bindItem(MenuItem2 item) {
        this.item = item;
        nameText.setText(item.getItemName());
        if (!TextUtils.isEmpty(item.getThumbImagePath())) {
            transImage.setImageResource(R.drawable.trans_image);
            transImage.setBackgroundColor(Color.TRANSPARENT);
            ImageLoader.loadImage(item.getThumbImagePath(), imageView);
        } else if (!TextUtils.isEmpty(item.getColor())) {
            try {
                // Clearing the overlay image lets the parsed colour show. If parseColor throws on
                // an unparsable string, the exception is printed and the overlay is left cleared.
                transImage.setImageResource(0);
                transImage.setBackgroundColor(Color.parseColor(item.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            transImage.setImageResource(R.drawable.trans_image);
            transImage.setBackgroundColor(Color.TRANSPARENT);
            imageView.setActualImageResource(R.drawable.thumb_defaut_item);
        }

        // The cast to long drops the fraction before formatting, e.g. a price of 12.9 is formatted
        // as 12.
        priceText.setText(MoneyFormat.formatShort((long) item.getPriceForSource(dataTag)));
        priceText.setTextColor(resources.getColor(R.color.white));
        if (item.isItemService())
            priceText.setBackgroundColor(resources.getColor(R.color.color_end));
        else
            priceText.setBackgroundColor(resources.getColor(R.color.bg_trans));
        // The counter is refreshed last, from the newly bound item.
        updateQuantity();
    }

    public void bindData(Object data) {
        MenuItem2 item = (MenuItem2) data;
        bindItem(item);
    }

    public void bindDataWithSale(Object data, SaleOrder saleOrder) {
        MenuItem2 item = (MenuItem2) data;
        bindItem(item);
        // This runs after bindItem, so this.item and the normal price text are already in place
        // when the check may replace them.
        if (App.getInstance().getNetBussiness().isInvalidBuffetItem(item.getItemId(), saleOrder.getExtraDataKey())) {
            status = 2;
            // The result reads "<invalid label>- <price>", with the price truncated to a whole
            // number as in bindItem.
            priceText.setText(resources.getString(R.string.un_valid_buffet) + "- " + MoneyFormat.formatShort((long) item.getPriceForSource(dataTag)));
        } else {
            status = 0;
        }
    }
}
