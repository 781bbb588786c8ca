package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.PromotionAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.database.DiscountPaymentDao;
import com.norrevik.fabipda.model.promotion.Coupon;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

/**
 * Dialog cho phép người dùng chọn và áp dụng giảm giá thanh toán.
 * Chuyển đổi giữa giảm giá phần trăm và giảm giá theo số tiền cố định.
 */
public class PaymentDiscountDialog extends BaseDialog {

    /**
     * Listener được gọi khi người dùng áp dụng giảm giá
     */
    public interface PromotionSelectListener {
        /**
         * Receives either a coupon picked from the list or one built from manual input. a2 runs
         * after the call in both cases.
         */
        void onPromotionSelected(Coupon coupon);
    }

    // The order screen's name for PromotionSelectListener.
    public interface IBindOrderListener extends PromotionSelectListener {
        void bind(Coupon coupon);

        default void onPromotionSelected(Coupon coupon) {
            bind(coupon);
        }
    }

    // ── Views ──────────────────────────────────────────────────────────────
    private View rootView3;
    private RecyclerView promotionList;
    private TextView headerText4;
    private ImageView closeButton3;
    private EditText amountInput;
    private TextView amountTitle;
    private SwitchButton typeSwitch;
    private TextView saveButton;

    // ── State ──────────────────────────────────────────────────────────────
    /**
     * Loại giảm giá đang được chọn: PERCENT_TYPE hoặc AMOUNT_TYPE
     */
    private String discountType = Coupon.PERCENT_TYPE;

    // ── Dependencies ───────────────────────────────────────────────────────
    private PromotionSelectListener listener;
    private DiscountPaymentDao promotionDatabase;
    private PromotionAdapter promotionAdapter;
    private SaleBussiness order;
    /**
     * The same list instance is handed to promotionAdapter in setupAdapter, so loadPromotions
     * clears and refills it in place instead of replacing it.
     */
    private ArrayList activePromotions = new ArrayList();

    // ── Config ─────────────────────────────────────────────────────────────
    private boolean directOnly;
    private double orderTotal;
    private Handler handler = new Handler();

    // =========================================================================
    // View initialization
    // =========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView3 = inflater.inflate(getLayoutResId(), null);
        headerText4 = rootView3.findViewById(R.id.header_text);
        closeButton3 = rootView3.findViewById(R.id.btn_icon1);
        moreButton = rootView3.findViewById(R.id.add_item);
        moreButton.setVisibility(View.GONE);
        promotionList = rootView3.findViewById(R.id.list_payment_discount);
        promotionList.setLayoutManager(new LinearLayoutManager(activity));
        amountInput = rootView3.findViewById(R.id.amount_values_discount);
        amountTitle = rootView3.findViewById(R.id.title_amount);
        typeSwitch = rootView3.findViewById(R.id.switch_discount_values);
        saveButton = rootView3.findViewById(R.id.save_discount_direct);
        return rootView3;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener == null) {
            dismiss();
            return;
        }
        // Order matters. setupAdapter must run before loadPromotions, which calls
        // promotionAdapter. promotionDatabase must already be assigned in y0.
        setupAmountWatcher();
        setupListeners();
        setupAdapter();
        loadPromotions();
    }

    /**
     * Đặt tiêu đề và cấu hình TextWatcher để giới hạn và định dạng giá trị giảm giá nhập vào
     */
    private void setupAmountWatcher() {
        headerText4.setText(getResources().getString(R.string.payment_discount));
        // The save button starts disabled until a non-zero value is typed.
        updateSaveButton(0);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself while onAmountChanged calls setText. Otherwise each
                // setText would fire afterTextChanged again and recurse.
                amountInput.removeTextChangedListener(this);
                onAmountChanged();
                amountInput.addTextChangedListener(this);
            }
        });
    }

    /**
     * Xử lý thay đổi giá trị nhập vào
     * - Loại phần trăm: giới hạn tối đa 100
     * - Loại số tiền: định dạng lại số đã nhập
     */
    private void onAmountChanged() {
        // An unchecked switch means percent and a checked switch means fixed amount, matching the
        // discountType set in onTypeToggled.
        if (!typeSwitch.isChecked()) {
            // Loại phần trăm: giới hạn tối đa 100
            double percent = MoneyFormat.parseCurrency(amountInput.getText().toString());
            if (percent > 100) {
                // Anything above 100 is replaced by "100", so typing 150 leaves 100 in the field.
                // setText resets the cursor, so it is moved back to the end.
                amountInput.setText("100");
                amountInput.setSelection(amountInput.getText().length());
            }
            // This gets the value parsed before clamping. Only whether it equals zero matters
            // here.
            updateSaveButton(percent);
        } else {
            // Loại số tiền: định dạng lại số đã nhập
            String input = amountInput.getText().toString();
            double amount = MoneyFormat.parseCurrency(input);
            // Không định dạng lại nếu người dùng đang gõ dấu thập phân
            if (!input.endsWith(".")) {
                amountInput.setText(MoneyFormat.formatPreciseNumber(amount));
            }
            amountInput.setSelection(amountInput.getText().length());
            updateSaveButton(amount);
        }
    }

    /**
     * Vô hiệu hóa nút lưu khi giá trị bằng 0
     */
    private void updateSaveButton(double value) {
        // The comparison is exact and only zero disables. Negative values enable the button, and
        // applyFixedDiscount then ignores anything at or below zero.
        if (value == 0) {
            saveButton.setEnabled(false);
            saveButton.setAlpha(0.5f);
        } else {
            saveButton.setEnabled(true);
            saveButton.setAlpha(1f);
        }
    }

    /**
     * Xử lý chuyển đổi giữa loại giảm giá phần trăm và số tiền
     */
    private void onTypeToggled() {
        if (typeSwitch.isChecked()) {
            discountType = Coupon.AMOUNT_TYPE;
            amountTitle.setText(R.string.amount);
            // Clearing the field fires the amount watcher, so the save button state is recomputed
            // for the new type.
            amountInput.setText("");
        } else {
            discountType = Coupon.PERCENT_TYPE;
            amountInput.setText("");
            amountTitle.setText(R.string.percent);
        }
    }

    /**
     * Cập nhật adapter với sự kiện click vào item
     */
    private void setupAdapter() {
        promotionAdapter = new PromotionAdapter(activity, activePromotions,
                promotionItem -> onPromotionClicked(promotionItem));
        promotionList.setAdapter(promotionAdapter);
        promotionAdapter.notifyDataSetChanged();
    }

    /**
     * Kiểm tra quyền và áp dụng coupon đã chọn
     * 
     * @param selectedCoupon Coupon được người dùng chọn
     */
    private void onPromotionClicked(Coupon selectedCoupon) {
        // Picking a listed promotion needs SALE_PROMO.DISCOUNT_PAYMENT. Manual entry is checked
        // against SALE_PROMO.DISCOUNT_DIRECT in onSaveClicked.
        if (App.getInstance().getConfigManager().hasPermission("SALE_PROMO.DISCOUNT_PAYMENT"))
            applyPromotion(selectedCoupon);
        else
            ToastUtils.showToast(R.string.mess_permission);
    }

    private void setupListeners() {
        closeButton3.setOnClickListener(v -> onCloseClicked(v));
        typeSwitch.setOnCheckedChangeListener((button, isChecked) -> onSwitchChecked(button, isChecked));
        saveButton.setOnClickListener(v -> onSaveClicked(v));
    }

    // =========================================================================
    // Actions
    // =========================================================================

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onSwitchChecked(CompoundButton buttonView, boolean isChecked) {
        onTypeToggled();
    }

    /**
     * Lưu và áp dụng giảm giá (người dùng nhập trực tiếp)
     */
    private void onSaveClicked(View v) {
        // The discount applies when the user holds SALE_PROMO.DISCOUNT_DIRECT, or when
        // canApplyDirect returns false. That happens when the amount is zero or less, or when the
        // store allows direct discounts.
        if (App.getInstance().getConfigManager().hasPermission("SALE_PROMO.DISCOUNT_DIRECT") || !canApplyDirect()) {
            applyFixedDiscount();
        } else {
            ToastUtils.showToast(R.string.mess_permission);
        }
    }

    /**
     * Kiểm tra giảm giá nhập trực tiếp có cần quyền hay không
     * Cần quyền nếu: số tiền lớn hơn 0 VÀ cửa hàng không cho phép giảm giá trực tiếp
     */
    private boolean canApplyDirect() {
        double amount = MoneyFormat.parseCurrency(amountInput.getText().toString());
        StoreSettings store = App.getInstance().getDataStore().getStoreSettings();
        return amount > 0 && !store.allowsDirectDiscount();
    }

    // =========================================================================
    // Data loading
    // =========================================================================

    /**
     * Load và lọc các coupon khuyến mãi còn hiệu lực
     * Lọc theo: ngày trong tuần, giờ trong ngày, giá trị đơn hàng trong phạm vi
     */
    private void loadPromotions() {
        activePromotions.clear();
        ArrayList allPromotions;
        // Direct-only sales load queryNonCoupon and other sales load queryActive. Both lists then
        // pass through the same filters.
        if (directOnly)
            allPromotions = promotionDatabase.queryNonCoupon();
        else
            allPromotions = promotionDatabase.queryActive();
        DebugLog.logDebug(TAG, "discount active " + allPromotions.size());

        for (Coupon item : (ArrayList<Coupon>) allPromotions) {
            if (!item.isValidDayOfWeek() || !item.isValidHourOfDay())
                continue;
            // The amount range is inclusive at both ends, so with a range of 100000–500000 an
            // order of exactly 500000 qualifies. Items whose isCoupon equals 1 are always excluded
            // here.
            if (orderTotal >= item.getFromAmount() && orderTotal <= item.getToAmount() &&
                    item.getIsCoupon() != 1) {
                activePromotions.add(item);
            }
        }
        promotionAdapter.notifyDataSetChanged();
    }

    // =========================================================================
    // Factory
    // =========================================================================

    public static PaymentDiscountDialog newInstance(PromotionSelectListener listener, SaleBussiness order) {
        PaymentDiscountDialog dialog = new PaymentDiscountDialog();
        dialog.listener = listener;
        dialog.order = order;
        // The total and directOnly are read once here. Later changes to the sale do not reach the
        // range filter in loadPromotions.
        dialog.orderTotal = order.getSale().getTotalAmount();
        dialog.directOnly = order.getSale().isDirectOnly();
        return dialog;
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Áp dụng coupon đã chọn
     */
    private void applyPromotion(Coupon coupon) {
        listener.onPromotionSelected(coupon);
        dismiss();
    }

    /**
     * Xây dựng một Coupon từ dữ liệu nhập trực tiếp
     * Giá trị phần trăm được chia cho 100
     */
    private Coupon buildDiscount(double value) {
        Coupon coupon = new Coupon();
        if (typeSwitch.isChecked()) {
            coupon.setPromotionName(activity.getString(R.string.discount_payment_driect));
            coupon.setPromotionIde(Promotion.DISCOUNT_TYPE_DIRECT);
        } else {
            coupon.setPromotionName(activity.getString(R.string.discount_payment_driect));
            coupon.setPromotionIde(Promotion.DISCOUNT_TYPE_DIRECT);
            // Percent input is stored as a fraction, so 15 becomes 0.15. Fixed amounts are stored
            // as entered, and both branches otherwise set the same name and identifier.
            value /= 100;
        }
        coupon.setValue(value);
        // The type comes from discountType, which onTypeToggled keeps in step with the switch.
        coupon.setType(discountType);
        return coupon;
    }

    /**
     * Tạo giảm giá từ giá trị nhập và áp dụng ngay lập tức
     */
    private void applyFixedDiscount() {
        double value = MoneyFormat.parseCurrency(amountInput.getText().toString());
        // Non-positive input builds no coupon and leaves the dialog open.
        if (value <= 0) return;
        Coupon coupon = buildDiscount(value);
        listener.onPromotionSelected(coupon);
        dismiss();
    }

    // =========================================================================
    // Config
    // =========================================================================

    /**
     * Trả về layout phù hợp theo loại thiết bị (mini hoặc thường)
     */
    protected int getLayoutResId() {
        // Both layouts must contain every view id looked up in C0, because the results are used
        // without null checks.
        return App.getInstance().getConfigManager().getDeviceConfig().isPosMini()
                ? R.layout.popup_add_discount_posmini
                : R.layout.popup_add_discount;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content, so it is called right after the
        // dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        // Keeps the soft keyboard hidden when the dialog window gains focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promotionDatabase = DiscountPaymentDao.getInstance(activity);
    }

    /**
     * The Handler was built without a Looper argument, so the hide runs on the thread that
     * constructed the dialog, 100 ms after dismissal.
     */
    public void scheduleKeyboardHide(View v) {
        // Hide keyboard after 100ms
        handler.postDelayed(() -> hideKeyboard(v), 100);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only the view focused at dismiss time is used. If nothing has focus, no hide is
        // scheduled.
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            scheduleKeyboardHide(v);
        }
    }

    /**
     * The view's window token selects the window whose soft input is closed.
     */
    private static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
