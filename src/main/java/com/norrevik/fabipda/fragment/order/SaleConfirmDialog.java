/*
 * Shows a read-only review of a sale: a header, one row per sale detail, and summary rows for the
 * subtotal, discounts, fees, VAT, note, buyer and invoice data. The pay button recalculates the
 * service charge and opens a payment-method picker, a full-screen one on the phone UI and a
 * different one otherwise. When the picker reports a chosen method, the sale's payment lines are
 * replaced by that single line and the order is sent. If Utilities.isConfigured() holds,
 * payAndSubmitOrder posts a stamped SaleRequest to the POS API; otherwise submitOrderRequest posts
 * to the local pdaPayment endpoint. A response with data notifies SaleConfirmListener and closes
 * the dialog. The sale object is changed in place: payment lines, service charge and revLocal.
 */
package com.norrevik.fabipda.fragment.order;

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
import com.norrevik.fabipda.bussiness.SaleService;
import com.norrevik.fabipda.bussiness.SaleProgramProcessor;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.fragment.payment.ChosePaymentFragment;
import com.norrevik.fabipda.fragment.payment.PaymentFragment;
import com.norrevik.fabipda.holder.PriceRowHolder;
import com.norrevik.fabipda.holder.sale.SaleCartItemHolder;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.PaymentDetail;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.sale.VatInvoiceInfo;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.IdGenerator;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceConfig;

import app.model.printer.PrinterDevice;

import app.pos.model.PaymentDetails;
import app.pos.model.SaleRequest;

import app.response.RestDmWraptDmSaleResponse;
import app.response.RestStringResponse;

import momo.MomoResponse;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;

public class SaleConfirmDialog extends BaseDialog {

    /**
     * Tag used when showing the payment picker fragments.
     */
    protected static final String TAG3 = "com.norrevik.fabipda.fragment.order.d0";

    private View rootView9;

    private TextView titleText;

    private LinearLayout itemsContainer;
    private LinearLayout summaryContainer;

    private SaleOrder sale;
    /**
     * Set by newInstance, then overwritten with the sale's total in openPaymentMethodDialog before
     * it goes to the picker.
     */
    private double amount;
    /**
     * Set true when payAndSubmitOrder sends, and cleared by both of its callbacks.
     */
    private boolean processing;
    private LayoutInflater inflater;

    private ImageView closeButton10;
    private SaleConfirmListener confirmListener;
    /**
     * A separate list filled once in newInstance, so details added to the sale's own list
     * afterwards are not shown.
     */
    private ArrayList saleDetails = new ArrayList();
    /**
     * Sent as the user client's order id on both send paths; the POS path also stores it as the
     * sale's revLocal.
     */
    private long orderId;

    public static SaleConfirmDialog newInstance(SaleOrder sale, double amount, long orderId, SaleConfirmListener mSaleConfirmListener) {
        SaleConfirmDialog dialog = new SaleConfirmDialog();

        dialog.sale = sale;
        dialog.confirmListener = mSaleConfirmListener;
        dialog.saleDetails.clear();
        dialog.amount = amount;
        dialog.orderId = orderId;
        dialog.saleDetails.addAll(sale.getSaleDetailsList());

        return dialog;
    }

    /**
     * Phone UI and tablet UI use different layouts, which must contain the same view ids that
     * onCreateView looks up.
     */
    protected int getLayoutResId() {
        DeviceConfig sessionManager = DeviceConfig.getInstance();
        if (sessionManager.isEnableUiPhone()) {
            return R.layout.dialog_confirm_sale_detail_fragment_phone;
        }
        return R.layout.dialog_confirm_sale_detail_fragment;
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

    /**
     * The check-food printer is only added when its id is non-empty. The sale's own payment list
     * is sent, so replacePaymentLine must run first. Progress is shown before enqueueing, and both
     * callbacks hide it.
     */
    protected void submitOrderRequest(SaleInfo saleInfo) {
        DeviceConfig session = DeviceConfig.getInstance();
        SaleRequest request = new SaleRequest();
        if (!TextUtils.isEmpty(session.getPrinterCheckFood())) {
            PrinterDevice printerDevice = new PrinterDevice();
            printerDevice.setPrinterDeviceId(session.getPrinterCheckFood());
            request.getPrinterList().add(printerDevice);
        }

        request.setParam(sale.getTranId());
        request.setSale(sale);

        request.getUserClient().setOrderId(orderId);

        request.setPayments(sale.getPaymentMethods());

        PaymentDetails paymentDetails = new PaymentDetails(saleInfo.getMoneyReceived(), saleInfo.getExcessCash(), saleInfo.getPrintBill());
        request.setExtraData(paymentDetails);

        PdaOrderApi pdaOrderApi = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        Call<RestStringResponse> orderCall = pdaOrderApi.pdaPayment(request);
        ApiRequest apiRequest = new ApiRequest();
        showProgress(activity);

        apiRequest.enqueue(orderCall,
                (result) -> onPaymentSuccess((RestStringResponse) result),
                (ex) -> onOrderError(ex));
    }

    /**
     * The success toast is shown for any reply. The listener is called and the dialog closed only
     * when the response carries data; otherwise the dialog stays open.
     */
    private void onPaymentSuccess(RestStringResponse response) {
        hideProgress();
        ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.payment_success));
        if (response.hasData()) {
            confirmListener.onSaleConfirmed();
            dismiss();
        }
    }

    /**
     * The dialog stays open after an error, so the user can press pay again.
     */
    private void onOrderError(ApiException ex) {
        ex.printStackTrace();
        Utilities.showConnectionError(activity);
        ToastUtils.showMessageToast(ex.getErrorMessage());
        hideProgress();
    }

    /**
     * Like the local path, the dialog closes only when the response carries data.
     */
    private void onPaymentResponse(RestDmWraptDmSaleResponse response) {
        processing = false;
        hideProgress();

        if (response.getData() != null) {
            confirmListener.onSaleConfirmed();
            dismiss();
        }

    }

    private void onPaymentError(com.norrevik.fabipda.restful.ApiException ex) {
        processing = false;

        String msg = ex.getErrorMessage();

        ToastUtils.showTextToast(App.getInstance(), msg);
        hideProgress();
    }


    /**
     * Tail "0123", table "T5" and tranNo "HD9" give "#0123 - T5 - " plus the so_hd text and ":
     * HD9". Without a table the " - T5" part is dropped, and without a tranNo there is no suffix.
     * Summary rows are built for every case, but most are only added when their amount or text is
     * present.
     */
    private void populateViews() {
        moreButton.setText(App.getInstance().getResourceText(R.string.btn_xacnhan));

        String headerText = null;
        String soHDText = "";

        if (!TextUtils.isEmpty(sale.getTranNo())) {
            soHDText = " - " + App.getInstance().getResourceText(R.string.so_hd) + ": " + sale.getTranNo();
        }

        if (TextUtils.isEmpty(sale.getTableName())) {
            headerText = "#" + sale.getTranIdTail() + soHDText;
        } else {
            headerText = "#" + sale.getTranIdTail() + " - " + sale.getTableName() + soHDText;
        }

        titleText.setText(headerText);

        // Both containers are cleared first, so building the rows again starts from empty.
        itemsContainer.removeAllViews();

        double total = 0;
        for (int i = 0; i < saleDetails.size(); i++) {
            SaleCartItemHolder holder = new SaleCartItemHolder(activity, null);
            // Item rows are display-only here.
            holder.setClickEnabled(false);
            holder.createItemView(i, null, null, inflater);

            DmSaleDetail detail = (DmSaleDetail) saleDetails.get(i);
            holder.bind(detail);

            // Each detail adds its total plus its items amount. Details of 50,000 + 10,000 and
            // 30,000 + 0 give a subtotal of 90,000.
            total += detail.getTotalAmount() + detail.getItemsAmount();

            itemsContainer.addView(holder.getView());
        }

        summaryContainer.removeAllViews();
        {
            // Thành tiền
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            // The subtotal row is always shown, even when it is 0.
            double discount = total;
            totalHolder.getView(0, null, null, inflater);
            totalHolder.setPriceRow(activity.getString(R.string.thanh_tien), discount);
            summaryContainer.addView(totalHolder.getView());
        }
        {
            // Giam gia
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            // The extra discount is shown negated (20,000 as -20,000) and hidden when the value
            // is 0. A voucher has its own row below.
            double discount = sale.getDiscountExtraAmount();
            totalHolder.getView(0, null, null, inflater);
            totalHolder.setPriceRow(activity.getString(R.string.payment_discount), -discount);
            if (discount != 0) {
                summaryContainer.addView(totalHolder.getView());
            }
        }


        // đối tác
        {
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            // Added only when the partner amount is positive, and shown with its own sign.
            double totalParner = sale.getPartnerMarketingAmount();

            totalHolder.getView(0, null, null, inflater);
            totalHolder.setPriceRow(App.getInstance().getResourceText(R.string.partner_marketing), totalParner);
            if (sale.getPartnerMarketingAmount() > 0) {
                summaryContainer.addView(totalHolder.getView());
            }
        }

        // phi dich vu
        {
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            double serviceCharge = sale.getServiceChargeAmount();

            totalHolder.getView(0, null, null, inflater);

            // A sale label that is non-empty and differs from the default text is appended in
            // parentheses, e.g. the default text followed by " (10%)". A label equal to the
            // default is not repeated.
            String serviceChargeLabel = activity.getString(R.string.phi_dich_vu);
            if (!TextUtils.isEmpty(sale.getServiceChargeLabel())) {
                if (!serviceChargeLabel.equals(sale.getServiceChargeLabel())) {
                    serviceChargeLabel = activity.getString(R.string.phi_dich_vu) + " (" + sale.getServiceChargeLabel() + ")";
                }
            }

            totalHolder.setPriceRow(serviceChargeLabel, serviceCharge);
            if (serviceCharge != 0) {
                summaryContainer.addView(totalHolder.getView());
            }
        }

        // The VAT row and the after-tax total appear only under this store setting, and only when
        // the VAT amount is nonzero.
        if (App.getInstance().getDataStore().getStoreSettings().isVatType1OrVatType3()) {
            // VAT
            {
                PriceRowHolder totalHolder = new PriceRowHolder(activity);
                double vat = sale.getVatAmount();

                totalHolder.getView(0, null, null, inflater);
                totalHolder.setPriceRow(activity.getString(R.string.vat), vat);
                if (vat != 0) {
                    summaryContainer.addView(totalHolder.getView());
                }
            }

            // Thành tiền sau thuế
            {
                PriceRowHolder totalHolder = new PriceRowHolder(activity);
                // Shown from computeTotalPayable, but its visibility is decided by the VAT amount,
                // not by this total.
                double totalVat = sale.computeTotalPayable();

                totalHolder.getView(0, null, null, inflater);
                totalHolder.setPriceRow(activity.getString(R.string.thanh_tien_vat), totalVat);
                double vat = sale.getVatAmount();
                if (vat != 0) {
                    summaryContainer.addView(totalHolder.getView());
                }
            }
        }

        // Commission amount
        {
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            double commissionAmount = sale.getCommissionAmount();

            totalHolder.getView(0, null, null, inflater);
            // Added only when positive, and shown negated like the discount.
            totalHolder.setPriceRow(activity.getString(R.string.commission_amount), -commissionAmount);
            if (commissionAmount > 0) {
                summaryContainer.addView(totalHolder.getView());
            }
        }

        // Phi van chuyen
        {
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            double phiVanChuyen = sale.getShipFee();
            double phiVanChuyenSua = sale.getExtraData().getShipFee();

            totalHolder.getView(0, null, null, inflater);

            String phiVanText;
            String phiText;

            // If the sale's ship fee is 0 but its extra data holds a positive fee, that fee is
            // shown with an asterisk on the label. In every other case the sale's own fee text is
            // used. This row is always added.
            if (phiVanChuyen == 0 && phiVanChuyenSua > 0) {
                phiText = activity.getString(R.string.phi_van_chuyen) + "*";
                phiVanText = MoneyFormat.formatCurrency(sale.getExtraData().getShipFee());
            } else {
                phiText = activity.getString(R.string.phi_van_chuyen);
                phiVanText = sale.getShipFeeText();
            }


            totalHolder.setTextRow(phiText, phiVanText);
            summaryContainer.addView(totalHolder.getView());
        }

        {
            // Voucher discount
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            double voucherAmount = sale.getVoucherAmount();

            totalHolder.getView(0, null, null, inflater);
            // The voucher name is the row label, and the amount is shown negated, only when
            // positive.
            totalHolder.setPriceRow(sale.getVoucherName(), -voucherAmount);
            if (sale.getVoucherAmount() > 0) {
                summaryContainer.addView(totalHolder.getView());
            }
        }

        // Tax rows come after the voucher and before the note and buyer rows.
        addExtraFeeRows();

        {
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            String note = sale.getSaleNote();
            totalHolder.getView(0, null, null, inflater);
            totalHolder.setTextRow(activity.getString(R.string.ghi_chu), note);
            // The note row needs a non-null, non-empty note; the buyer row below uses the same
            // test.
            if (note != null && !note.equals("")) {
                summaryContainer.addView(totalHolder.getView());
            }
        }

        // Ten khach hang
        {
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            String note = sale.getExtraData().getBuyerName();
            totalHolder.getView(0, null, null, inflater);
            totalHolder.setTextRow(activity.getString(R.string.khach_hang), note);
            if (note != null && !note.equals("")) {
                summaryContainer.addView(totalHolder.getView());
            }
        }

        addInvoiceRow();
    }

    /**
     * No row without extra sale data. A placeholder buyer shows the ko_hoa_don text; otherwise the
     * buyer's display name is shown.
     */
    private void addInvoiceRow() {
        if (sale.getExtraSale() == null) {
            return;
        }

        VatInvoiceInfo invoiceInfo = sale.getExtraSale();

        PriceRowHolder totalHolder = new PriceRowHolder(activity);
        String text;
        if (invoiceInfo.isPlaceholderBuyer()) {
            text = activity.getString(R.string.ko_hoa_don);
        } else {
            text = invoiceInfo.getBuyerDisplayName();
        }

        totalHolder.getView(0, null, null, inflater);
        totalHolder.setTextRow(activity.getString(R.string.thon_tin_xuat_hd_vat), text);
        summaryContainer.addView(totalHolder.getView());
    }

    /**
     * Rows are added only when the VAT discount amount is positive. Then there is one row per
     * entry of the tax map, labelled with its key and showing the precise formatted amount, in the
     * map's key iteration order.
     */
    private void addExtraFeeRows() {
        if (sale.getDiscountVatAmount() <= 0) {
            return;
        }

        Map<String, Double> taxAmountMap = sale.getTaxAmountMap();

        Set<String> keys = taxAmountMap.keySet();
        for (String key : keys) {
            PriceRowHolder totalHolder = new PriceRowHolder(activity);
            Double amount = taxAmountMap.get(key);

            totalHolder.getView(0, null, null, inflater);
            totalHolder.setTextRow(key, MoneyFormat.formatPrecise(amount));
            summaryContainer.addView(totalHolder.getView());
        }
    }

    /**
     * The close icon only dismisses, despite the handler's name. moreButton, inherited and
     * labelled in populateViews, opens payment.
     */
    private void bindClickListeners() {
        closeButton10.setOnClickListener(this::onConfirmClick);
        moreButton.setOnClickListener(this::onPayClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), null);
        rootView9 = view;

        titleText = rootView9.findViewById(R.id.header_text);

        closeButton10 = rootView9.findViewById(R.id.btn_icon1);
        moreButton = rootView9.findViewById(R.id.add_item);

        itemsContainer = rootView9.findViewById(R.id.line_items_list);
        summaryContainer = rootView9.findViewById(R.id.line_item_info_pay);

        rootView = rootView9.findViewById(R.id.parent);
        attachTouchListeners(rootView);

        return rootView9;
    }

    /**
     * On the phone UI the window fills the screen; otherwise it fills the height and wraps its
     * width.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        DeviceConfig sessionManager = App.getInstance().getDevice().getDeviceConfig();

        if (dialog != null) {
            boolean enableUiPhone = sessionManager.isEnableUiPhone();
            android.view.Window window = dialog.getWindow();
            if (enableUiPhone) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Runs after onCreateView has found every view that populateViews and the listeners need.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateViews();
        bindClickListeners();
    }

    @Override
    public void onCreate(Bundle saveIntance) {
        super.onCreate(saveIntance);

        // Kept for the row holders; onCreate runs before onViewCreated, where they are built.
        inflater = activity.getLayoutInflater();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Utilities.hideKeyboard(rootView9, activity);
    }

    private void onConfirmClick(View view) {
        dismiss();
    }

    /**
     * An empty trace number is replaced by the sale's tranId. A MoMo response, when present,
     * supplies the partner transaction id. The line is appended to the sale's own payment list.
     */
    public void addPaymentLine(PaymentMethod paymentMethod, double amount, String traceno, MomoResponse momoRes) {
        PaymentDetail paymentDetail = new PaymentDetail(paymentMethod, amount, paymentMethod.getPaymentType());
        paymentDetail.setTraceNo(traceno);
        if (TextUtils.isEmpty(traceno)) {
            paymentDetail.setTraceNo(sale.getTranId());
        }

        if (momoRes != null) {
            paymentDetail.setTranIdOfPartner(momoRes.getTranId());
        }
        sale.getPaymentMethods().add(paymentDetail);
    }

    /**
     * Clearing first leaves the sale with exactly one payment line, however many times the picker
     * reports a method.
     */
    public void replacePaymentLine(PaymentMethod paymentMethod, double amount, String traceno, MomoResponse momoRes) {
        sale.getPaymentMethods().clear();

        addPaymentLine(paymentMethod, amount, traceno, momoRes);
    }

    public interface SaleConfirmListener {
        void onSaleConfirmed();
    }

    private void onPayClick(View view) {
        openPaymentMethodDialog();
    }

    /**
     * Utilities.isConfigured() chooses between the POS API path and the local pdaPayment path.
     */
    private void submitOrder(SaleInfo saleInfo) {
        // neu co cau hinh co phan cong thuc, thi thanh toan ngay
        if (Utilities.isConfigured()) {
            payAndSubmitOrder(saleInfo);
        } else {
            submitOrderRequest(saleInfo);
        }

    }


    /**
     * Unlike the local path, the printer is added even when its id is empty. A new session key is
     * generated on each call, and the sale is stamped and given revLocal before being attached to
     * the request.
     */
    private void payAndSubmitOrder(SaleInfo saleInfo) {

        sale.computeItemNotDone();

        SaleRequest saleRequest = new SaleRequest();

        DeviceConfig sessionManager = DeviceConfig.getInstance();
        PrinterDevice printerDevice = new PrinterDevice();
        printerDevice.setPrinterDeviceId(sessionManager.getPrinterCheckFood());
        saleRequest.getPrinterList().add(printerDevice);
        saleRequest.getUserClient().setOrderId(orderId);
        saleRequest.setCommand("PAYMENT_BY_PDA");

        SaleService.stampSale(sale);

        saleRequest.setSessionOrder(IdGenerator.uniqueKey());
        sale.setRevLocal(orderId);
        saleRequest.setSale(sale);

        saleRequest.setPayments(sale.getPaymentMethods());

        PaymentDetails paymentDetails = new PaymentDetails(saleInfo.getMoneyReceived(), saleInfo.getExcessCash(), saleInfo.getPrintBill());
        saleRequest.setExtraData(paymentDetails);

        showProgress(activity);
        processing = true;

        PdaOrderQueryApi orderApi = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        ApiRequest apiRequest = new ApiRequest();
        Call<RestDmWraptDmSaleResponse> loadCall = orderApi.createSalesOrder(saleRequest);
        apiRequest.enqueue(loadCall,
                (result) -> onPaymentResponse((RestDmWraptDmSaleResponse) result),
                (ex) -> onPaymentError(ex));
    }

    /**
     * The service charge is recalculated on the sale before its total is read, so the amount
     * handed to the picker includes that charge. Both pickers handle their callbacks the same way.
     */
    private void openPaymentMethodDialog() {
        DeviceConfig sessionManager = DeviceConfig.getInstance();
        // thiết lập phí dịch vụ
        SaleProgramProcessor priceEngin = new SaleProgramProcessor();
        priceEngin.calculateServiceCharge(this.sale);

        this.amount = sale.getTotalAmount();

        if (sessionManager.isEnableUiPhone()) {
            ChosePaymentFragment fragment = ChosePaymentFragment.newInstance(null, amount, sale, new ChosePaymentFragment.PaymentCallback() {
                @Override
                public void onPaid() {
                    // A payment the status check reports as made closes this dialog as
                    // confirmed.
                    confirmListener.onSaleConfirmed();
                    dismiss();
                }

                @Override
                public void onPaymentSelected(PaymentMethod method, String trace, MomoResponse res, double returnCash) {
                    // The picker's returnCash value becomes the amount of the single payment line,
                    // and the sale's extra data is sent as the payment info.
                    replacePaymentLine(method, returnCash, trace, res);

                    submitOrder(sale.getExtraData());
                }

            });
            fragment.show(activity.getSupportFragmentManager(), TAG3);
        } else {
            PaymentFragment paymentFragment = PaymentFragment.newInstance(null,
                    amount, sale, new PaymentFragment.PaymentListener() {

                        @Override
                        public void onPaymentSuccess() {
                            // Same handling as the phone picker's onPaid.
                            confirmListener.onSaleConfirmed();
                            dismiss();
                        }

                        @Override
                        public void onPaymentSelected(PaymentMethod method, String trace, MomoResponse res, double returnCash) {
                            // Same as the phone picker: one payment line carrying returnCash, then
                            // the order is sent.
                            replacePaymentLine(method, returnCash, trace, res);

                            submitOrder(sale.getExtraData());
                        }
                    });
            paymentFragment.show(activity.getSupportFragmentManager(), TAG3);
        }
    }

}
