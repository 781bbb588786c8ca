/*
 * A row for buffet up-size options that shows the item's name, a thumbnail or colour swatch and
 * its price, styled by whether the item is a service. It has no quantity controls or status
 * checks: every tap on the value view goes straight to the listener with the bound item.
 * bindDataWithSale binds exactly as bindData does.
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

public class UpSizeBuffetViewHolder extends AbstractViewHolder {
    private SimpleDraweeView imageView;
    private MenuItem2 item;
    private OnUpSizeListener listener;
    private TextView nameText, valueText, priceText;
    private ImageView transImage;
    private String dataTag;
    private int status = 0;
    private OutOfStockTrackBussiness tracker;

    public UpSizeBuffetViewHolder(Context context, View view, String dataTag, OnUpSizeListener listener) {
        super(context, view);
        this.listener = listener;
        tracker = OutOfStockTrackBussiness.getInstance(App.getInstance());
        this.dataTag = dataTag;
        bindViews(getView());
    }

    public interface OnUpSizeListener {
        void onItemClick(MenuItem2 item);
    }

    private void bindViews(View view) {
        transImage = view.findViewById(R.id.trans);
        nameText = view.findViewById(R.id.name);
        imageView =  view.findViewById(R.id.image);
        valueText = view.findViewById(R.id.value);
        priceText = view.findViewById(R.id.price);
        valueText.setOnClickListener(this::onValueClick);
    }

    private static int getLayoutRes() {
        return R.layout.adapter_up_size_buffe;
    }

    /**
     * No stock or validity check is made here; the only precondition is that an item has been
     * bound.
     */
    private void onValueClick(View v) {
        listener.onItemClick(item);
    }

    /**
     * With a null parent, the XML root's layout params are not applied, so the row gets explicit
     * full-width, wrap-content RecyclerView params.
     */
    public static UpSizeBuffetViewHolder create(Context context, LayoutInflater inflater, String dataTag, OnUpSizeListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new UpSizeBuffetViewHolder(context, view, dataTag, listener);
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
                transImage.setImageResource(0);
                // A colour string that fails to parse is printed, and the overlay is left cleared
                // without a background colour.
                transImage.setBackgroundColor(Color.parseColor(item.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            transImage.setImageResource(R.drawable.trans_image);
            transImage.setBackgroundColor(Color.TRANSPARENT);
            imageView.setActualImageResource(R.drawable.thumb_defaut_item);
        }

        // The cast to long drops the fraction, e.g. a price of 7.5 is formatted as 7.
        priceText.setText(MoneyFormat.formatShort((long) item.getPriceForSource(dataTag)));
        priceText.setTextColor(resources.getColor(R.color.white));
        if (item.isItemService())
            priceText.setBackgroundColor(resources.getColor(R.color.color_end));
        else
            priceText.setBackgroundColor(resources.getColor(R.color.bg_trans));
    }

    public void bindData(Object data) {
        MenuItem2 item = (MenuItem2) data;
        bindItem(item);
    }

    public void bindDataWithSale(Object data, SaleOrder saleOrder) {
        MenuItem2 item = (MenuItem2) data;
        bindItem(item);
    }
}
