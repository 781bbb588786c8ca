/*
 * Shows one menu item in a full-screen dialog with its name, price, description and thumbnail, and
 * lets the user set a quantity and a note before adding it. newInstance hands over the item, a
 * price source code and a callback. onViewCreated then binds the views and click handlers. submit
 * builds a sale detail from the item and code, fills in quantity and note, passes it to the
 * callback and dismisses. Quantity is edited through the on-screen number keyboard or the up and
 * down buttons. A local DIALOG_SINGLE_EDIT broadcast dismisses every instance whose receiver is
 * registered; an instance with an item sends it before registering its own receiver and
 * unregisters in onDismiss.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;

import java.math.BigDecimal;

public class ItemDetailFragment extends BaseDialog {

    protected static final String LOG_TAG = "com.norrevik.fabipda.fragment.order.n";

    private ItemDatabase databaseManager;
    private View parentLayout;
    private MenuItem2 item;
    private SimpleDraweeView image;
    private TextView description;

    private View upButton;

    private View downButton;

    private View keyboardLayout;

    private EditText quantityEdit;

    private EditText noteEdit;

    private DeviceConfig config;
    /**
     * Raised to 3 in onCreate when the phone UI is enabled, otherwise kept at 2.
     */
    private int scale = 2;
    private Handler handler;
    /**
     * Price source given to newInstance; it picks the price shown by getPriceForSource and is
     * passed to SaleHelper when the sale detail is built.
     */
    private String code = "";

    private TextView headerText;
    private ImageView closeButton;
    private View rootView;
    private SaleCallback saleCallback;

    private DismissReceiver receiver;

    private void bindItemInfo() {

        // bind item info
        String priceText = MoneyFormat.formatCurrency(this.item.getPriceForSource(code));

        // A virtual item gets the localized label appended, so the header reads as name, " - ",
        // price, then the label.
        if (item.isVirtualItem()) {
            priceText += " " + activity.getString(R.string.virtual_item);
        }

        headerText.setText(item.getItemName() + " - " + priceText);
        description.setText(item.getDescription());

        // A null or empty thumbnail path shows the bundled default image instead.
        if (!TextUtils.isEmpty(item.getThumbImagePath())) {
            image.setImageURI(item.getThumbImagePath());
        } else {
            image.setActualImageResource(R.drawable.default_square);
        }

        moreButton.setText(App.getInstance().getResourceText(R.string.add));

        setupInputField(quantityEdit);

        // Key presses from the on-screen keyboard go through onKeyPress into the quantity field.
        keyboard.setOnKeyListener(this::onKeyPress);

        // Decimal keys follow the device config. changeQuantity parses decimal values as well.
        keyboard.setDecimalEnabled(App.getInstance().getDevice().getDeviceConfig().isDecimalQuantityEnabled());
    }

    private void onKeyPress(int code) {
        // Keys are dropped while the quantity field is not focusable.
        if (quantityEdit.isFocusable()) {
            keyboard.handleKey(quantityEdit, code);
        }
    }

    private void bindClickListeners() {
        closeButton.setOnClickListener(this::onCloseClick);
        downButton.setOnClickListener(this::onDownClick);
        upButton.setOnClickListener(this::onUpClick);
        // Tapping the quantity field slides the keyboard panel in; tapping the panel itself slides
        // it out and sets it GONE.
        quantityEdit.setOnClickListener(this::onQuantityClick);
        keyboardLayout.setOnClickListener(this::onKeyboardHideClick);
    }

    private void onQuantityClick(View v) {
        showKeyboard();
        keyboardLayout.setVisibility(View.VISIBLE);
    }

    private void onKeyboardHideClick(View v) {
        hideKeyboard();
        keyboardLayout.setVisibility(View.GONE);
    }

    private void focusQuantity() {
        Utilities.hideKeyboard(quantityEdit, activity);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onUpClick(View v) {
        changeQuantity(true);
    }

    private void onDownClick(View v) {
        changeQuantity(false);
    }

    private void onAddClick(View v) {
        submit();
    }

    /**
     * Values are stored in fields, not in an arguments Bundle, so a copy recreated by the system
     * has a null item and dismisses itself in onViewCreated.
     */
    public static ItemDetailFragment newInstance(MenuItem2 item, String code, ItemDetailFragment.SaleCallback saleCallback) {
        ItemDetailFragment fragment = new ItemDetailFragment();
        fragment.item = item;
        fragment.code = code;
        fragment.saleCallback = saleCallback;
        return fragment;
    }

    private void submit() {
        String strQty = quantityEdit.getText().toString();

        // An empty quantity or a missing callback means no sale detail is created, but dismiss() still
        // runs.
        if (saleCallback != null && !TextUtils.isEmpty(strQty)) {
                DmSaleDetail saleDetail = SaleHelper.createDetailForItem(this.item, this.code);
                // Parsed as a double, so a decimal entry such as "1.5" keeps its fraction.
                saleDetail.setQuantity(Double.parseDouble(strQty));
                // Surrounding whitespace is trimmed, so a note of only spaces becomes an empty
                // string.
                saleDetail.setNote(noteEdit.getText().toString().trim());
                saleCallback.onSale(saleDetail);
        }

        dismiss();
    }

    private void changeQuantity(boolean plus) {
        // Text that is not a number, such as "", leaves qty at 0, so the field is reset
        // to "0".
        BigDecimal qty = BigDecimal.ZERO;
        try {
            // Worked cases: "2" up gives "3", "2.5" up gives "3.5", "3" down gives "2", and "1" or
            // "0.5" down leave the field unchanged.
            qty = new BigDecimal(quantityEdit.getText().toString());
            if (plus) {
                qty = qty.add(BigDecimal.ONE);
            } else {
                // Down stops once the field reads 1 or less.
                if (qty.compareTo(BigDecimal.ONE) <= 0) {
                    return;
                }
                qty = qty.subtract(BigDecimal.ONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // toPlainString keeps exponent input out of the field, e.g. "1E+2" up is shown as "101".
        quantityEdit.setText(qty.toPlainString());
    }

    private void registerReceiver(){
        receiver = new DismissReceiver();
        IntentFilter filter = new IntentFilter();
        // Same action string that registerBroadcast sends.
        filter.addAction("DIALOG_SINGLE_EDIT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(){
        // Also runs when onViewCreated returned early and receiver is still null; any exception
        // here is ignored.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            DebugLog.logDebug(LOG_TAG, "unRegistMainBroadCast");
        } catch (Exception e){}
    }

    private void registerBroadcast() {
        // Every registered DismissReceiver runs dismiss() when it receives DIALOG_SINGLE_EDIT.
        Intent intent = new Intent();
        // This is sent before registerReceiver runs, so the receiver this instance adds is not yet
        // among those registered at the moment of sending.
        intent.setAction("DIALOG_SINGLE_EDIT");
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * Registered through LocalBroadcastManager, so it only hears this app's local broadcasts.
     */
    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            try {
                // Any exception from dismiss() is ignored so it never leaves onReceive.
                dismiss();
            } catch (Exception ex) {
                // error
            }
        }
    }

    private void hideKeyboard() {
        // Only starts the animation; onKeyboardHideClick changes the visibility right after.
        Animation slideOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_top);
        keyboardLayout.startAnimation(slideOut);
    }

    private void showKeyboard() {
        Animation slideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        keyboardLayout.startAnimation(slideIn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the layout's root are not applied;
        // onStart sizes the window to fill the screen instead.
        rootView = inflater.inflate(getLayoutId(), null);
        headerText = rootView.findViewById(R.id.header_text);
        closeButton = rootView.findViewById(R.id.btn_icon1);
        moreButton = rootView.findViewById(R.id.add_item);
        upButton =  rootView.findViewById(R.id.up);
        downButton =  rootView.findViewById(R.id.down);
        quantityEdit =  rootView.findViewById(R.id.quantity);
        // Posted so it runs on a later pass of the message queue, after the view is attached
        // rather than during inflation.
        quantityEdit.post(this::focusQuantity);
        moreButton.setOnClickListener(this::onAddClick);

        parentLayout = rootView.findViewById(R.id.parent);

        noteEdit = rootView.findViewById(R.id.note);
        noteEdit.clearFocus();

        keyboardLayout = rootView.findViewById(R.id.layout_keybroad);
        // Wraps the included keyboard view; its key listener and decimal mode are set later in
        // bindItemInfo.
        keyboard = new NumberKeyboard(rootView.findViewById(R.id.number_keyboard));

        image = rootView.findViewById(R.id.image);
        description = rootView.findViewById(R.id.des);

        attachTouchListeners(parentLayout);


        return rootView;
    }


    /**
     * An override must return a layout with the same view ids, since onCreateView looks each of
     * them up.
     */
    protected int getLayoutId() {
        return R.layout.fragment_des;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, so the window is sized
        // only when one exists.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window's content is set, which is why it is done as
        // the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        // A touch on the dimmed area outside the content dismisses, which leads to onDismiss and
        // unregistering.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an item the dialog closes before any view binding, listener, broadcast or
        // receiver is set up.
        if (item == null) {
            dismiss();
            return;
        }

        bindItemInfo();
        bindClickListeners();

        // The broadcast goes out first, then this instance's receiver is added.
        registerBroadcast();
        registerReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.databaseManager = ItemDatabase.getInstance(this.activity);
        this.config = App.getInstance().getDevice().getDeviceConfig();

        if (this.config.isEnableUiPhone()) {
            this.scale = 3;
        }

        handler = new Handler();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal path: close button, submit, broadcast or outside touch.
        Utilities.hideKeyboard(rootView, activity);
        unregisterReceiver();
    }

    /**
     * Receives the built sale detail once per submit that has a non-empty quantity.
     */
    public interface SaleCallback {
        void onSale(DmSaleDetail saleDetail);
    }
}
