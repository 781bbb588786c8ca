/*
 * Shows a read-only summary of one sale: a header with the transaction tail and table, one row per
 * sale line, then price and text rows for totals, discounts, fees, VAT, commission, shipping,
 * voucher, note, payments and customer. A factory copies the sale's line list into the fragment.
 * onCreate takes the activity's inflater, onCreateView finds the containers, and onViewCreated
 * fills them, so binding relies on both earlier steps. Each dismissal notifies a listener and
 * hides the keyboard.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.holder.PriceRowHolder;
import com.norrevik.fabipda.holder.sale.SaleCartItemHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.PaymentDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

public class SaleDetailDialog extends BaseDialog {

    protected final static String TAG2 = "com.norrevik.fabipda.fragment.dialog.b3";
    private TextView headerText3;
    private ImageView closeButton2;
    private DismissListener listener;
    /**
     * When true, a row listing each payment method with its formatted amount is added. Only
     * newInstanceWithPayments can set it.
     */
    private boolean showPayments;
    private LinearLayout itemsContainer, summaryContainer;
    private LayoutInflater inflater;
    private SaleOrder sale;
    private View rootView2;
    /**
     * Separate list filled at construction, so later changes to the sale's own line list do not
     * show here.
     */
    private ArrayList<DmSaleDetail> saleDetails = new ArrayList<>();

    private void setupListeners() {
        closeButton2.setOnClickListener(this::onCloseClick);
    }

    /**
     * Clears both containers first, so a second call does not duplicate rows. The subtotal adds
     * each line's total amount and items amount: lines of 50,000 + 10,000 and 30,000 + 0 give
     * 90,000. Every summary row is built, but it is added only when its condition holds.
     */
    private void bindSaleDetail() {
        moreButton.setText(App.getInstance().getResourceText(R.string.btn_xacnhan));
        String labelTable;
        // Example: tail "0123" with table "T5" gives "#0123 - T5", and without a table the header
        // is "#0123".
        if (TextUtils.isEmpty(sale.getTableName()))
            labelTable = "#" + sale.getTranIdTail();
        else
            labelTable = "#" + sale.getTranIdTail() + " - " + sale.getTableName();
        headerText3.setText(labelTable);

        itemsContainer.removeAllViews();
        DebugLog.logDebug(TAG2, "Size " + saleDetails.size());
        double saleAmount = 0;
        for (int i = 0; i < saleDetails.size(); i++) {
            SaleCartItemHolder holder = new SaleCartItemHolder(activity, null);
            holder.setClickEnabled(false);
            holder.createItemView(i, null, null, inflater);
            DmSaleDetail detail = saleDetails.get(i);
            holder.bind(detail);
            saleAmount += detail.getTotalAmount() + detail.getItemsAmount();
            itemsContainer.addView(holder.getView());
        }

        summaryContainer.removeAllViews();

        PriceRowHolder priceRowHolder = new PriceRowHolder(activity);
        priceRowHolder.createView(0, null, null, inflater);
        priceRowHolder.setPriceRow(activity.getString(R.string.thanh_tien), saleAmount);
        summaryContainer.addView(priceRowHolder.getView());

        priceRowHolder = new PriceRowHolder(activity);
        // The extra discount is shown negated and hidden when zero. A voucher has its own row
        // below.
        double discount = sale.getDiscountExtraAmount();
        priceRowHolder.createView(0, null, null, inflater);
        priceRowHolder.setPriceRow(activity.getString(R.string.payment_discount), -discount);
        if (discount != 0)
            summaryContainer.addView(priceRowHolder.getView());

        priceRowHolder = new PriceRowHolder(activity);
        double partnerMarketing = sale.getPartnerMarketingAmount();
        priceRowHolder.createView(0, null, null, inflater);
        priceRowHolder.setPriceRow(getString(R.string.partner_marketing), partnerMarketing);
        if (sale.getPartnerMarketingAmount() > 0)
            summaryContainer.addView(priceRowHolder.getView());


        priceRowHolder = new PriceRowHolder(activity);
        double svcFee = sale.getServiceChargeAmount();
        String label = activity.getString(R.string.phi_dich_vu);
        priceRowHolder.createView(0, null, null, inflater);
        // The default service label stands alone unless the sale has its own, different label.
        // That label is then appended in parentheses: a sale label "10%" gives the default label
        // followed by " (10%)".
        priceRowHolder.setPriceRow(!TextUtils.isEmpty(sale.getServiceChargeLabel()) && !label.equals(sale.getServiceChargeLabel()) ? activity.getString(R.string.phi_dich_vu) + " (" + sale.getServiceChargeLabel() + ")" : activity.getString(R.string.phi_dich_vu), svcFee);
        if (svcFee != 0)
            summaryContainer.addView(priceRowHolder.getView());

        // VAT and the VAT-inclusive total are shown only for the store VAT types this check
        // accepts, and both rows also require a non-zero VAT amount.
        if (App.getInstance().getDataStore().getStoreSettings().isVatType1OrVatType3()) {
            priceRowHolder = new PriceRowHolder(activity);
            double vatAmount = sale.getVatAmount();
            priceRowHolder.createView(0, null, null, inflater);
            priceRowHolder.setPriceRow(activity.getString(R.string.vat), vatAmount);
            if (vatAmount != 0)
                summaryContainer.addView(priceRowHolder.getView());

            priceRowHolder = new PriceRowHolder(activity);
            double totalPayable = sale.computeTotalPayable();
            priceRowHolder.createView(0, null, null, inflater);
            priceRowHolder.setPriceRow(activity.getString(R.string.thanh_tien_vat), totalPayable);
            if (vatAmount != 0)
                summaryContainer.addView(priceRowHolder.getView());
        }


        priceRowHolder = new PriceRowHolder(activity);
        double commissionAmt = sale.getCommissionAmount();
        priceRowHolder.createView(0, null, null, inflater);
        // Commission is shown as a negative amount and only when it is positive.
        priceRowHolder.setPriceRow(activity.getString(R.string.commission_amount), -commissionAmt);
        if (commissionAmt > 0)
            summaryContainer.addView(priceRowHolder.getView());

        priceRowHolder = new PriceRowHolder(activity);
        sale.getShipFee();
        priceRowHolder.createView(0, null, null, inflater);
        // Shipping is always shown, using the sale's own text form of the fee.
        priceRowHolder.setTextRow(activity.getString(R.string.phi_van_chuyen), sale.getShipFeeText());
        summaryContainer.addView(priceRowHolder.getView());

        priceRowHolder = new PriceRowHolder(activity);
        double voucherAmt = sale.getVoucherAmount();
        priceRowHolder.createView(0, null, null, inflater);
        priceRowHolder.setPriceRow(sale.getVoucherName(), -voucherAmt);
        if (sale.getVoucherAmount() > 0)
            summaryContainer.addView(priceRowHolder.getView());

        priceRowHolder = new PriceRowHolder(activity);
        String note = sale.getSaleNote();
        priceRowHolder.createView(0, null, null, inflater);
        priceRowHolder.setTextRow(activity.getString(R.string.ghi_chu), note);
        // Null or empty notes are skipped.
        if (note != null && !note.equals(""))
            summaryContainer.addView(priceRowHolder.getView());

        // Each payment becomes a "name amount" line ending in a newline, so the text row ends with
        // a line break.
        if (showPayments) {
            priceRowHolder = new PriceRowHolder(activity);
            String paymentStr = "";
            ArrayList<PaymentDetail> payments = sale.getPaymentMethods();
            for (PaymentDetail payment : payments) {
                paymentStr += (payment.getPaymentMethodName() + " " + MoneyFormat.formatCurrency(payment.getAmount()) + "\n");
            }
            priceRowHolder.createView(0, null, null, inflater);
            priceRowHolder.setTextRow(activity.getString(R.string.phuong_thuc_thanh_toan), paymentStr);
            summaryContainer.addView(priceRowHolder.getView());
        }

        priceRowHolder = new PriceRowHolder(activity);
        String customer = sale.getExtraData().getCustomerName();
        priceRowHolder.createView(0, null, null, inflater);
        priceRowHolder.setTextRow(activity.getString(R.string.khach_hang), customer);
        // The customer row appears only when a name has been set, for example by a successful
        // check-in.
        if (customer != null && !customer.equals(""))
            summaryContainer.addView(priceRowHolder.getView());
    }



    /**
     * Leaves showPayments false. The sale and listener are set directly on the instance rather
     * than through fragment arguments.
     */
    public static SaleDetailDialog newInstance(SaleOrder sale, DismissListener listener) {
        SaleDetailDialog fragment = new SaleDetailDialog();
        fragment.sale = sale;
        fragment.listener = listener;
        fragment.saleDetails.clear();
        fragment.saleDetails.addAll(sale.getSaleDetailsList());
        return fragment;
    }

    public static SaleDetailDialog newInstanceWithPayments(SaleOrder sale, DismissListener listener, boolean showPayments) {
        SaleDetailDialog fragment = new SaleDetailDialog();
        fragment.sale = sale;
        fragment.showPayments = showPayments;
        fragment.listener = listener;
        fragment.saleDetails.clear();
        fragment.saleDetails.addAll(sale.getSaleDetailsList());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The confirm button is hidden, so the dialog closes only through the close icon or a
        // touch outside.
        rootView2 = inflater.inflate(getLayoutId(), null);
        headerText3 = rootView2.findViewById(R.id.header_text);
        closeButton2 = rootView2.findViewById(R.id.btn_icon1);
        moreButton = rootView2.findViewById(R.id.add_item);
        itemsContainer = rootView2.findViewById(R.id.line_items_list);
        summaryContainer = rootView2.findViewById(R.id.line_item_info_pay);
        moreButton.setVisibility(View.GONE);
        rootView = rootView2.findViewById(R.id.parent);
        attachTouchListeners(rootView);
        return rootView2;
    }



    protected int getLayoutId() {
        return R.layout.dialog_sale_detail_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindSaleDetail();
        setupListeners();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void onCloseClick(View view) {
        dismiss();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflater used by the row holders. It is taken here because bindSaleDetail runs later, in
        // onViewCreated.
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismissed();
        Utilities.hideKeyboard(rootView2, activity);
    }

    public interface DismissListener {
        void onDismissed();
    }
}
