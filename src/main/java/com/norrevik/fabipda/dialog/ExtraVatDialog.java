/*
 * Edits the buyer details for a sale's VAT invoice and returns them through onCustomerConfirmed.
 * The constructor picks a phone or standard layout, stores the given buyer and order, wires the
 * views and pre-fills them from the buyer. If an order is given and the buyer is not complete, it
 * then fetches the sale from the server to get the stored buyer. customerType is either "COMPANY"
 * or anything else, which is treated as individual, and it decides which fields show, which are
 * marked required and which checks validateInput runs. Save validates and then copies every field
 * into the buyer object. The no-VAT button fills fixed placeholder values and skips validation,
 * and both paths then dismiss the dialog.
 */
package com.norrevik.fabipda.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.sale.VatInvoiceInfo;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.restful.TaxCodeApi;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import app.device.DeviceInfo;

import app.response.RestDmExtraVatResponse;
import app.response.RestDmSaleResponse;

import retrofit2.Call;

public abstract class ExtraVatDialog extends Dialog {
    /**
     * Receives the VatInvoiceInfo passed to the constructor, changed in place. It is a new object
     * instead if none was given, and the fetched one if loadCustomer replaced it.
     */
    public abstract void onCustomerConfirmed(VatInvoiceInfo buyerInfoj);

    /**
     * Starts as company until fillForm copies the buyer's type. Each comparison calls equals on
     * the "COMPANY" literal, so null or any other value behaves as individual.
     */
    private String customerType = "COMPANY";
    private VatInvoiceInfo customer;
    private RadioButton companyRadio;
    private RadioButton individualRadio;
    private EditText userNameEdit; //ten nguoi mua
    private EditText companyEdit; // ten cong ty
    private EditText addressEdit; // dia chi cong ty
    private EditText emailEdit; // email
    private EditText phoneEdit; // phone number
    private EditText noteEdit; // ghi chu
    private EditText cmtndEdit; // cmtnd
    private EditText bankAccountNumberEdit; // Tai khoan ngan hang cua cong ty
    private EditText bankAccountNameEdit; // ten ngan hang cua cong ty
    private TextView btnExportVat;
    private TextView btnNoVat; // xuat hoa don cho nguoi mua khong lay hoa don
    private EditText taxNumberEdit; // ma so thue
    private View searchTaxView;
    private View layoutTaxNumber; // ma so thue layout
    private View layoutCompanyName; // ten cong ty layout
    private View layoutEmail; // email layout
    private View lineEmail; // email line
    private View lineTaxNumber; // ma so thue line
    private View lineCompanyName; // ten cong ty line
    private View lineAddress; // address line
    private View layoutAddress; // address layout

    private View btnClose;
    /**
     * Created only by loadCustomer and dismissed by both of its callbacks.
     */
    private ProgressDialog progressDialog;
    private SaleOrder saleOrder;
    private Context context;

    public ExtraVatDialog(@NonNull Context context, VatInvoiceInfo buyer, SaleOrder saleOrder) {
        super(context, R.style.style_dialog2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (App.getInstance().getDevice().getExtraData().isPhoneLayout()) {
            setContentView(R.layout.dialog_extra_vat_phone);
        }else setContentView(R.layout.dialog_extra_vat);

        // These assignments must come before initViews, which ends in fillForm and reads customer.
        this.customer = buyer;
        this.saleOrder = saleOrder;
        this.context = context;
        initViews();
        // loadCustomer runs after initViews because onSaleSaved refills the already wired form.
        if (this.saleOrder != null) {
            loadCustomer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sends the raw tax number text, untrimmed and unchecked, through the secondary client, and
     * shows no progress indicator while waiting.
     */
    private void searchCompanyByTaxCode() {
        TaxCodeApi taxCodeApi = RetrofitClients.getPosApiRetrofitSecondary().create(TaxCodeApi.class);

        Call<RestDmExtraVatResponse> call = taxCodeApi.searchByTaxCode(taxNumberEdit.getText().toString());
        ApiRequest request = new ApiRequest();
        request.enqueue(call, response -> {
            onTaxCodeFound((RestDmExtraVatResponse) response);
        }, error -> {
            showError(error);
        });
    }

    private void initViews() {
        layoutEmail = findViewById(R.id.layout_email);
        layoutTaxNumber = findViewById(R.id.layout_tax_number);
        layoutCompanyName = findViewById(R.id.layout_company_name);
        layoutAddress = findViewById(R.id.layout_adress);

        lineEmail = findViewById(R.id.line_email);
        lineTaxNumber = findViewById(R.id.line_tax_number);
        lineCompanyName = findViewById(R.id.line_company_name);
        lineAddress = findViewById(R.id.line_adress);
        btnClose = findViewById(R.id.btn_close);

        btnExportVat = findViewById(R.id.btn_xuat_vat);
        btnNoVat = findViewById(R.id.btn_no_vat);
        searchTaxView = findViewById(R.id.search_mst);

        taxNumberEdit = findViewById(R.id.masothue);
        userNameEdit = findViewById(R.id.user_name);
        companyEdit = findViewById(R.id.company);
        addressEdit = findViewById(R.id.address);
        emailEdit = findViewById(R.id.email);
        phoneEdit = findViewById(R.id.phone);
        noteEdit = findViewById(R.id.note);
        cmtndEdit = findViewById(R.id.cmtnd);
        bankAccountNameEdit = findViewById(R.id.bank_account_name);
        bankAccountNumberEdit = findViewById(R.id.bank_account_number);

        companyRadio = findViewById(R.id.type_company);
        individualRadio = findViewById(R.id.type_user);

        // Applies the company default layout first; fillForm may then switch it to the buyer's own
        // type.
        updateCustomerType(customerType);

        companyRadio.setOnClickListener(this::onCompanyTypeSelected);
        individualRadio.setOnClickListener(this::onIndividualTypeSelected);

        getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        // Unlike the other dialogs here, a tap outside does not close this one, so a half-filled
        // form is not lost by accident.
        setCanceledOnTouchOutside(false);

        btnClose.setOnClickListener(this::onCloseClicked);

        btnExportVat.setOnClickListener(this::onSaveClicked);
        searchTaxView.setOnClickListener(this::onSearchClicked);
        btnNoVat.setOnClickListener(this::onNoVatClicked);

        fillForm();
    }

    /**
     * With no buyer the form keeps its empty fields and the company default. Otherwise the buyer's
     * type also sets the checked radio and the visible fields.
     */
    private void fillForm() {
        if (customer == null) return;
        RadioButton typeButton;
        emailEdit.setText(customer.getBuyerEmail());
        userNameEdit.setText(customer.getBuyerDisplayName());
        companyEdit.setText(customer.getBuyerLegalName());
        taxNumberEdit.setText(customer.getBuyerTaxCode());
        addressEdit.setText(customer.getBuyerAddressLine());
        cmtndEdit.setText(customer.getBuyerIdentityCard());
        noteEdit.setText(customer.getNote());
        phoneEdit.setText(customer.getBuyerPhone());

        bankAccountNameEdit.setText(customer.getBuyerBankName());
        bankAccountNumberEdit.setText(customer.getBuyerBankAccount());

        customerType = customer.getBuyerType();
        // Any type other than "COMPANY", including null, checks the individual radio.
        if ("COMPANY".equals(customerType)) typeButton = companyRadio;
        else typeButton = individualRadio;
        typeButton.setChecked(true);
        updateCustomerType(customerType);
    }

    /**
     * Trimmed copies are used only for checking; onSaveClicked later stores the untrimmed text.
     * Company mode requires a tax number, company name and address, needs the tax number to match
     * Utilities.isValidNumberPattern, and checks the email only when one is given. Individual mode
     * checks only a present, valid phone. Each failure shows one toast and returns at once.
     */
    private boolean validateInput() {
        String email = emailEdit.getText().toString().trim();
        String taxNumber = taxNumberEdit.getText().toString().trim();
        String name = userNameEdit.getText().toString().trim();
        String company = companyEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        String phoneNumber = phoneEdit.getText().toString().trim();
        if ("COMPANY".equals(customerType)) {
            // Cong ty
            if (TextUtils.isEmpty(taxNumber) || TextUtils.isEmpty(company) || TextUtils.isEmpty(address)) {
                ToastUtils.showResourceToast(App.getInstance(), R.string.vat_require_info);
                return false;
            }
            if (!Utilities.isValidNumberPattern(taxNumber)) {
                ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.ma_so_thue) + " " + App.getInstance().getResourceText(R.string.not_valid));
                return false;
            }
            if (!TextUtils.isEmpty(email) && !Utilities.isValidEmail(email)) {
                ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.email) + " " + App.getInstance().getResourceText(R.string.not_valid));
                return false;
            }
        } else {
            // ca nhan
            if (TextUtils.isEmpty(phoneNumber)) {
                ToastUtils.showResourceToast(App.getInstance(), R.string.vat_require_info);
                return false;
            }
            if (!Utilities.isValidPhone(phoneNumber)) {
                ToastUtils.showTextToast(App.getInstance(), App.getInstance().getResourceText(R.string.phone_number) + " " + App.getInstance().getResourceText(R.string.not_valid));
                return false;
            }
        }
        return true;
    }

    private void onCompanyTypeSelected(View v) {
        customerType = "COMPANY";
        updateCustomerType(customerType);
    }

    private void onIndividualTypeSelected(View v) {
        customerType = "INDIVIDUAL";
        updateCustomerType(customerType);
    }

    private void onCloseClicked(View v) {
        this.dismiss();
    }

    /**
     * Hidden fields are copied too, so an individual buyer keeps any tax number or company name
     * that was typed earlier in company mode.
     */
    private void onSaveClicked(View v) {
        if (!validateInput()) return;
        // A new buyer is created only when neither the caller nor loadCustomer supplied one.
        if (customer == null) customer = new VatInvoiceInfo();
        customer.setBuyerIdentityCard(cmtndEdit.getText().toString());
        customer.setBuyerDisplayName(userNameEdit.getText().toString());
        customer.setBuyerEmail(emailEdit.getText().toString());
        customer.setBuyerTaxCode(taxNumberEdit.getText().toString());
        customer.setBuyerLegalName(companyEdit.getText().toString());
        customer.setBuyerAddressLine(addressEdit.getText().toString());
        customer.setNote(noteEdit.getText().toString());
        customer.setBuyerPhone(phoneEdit.getText().toString());
        customer.setBuyerBankAccount(bankAccountNumberEdit.getText().toString());
        customer.setBuyerBankName(bankAccountNameEdit.getText().toString());
        customer.setBuyerType(customerType);

        onCustomerConfirmed(customer);
        this.dismiss();
    }

    private void onSearchClicked(View v) {
        searchCompanyByTaxCode();
    }

    // xuat hoa don cho nguoi mua không lay hoa don
    private void onNoVatClicked(View v) {
        // The button is visible only in individual mode, so customerType here is not "COMPANY".
        // The fixed placeholders bypass validateInput entirely, while identity card and bank
        // fields keep whatever was typed.
        emailEdit.setText("");
        userNameEdit.setText("Người mua không lấy hóa đơn");
        companyEdit.setText("Người mua không lấy hóa đơn");
        taxNumberEdit.setText(".");
        addressEdit.setText(".");
        noteEdit.setText("");
        phoneEdit.setText("");
        if (customer == null) customer = new VatInvoiceInfo();
        customer.setBuyerDisplayName(userNameEdit.getText().toString());
        customer.setBuyerEmail(emailEdit.getText().toString());
        customer.setBuyerIdentityCard(cmtndEdit.getText().toString());
        customer.setBuyerTaxCode(taxNumberEdit.getText().toString());
        customer.setBuyerLegalName(companyEdit.getText().toString());
        customer.setBuyerAddressLine(addressEdit.getText().toString());
        customer.setNote(noteEdit.getText().toString());
        customer.setBuyerPhone(phoneEdit.getText().toString());
        customer.setBuyerBankAccount(bankAccountNumberEdit.getText().toString());
        customer.setBuyerBankName(bankAccountNameEdit.getText().toString());
        customer.setBuyerType(customerType);

        onCustomerConfirmed(customer);
        this.dismiss();
    }

    /**
     * Replaces the local buyer with the sale's stored one, writes it back onto saleOrder and
     * refills the form. If that stored buyer is null, customer becomes null and fillForm leaves
     * the fields as they are. A response without data changes nothing, and the progress dialog
     * closes in every case.
     */
    private void onSaleSaved(RestDmSaleResponse response) {
        if (response.getData() != null) {
            customer = response.getData().getExtraSale();
            saleOrder.setExtraSale(customer);
            fillForm();
        }
        progressDialog.dismiss();
    }

    /**
     * A failed fetch only closes the progress dialog; the form keeps the buyer data given to the
     * constructor.
     */
    private void onLoadError(ApiException error) {
        progressDialog.dismiss();
    }

    /**
     * Company name and address are always overwritten by the lookup, but the buyer name is filled
     * only while still empty, so a name the user typed survives. A response without data changes
     * nothing.
     */
    private void onTaxCodeFound(RestDmExtraVatResponse response) {
        if (response.getData() != null) {
            VatInvoiceInfo buyer = response.getData();
            if (TextUtils.isEmpty(userNameEdit.getText().toString())) {
                userNameEdit.setText(buyer.getBuyerDisplayName());
            }

            companyEdit.setText(buyer.getBuyerLegalName());
            addressEdit.setText(buyer.getBuyerAddressLine());

        }
    }

    private static void showError(ApiException error) {
        ToastUtils.showTextToast(App.getInstance(), error.getErrorMessage());
    }

    private void loadCustomer() {
        if (saleOrder == null) return;
        // A buyer that already reports complete info is shown as given, without a network call.
        if (customer != null && customer.isBuyerInfoComplete()) return;
        // The last argument makes the progress dialog cancelable by the user; nothing in this
        // class cancels the request then, so the callback still runs when it returns.
        progressDialog = ProgressDialog.show(this.getContext(), "", getContext().getString(R.string.loading), true, true);
        ApiRequest request = new ApiRequest();
        DeviceInfo device = App.getInstance().getDevice();
        // Looks up the sale by the device's company, brand and store ids together with the order's
        // transaction id.
        Call<RestDmSaleResponse> call = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class)
                .getSale(device.getCompanyUid(), device.getBrandUid(), device.getStoreUid(), saleOrder.getTranId());

        request.enqueue(call, this::onSaleSaved, this::onLoadError);
    }

    /**
     * Takes a string resource id, because TextView.setText(int) resolves resources; the same holds
     * for setExportVatText.
     */
    public void setNoVatText(int text) {
        btnNoVat.setText(text);
    }

    public void setExportVatText(int text) {
        btnExportVat.setText(text);
    }

    /**
     * This method only changes visibility and required marks and never assigns customerType, so
     * validateInput keeps following the field even if a caller passes a different type here.
     */
    public void updateCustomerType(String type) {
        if ("COMPANY".equals(type)) {//if is company
            layoutAddress.setVisibility(View.VISIBLE);
            layoutTaxNumber.setVisibility(View.VISIBLE);
            layoutCompanyName.setVisibility(View.VISIBLE);
            layoutEmail.setVisibility(View.VISIBLE);

            lineEmail.setVisibility(View.VISIBLE);
            lineTaxNumber.setVisibility(View.VISIBLE);
            lineCompanyName.setVisibility(View.VISIBLE);
            lineAddress.setVisibility(View.VISIBLE);
            btnNoVat.setVisibility(View.GONE);

            Utilities.appendRequiredMark(findViewById(R.id.tit_mst));
            Utilities.appendRequiredMark(findViewById(R.id.tit_address));
            Utilities.appendRequiredMark(findViewById(R.id.tit_companyname));
            Utilities.removeRequiredMark(findViewById(R.id.tit_phonenumber));
        } else { // ca nhan
            // Address stays visible for individuals but loses its required mark, and the no-VAT
            // button appears only in this mode.
            Utilities.appendRequiredMark(findViewById(R.id.tit_phonenumber));

            Utilities.removeRequiredMark(findViewById(R.id.tit_mst));
            Utilities.removeRequiredMark(findViewById(R.id.tit_address));
            Utilities.removeRequiredMark(findViewById(R.id.tit_companyname));
            layoutAddress.setVisibility(View.VISIBLE);
            layoutTaxNumber.setVisibility(View.GONE);
            layoutCompanyName.setVisibility(View.GONE);
            layoutEmail.setVisibility(View.GONE);

            lineEmail.setVisibility(View.GONE);
            lineTaxNumber.setVisibility(View.GONE);
            lineCompanyName.setVisibility(View.GONE);
            lineAddress.setVisibility(View.VISIBLE);
            btnNoVat.setVisibility(View.VISIBLE);
        }
    }

}
