package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.util.ToastUtils;

/**
 * Dialog nhập số lượng khách
 * Hiển thị bàn phím số để nhập số lượng
 * Subclass cần implement getHeaderText() và các callback khác
 */
public abstract class CountPeopleDialog extends Dialog implements View.OnClickListener {

    // ── Data ───────────────────────────────────────────────────────────────
    /**
     * Số lượng nhập vào
     */
    private int count = 0;

    // ── Views ──────────────────────────────────────────────────────────────
    private EditText countInput;
    protected NumberKeyboard numberKeyboard;
    private ImageView closeIcon;
    private TextView headerText;
    private TextView confirmButton;
    private Context context;

    // ── State ──────────────────────────────────────────────────────────────
    /**
     * Biến để reset rỗng giá trị khi lần bấm số đầu tiên
     */
    private boolean clearOnFirstInput = true;
    /**
     * Có ẩn icon close hay không
     */
    private boolean closeHidden = false;

    // =========================================================================
    // Constructors
    // =========================================================================

    public CountPeopleDialog(Context context) {
        // This constructor builds the views and calls getHeaderText and hideCloseIcon during
        // construction. That happens before subclass field initializers run, so overrides must not
        // depend on subclass fields.
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_count_people);
        this.context = context;
        setupViews();
    }

    /**
     * Khởi tạo UI, bàn phím, ràng buộc sự kiện
     */
    private void setupViews() {
        numberKeyboard = new NumberKeyboard(findViewById(R.id.number_keyboard));
        headerText = findViewById(R.id.header_text);
        closeIcon = findViewById(R.id.btn_icon1);
        confirmButton = findViewById(R.id.add_item);
        countInput = findViewById(R.id.content);
        closeIcon.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        if (hideCloseIcon())
            closeIcon.setVisibility(View.GONE);
        if (getHeaderText() != null)
            headerText.setText(getHeaderText());
        // TYPE_NULL keeps the system keyboard away, so digits arrive only through numberKeyboard.
        // Decimals are disabled so the text stays a whole number for Integer.parseInt.
        countInput.setInputType(InputType.TYPE_NULL);
        numberKeyboard.setOnKeyListener(keyCode -> onKeyInput(keyCode));
        numberKeyboard.setDecimalEnabled(false);
    }

    /**
     * Xử lý sự kiện bấm bàn phím số
     * - Nếu ở lần nhập đầu, xóa giá trị cũ và bắt đầu nhập mới
     * 
     * @param keyCode Mã phím được bấm
     */
    private void onKeyInput(int keyCode) {
        // Keys are ignored while the field is not focusable.
        if (!countInput.isFocusable()) return;
        // The first key press replaces any prefilled text. The flag is never set back to true, so
        // later keys edit the typed value.
        if (clearOnFirstInput) {
            clearOnFirstInput = false;
            countInput.setText("");
        }
        numberKeyboard.handleKey(countInput, keyCode);
    }

    /**
     * Xác định có ẩn nút đóng hay không
     *
     * @return true nếu muốn ẩn nút đóng, false để giữ nút đóng
     */
    public boolean hideCloseIcon() {
        // This assigns true to closeHidden and returns it, so the close icon is hidden unless a
        // subclass overrides this method.
        return closeHidden = true;
    }

    public CountPeopleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected CountPeopleDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    // =========================================================================
    // Abstract methods
    // =========================================================================

    /**
     * Trả về văn bản hiển thị trên đầu dialog
     *
     * @return Chuỗi tiêu đề (có thể null)
     */
    public abstract String getHeaderText();

    /**
     * Gọi khi người dùng xác nhận số lượng
     *
     * @param count Số lượng được nhập
     */
    public abstract void onCountConfirmed(int count);

    /**
     * Gọi khi người dùng bấm nút đóng
     */
    public abstract void onCloseClicked();

    // =========================================================================
    // View.OnClickListener
    // =========================================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_item:
                // Empty text or zero shows the validation toast. Any other value goes to
                // onCountConfirmed, and the dialog is not dismissed here.
                if (!TextUtils.isEmpty(countInput.getText().toString())) {
                    count = Integer.parseInt(countInput.getText().toString());
                    if (count != 0) {
                        onCountConfirmed(count);
                        return;
                    }
                }
                ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.valid_count_people));
                break;
            case R.id.btn_icon1:
                onCloseClicked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
