/*
 * Looks up an order from a token the user types. Submitting shows a progress dialog and calls the
 * POS API's getOrderByToken with the store id from prefs and the trimmed input, and the request
 * delivers its outcome to onResponse or onError. Both end in handleResult, which closes the
 * progress dialog, then passes a found order to the subclass's onResult or shows a network-error
 * toast, and then dismisses this dialog either way. The keyboard opens when the dialog is shown
 * and closes in dismiss.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.OrderSummary;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.ToastUtils;

import app.response.RestOrderTokenResponse;

public abstract class OrderTokenDialog extends Dialog implements View.OnClickListener {

    private TextView headerText, addItemButton;
    private ImageView iconButton;
    private ProgressDialog progressDialog;
    private PosClientApi api;
    private PrefsHelper prefs;


    public OrderTokenDialog(Context context) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // onSubmit needs both the API client and prefs.
        api = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
        prefs = new PrefsHelper(context);
        this.setContentView(R.layout.dialog_order_token);
        initViews();
    }


    private EditText saleInput;


    /**
     * A store id missing from prefs is sent as "". The progress dialog is indeterminate and the
     * user can cancel it; it is kept in a field so handleResult can close it. Each tap creates a
     * new progress dialog and request, and the field keeps only the latest one.
     */
    private void onSubmit() {
        progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.loading), true, true);
        String oderToken = saleInput.getText().toString().trim();
        new ApiRequest().execute(api.getOrderByToken(prefs.getString("KEY_STOREID", ""), oderToken),
                this::onResponse, this::onError
        );
    }

    private void initViews() {
        headerText = (TextView) this.findViewById(R.id.header_text);
        saleInput = (EditText) this.findViewById(R.id.add_sale);
        headerText.setText(R.string.title_token_order);

        iconButton = (ImageView) this.findViewById(R.id.btn_icon1);
        addItemButton = (TextView) this.findViewById(R.id.add_item);

        iconButton.setOnClickListener(this);
        addItemButton.setOnClickListener(this);


        this.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        this.setCanceledOnTouchOutside(true);

        //auto show keyboard
        setOnShowListener(di -> showKeyboard(di));
        saleInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_TEXT);

    }

    // Hides the soft keyboard whenever the dialog goes away (cancel also ends here), while the
    // field still has its window token.
    @Override
    public void dismiss() {
        hideKeyboard(this);
        super.dismiss();
    }

    /**
     * A successful response whose data is null takes the same path as a failure.
     */
    private void onResponse(RestOrderTokenResponse response) {
        handleResult(response.getData());
    }

    /**
     * The error details are dropped, so every failure shows the same network-error toast.
     */
    private void onError(ApiException error) {
        handleResult(null);
    }

    /**
     * Runs from the show listener set in initViews. A Dialog keeps a single show listener, so a
     * caller's own setOnShowListener replaces this automatic keyboard.
     */
    private void showKeyboard(DialogInterface di) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(saleInput, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard(DialogInterface di) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(saleInput.getWindowToken(), 0);
    }

    /**
     * Needs onSubmit to have run first, because it closes the progress dialog that call created.
     * onResult runs before dismiss, so the subclass still sees this dialog open; dismiss then also
     * hides the keyboard.
     */
    private void handleResult(OrderSummary data) {
        progressDialog.dismiss();
        if (data != null) {
            onResult(data);
        } else {
            ToastUtils.showResourceToast(App.getInstance(), R.string.error_network);
        }
        dismiss();
    }

    /**
     * This constructor and the next repeat the first one's setup order with a caller-chosen style
     * or cancel settings.
     */
    public OrderTokenDialog(Context context, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        api = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
        prefs = new PrefsHelper(context);
        this.setContentView(R.layout.dialog_order_token);
        initViews();
    }

    public OrderTokenDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        api = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
        prefs = new PrefsHelper(context);
        this.setContentView(R.layout.dialog_order_token);
        initViews();
    }

    public abstract void onIconClick();

    public abstract void onResult(OrderSummary saleOrder);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_icon1: {
                onIconClick();
                break;
            }
            case R.id.add_item: {
                onSubmit();
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
