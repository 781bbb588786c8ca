/*
 * Confirms a reprint of a whole order or of one line of it, in a dialog built from
 * dialog_alert_sale_detail. The constructor stores the activity, the order and the optional line
 * before initViews, which reads them. With a line, the quantity and note fields are filled from
 * that line; without one, only the order note is shown. OK checks the entered quantity in line
 * mode, writes the edits into the model objects, hands the order to ReprintUtils.reprintOrder, and
 * closes the dialog.
 */
package com.norrevik.fabipda.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ReprintUtils;
import com.norrevik.fabipda.util.ToastUtils;

public class ReprintConfirmDialog extends Dialog {

    TextView headerText, messageText, cancelButton, okButton;
    private DmSaleDetail saleDetail;

    private SaleOrder saleOrder;

    /**
     * In line mode the item name is added in brackets after the reprint message.
     */
    private String buildMessage() {

        String rs = App.getInstance().getResourceText(R.string.mess_pre_print_order);
        if (saleDetail != null) {
            rs += " (" + saleDetail.getItemName() + ")";
        }
        return rs;
    }

    private void initViews() {
        headerText = (TextView) this.findViewById(R.id.lbl_dialog_header);
        messageText = (TextView) this.findViewById(R.id.lbl_dialog_text);
        headerText.setText(R.string.thongbao);
        messageText.setText(buildMessage());

        cancelButton = (TextView) this.findViewById(R.id.btn_cancel);
        okButton = (TextView) this.findViewById(R.id.btn_ok);

        cancelButton.setOnClickListener((v) -> {
            onCancelClick(v);
        });
        okButton.setOnClickListener((v) -> {
            onOkClick(v);
        });


        this.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        this.setCanceledOnTouchOutside(true);

        quantityInput = (EditText) this.findViewById(R.id.quantity);
        noteInput = (EditText) this.findViewById(R.id.note);
        quantityWarning = this.findViewById(R.id.quantity_warning);
        // In line mode both fields are filled from the line. In order mode the quantity field and
        // its warning are hidden and the note comes from the order, so saleOrder must not be null
        // there.
        if (saleDetail != null) {
            quantityInput.setText(MoneyFormat.formatPlain(saleDetail.getQuantity()));
            noteInput.setText(saleDetail.getNote());
        } else {
            noteInput.setText(saleOrder.getSaleNote());
            quantityWarning.setVisibility(View.GONE);
            quantityInput.setVisibility(View.GONE);
        }
    }

    private EditText quantityInput, noteInput;

    private View quantityWarning;

    private void onCancelClick(View v) {
        this.dismiss();
    }

    private void onOkClick(View v) {
        confirmReprint();
    }


    /**
     * In line mode the line becomes the order's only detail. A new quantity above a positive
     * ordered quantity is rejected: ordered 3 rejects 5 and accepts 2, and an ordered quantity of
     * 0 or less skips this check. A quantity of 0 is rejected. On either rejection the method
     * returns and the dialog stays open.
     */
    private void confirmReprint() {

        if (saleDetail != null) {
            saleOrder.getSaleDetailsList().clear();
            double newQuantity = MoneyFormat.parsePrecise(quantityInput.getText().toString());
            if (saleDetail.getQuantity() > 0 && saleDetail.getQuantity() < newQuantity) {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.reprint_exceeds_ordered_quantity));
                return;
            }
            if (newQuantity == 0) {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.quantity) + " " + App.getInstance().getResourceText(R.string.un_valid_buffet).toLowerCase());
                return;
            }

            // The order and line passed in are changed in place, so the caller sees the new
            // quantity, note and detail list.
            saleDetail.setQuantity(newQuantity);

            String saleNote = noteInput.getText().toString();
            if (!TextUtils.isEmpty(saleNote)) {
                saleDetail.setNote(saleNote);
            }
            // Amounts are recalculated after the quantity change, and the printed count is reset
            // to 0 before the line is re-added.
            saleDetail.updateItemAmounts();
            saleDetail.setPrintedCount(0);
            saleOrder.getSaleDetailsList().add(saleDetail);
        } else {
            // An empty note keeps the order's existing note in this mode, as it does for the line
            // above.
            String saleNote = noteInput.getText().toString();
            if (!TextUtils.isEmpty(saleNote)) {
                saleOrder.setSaleNote(saleNote);
            }
        }


        // Reached only after the checks pass; the dialog closes once the reprint has been handed
        // off.
        ReprintUtils.reprintOrder(activity, saleOrder);
        this.dismiss();
    }

    private Activity activity;

    public ReprintConfirmDialog(Activity activity, SaleOrder saleOrder, DmSaleDetail saleDetail) {
        super(activity, R.style.style_dialog2);
        this.activity = activity;
        this.saleOrder = saleOrder;
        this.saleDetail = saleDetail;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_alert_sale_detail);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
