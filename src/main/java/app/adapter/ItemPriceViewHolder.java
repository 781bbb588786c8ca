/*
 * A menu-item tile whose look follows the device config's interface sample: "SAMPLE_1" picks one
 * layout and set of styles, and any other value picks the second. bindItem records the item and
 * sets status to 1 if the out-of-stock tracker lists it. Otherwise it sets status to 0 and shows
 * either a stock-quantity text, when the app properties map has an entry for the item id, or the
 * plain price. bindDataWithSale follows bindItem with updatePriceColor, which for store type 1 can
 * raise status to 2 and replace the price text. Taps and long presses on the value view reach the
 * listener only while status is 0; otherwise they show a toast.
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
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;

import app.device.DeviceConfig;

import java.util.Map;

public class ItemPriceViewHolder extends AbstractViewHolder {
    private SimpleDraweeView imageView;
    private TextView nameText, valueText, priceText;
    private ImageView transImage;
    private OnItemActionListener listener;
    private MenuItem2 item;
    /**
     * 0 lets taps through, 1 marks an out-of-stock item and 2 an invalid buffet item. bindItem
     * sets it, and updatePriceColor may later change it to 2.
     */
    private int status;
    private OutOfStockTrackBussiness tracker;
    private String dataTag;

    public ItemPriceViewHolder(Context context, View view, String dataTag, OnItemActionListener listener) {
        super(context, view);
        this.listener = listener;
        this.dataTag = dataTag;
        tracker = OutOfStockTrackBussiness.getInstance(this.context);
        bindViews(getView());
    }

    public interface OnItemActionListener {
        void onItemClick(MenuItem2 item);
        void onItemBlocked(MenuItem2 item);
    }

    private void bindViews(View view) {
        transImage = view.findViewById(R.id.trans);
        nameText = view.findViewById(R.id.name);
        imageView =  view.findViewById(R.id.image);
        valueText = view.findViewById(R.id.value);
        priceText = view.findViewById(R.id.price);
        // The tap and the long press run the same status check but call different listener
        // methods.
        valueText.setOnLongClickListener(this::onValueLongClick);
        valueText.setOnClickListener(this::onValueClick);
    }

    /**
     * The layout is chosen on every create call. Any value other than "SAMPLE_1", null included,
     * selects the second layout.
     */
    private static int getLayoutRes() {
        String sample = App.getInstance().getDevice().getDeviceConfig().getInterfaceSample();
        if("SAMPLE_1".equals(sample))
            return R.layout.adapter_item_tablet;
        else
            return R.layout.adapter_item_tablet_2;
    }

    /**
     * Every branch returns true, so the long press is always consumed, whether it showed a toast
     * or reached onItemBlocked.
     */
    private boolean onValueLongClick(View v) {
        if (status == 1) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.out_stk_mes);
        } else if (status == 2) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.un_valid_buffet);
        } else {
            listener.onItemBlocked(item);
            return true;
        }
        return true;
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

    public static ItemPriceViewHolder create(Context context, LayoutInflater inflater, String dataTag, OnItemActionListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new ItemPriceViewHolder(context, view, dataTag, listener);
    }

    /**
     * This reads this.item, so it must run after bindItem. An invalid item overrides whatever
     * bindItem showed, including the out-of-stock text, and turns status 1 into 2.
     */
    private void updatePriceColor(SaleOrder saleOrder) {
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
        // the buffet check only runs for store type 1
        if (storeSettings.getStoreType() == 1) {
            if (App.getInstance().getNetBussiness().isInvalidBuffetItem(item.getItemId(), saleOrder.getExtraDataKey())) {
                priceText.setTextColor(resources.getColor(R.color.color_orange));
                status = 2;
                priceText.setText(resources.getString(R.string.un_valid_buffet) + "- " + MoneyFormat.formatShort((long) item.getPriceForSource(dataTag)));
            } else {
                // For a valid item only the text colour is reset; the text, background and status
                // from bindItem stay as they were.
                int iconColor ;
                if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
                    iconColor = R.color.white;
                else
                    iconColor = R.color.color_orange;
                priceText.setTextColor(resources.getColor(iconColor));
            }
        }
    }
    /**
     * Every style choice below reads the interface sample again from the same DeviceConfig, so
     * each pair of config values (plain and "2") belongs to one sample.
     */
    private void bindItem(MenuItem2 item) {
        this.item = item;
        DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
        nameText.setText(item.getItemName());
        double opacityBackground;
        double sizeOfItem;
        double rowItemName;
        if (!TextUtils.isEmpty(item.getThumbImagePath())) {
            if("SAMPLE_1".equals(deviceConfig.getInterfaceSample())) {
                transImage.setImageResource(R.drawable.trans_image);
                transImage.setBackgroundColor(Color.TRANSPARENT);
            } else
                transImage.setBackgroundColor(App.getInstance().getResources().getColor(R.color.white));
            ImageLoader.loadImage(item.getThumbImagePath(), imageView);
        } else if (!TextUtils.isEmpty(item.getColor())) {
            try {
                // The cleared overlay lets the parsed colour show. A colour string that fails to
                // parse is printed and leaves the overlay cleared without a background.
                transImage.setImageResource(0);
                transImage.setBackgroundColor(Color.parseColor(item.getColor()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if("SAMPLE_1".equals(deviceConfig.getInterfaceSample())) {
                transImage.setImageResource(R.drawable.trans_image);
                transImage.setBackgroundColor(Color.TRANSPARENT);
            } else
                transImage.setBackgroundColor(App.getInstance().getResources().getColor(R.color.white));
            imageView.setActualImageResource(R.drawable.thumb_defaut_item_menu);
        }
        if ("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
            opacityBackground = deviceConfig.getOpacityBackground();
        else
            opacityBackground = deviceConfig.getOpacityBackground2();
        // The double from the config is narrowed to float for View.setAlpha.
        transImage.setAlpha((float)opacityBackground);
        if ("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
            sizeOfItem = deviceConfig.getSizeOfItem();
        else
            sizeOfItem = deviceConfig.getSizeOfItem2();
        nameText.setTextSize((float)sizeOfItem);
        if ("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
            rowItemName = deviceConfig.getRowItemName();
        else
            rowItemName = deviceConfig.getRowItemName2();
        // The value acts only as a switch: 0 gives a single line, and any other value, e.g. 2,
        // allows wrapping rather than limiting the name to that many lines.
        if (rowItemName == 0)
            nameText.setSingleLine(true);
        else
            nameText.setSingleLine(false);

        // The stock check comes first, so an out-of-stock item shows the out-of-stock text even
        // when the properties map has a quantity for it.
        if (tracker.isOutOfStock(item.getItemId())) {
            status = 1;
            showOutOfStock(deviceConfig);
        } else {
            status = 0;
            // A null map or a missing key for this item id falls back to the plain price.
            Map<String, Float> map = App.getInstance().getProperties();
            if (map != null && map.get(item.getItemId()) != null) {
                // The Float from the map is unboxed and widened to double for the formatter.
                showStockQuantity(map.get(item.getItemId()), deviceConfig);
            } else {
                showPrice(deviceConfig);
            }
        }
    }

    private void showStockQuantity(double quantity, DeviceConfig deviceConfig) {
       // The "#quan" and "#price" placeholders in the string resource are replaced with the
       // formatted quantity and price.
       String showText = resources.getString(R.string.text_stock_quantity).replace("#quan", MoneyFormat.formatPlain(quantity))
               .replace("#price", MoneyFormat.formatShort(item.getPriceForSource(dataTag)));
        priceText.setText(showText);
        int priceResId;
        if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
            priceResId = R.color.white;
        else
            priceResId = R.color.color_orange;
        priceText.setTextColor(resources.getColor(priceResId));
        // Service items get their own price background for each sample; all other items get the 60
        // or 10 variant.
        if (item.isItemService()){
            int bgrRes = 0;
            if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
                bgrRes = R.drawable.bg_price_item_service ;
            else
                bgrRes = R.drawable.bg_price_item_service_2;
            priceText.setBackgroundResource(bgrRes);
        } else {
            int bgrRes = 0;
            if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
                bgrRes = R.drawable.bg_price_item_60;
            else
                bgrRes = R.drawable.bg_price_item_10;
            priceText.setBackgroundResource(bgrRes);
        }
    }

    private void showPrice(DeviceConfig deviceConfig) {
        priceText.setText(MoneyFormat.formatShort(item.getPriceForSource(dataTag)));
        int iconColor ;
        if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
            iconColor = R.color.white;
        else
            iconColor = R.color.color_orange;
        priceText.setTextColor(resources.getColor(iconColor));
        int bgrRes = R.drawable.bg_price_item_10;
        if (item.isItemService()) {
            if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
                bgrRes = R.drawable.bg_price_item_service;
            else
                bgrRes = R.drawable.bg_price_item_service_2;
        } else {
            if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
                bgrRes = R.drawable.bg_price_item_60;
            else
                bgrRes = R.drawable.bg_price_item_10;
        }
        priceText.setBackgroundResource(bgrRes);
    }

    private void showOutOfStock(DeviceConfig deviceConfig) {
        // The out-of-stock text is orange in both samples, reads "<out of stock label>- <price>",
        // and only its background depends on the sample.
        priceText.setTextColor(resources.getColor(R.color.color_orange));
        priceText.setText(resources.getString(R.string.out_of_stock) + "- " + MoneyFormat.formatShort(item.getPriceForSource(dataTag)));
        int bgRes = 0;
        if("SAMPLE_1".equals(deviceConfig.getInterfaceSample()))
            bgRes = R.drawable.bg_price_item_out_of_stock;
        else
            bgRes = R.drawable.bg_price_item_10;
        priceText.setBackgroundResource(bgRes);
    }

    public void bindData(Object data) {
        MenuItem2 item = (MenuItem2) data;
        bindItem(item);
    }

    /**
     * Order matters: bindItem sets item and status, and updatePriceColor then reads them and may
     * override them.
     */
    public void bindDataWithSale(Object data, SaleOrder saleOrder) {
        MenuItem2 item = (MenuItem2) data;
        bindItem(item);
        updatePriceColor(saleOrder);
    }
}
