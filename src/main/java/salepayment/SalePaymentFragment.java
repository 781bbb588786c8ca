/*
 * Shows one device's sales list and its payment totals, fetched over HTTP. The device session is
 * read in onCreate and the views are bound in onCreateView. onActivityCreated then builds the
 * header and list before starting the load. A successful response refills the list and builds a
 * PaymentSummary whose totals fill the text fields. A failure shows the error view and a message.
 */
package salepayment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.response.RestDmSumaryPdaResponse;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.model.sale.PaymentDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import payment.PaymentSummary;
import response.SalesSummary;
import saleadapter.SaleItemAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import retrofit2.Call;

public class SalePaymentFragment extends BaseFragment {

    private DeviceInfo session;
    private TextView employeeNameText;
    private TextView amountText;
    private TextView cashSaleText;
    private TextView otherSaleText;
    private RecyclerView salesList;
    private SaleItemAdapter salesAdapter;
    private ImageView backButton;
    private TextView headerText;
    private View headerBar;
    private View loadingView;
    private View errorView;
    /**
     * The adapter receives this same list object, so the response handler refills it in place
     * rather than replacing it.
     */
    private ArrayList sales = new ArrayList<>();
    /**
     * This stays null until the first successful load, and updateTotals is reached only after
     * applySales assigns it.
     */
    private PaymentSummary paymentSummary;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sale_payment;
    }

    public static SalePaymentFragment newInstance() {
        return new SalePaymentFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = App.getInstance().getDevice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.backButton = (ImageView) rootView.findViewById(R.id.btn_icon1);
        this.headerText = (TextView) rootView.findViewById(R.id.header_text);
        this.headerBar = rootView.findViewById(R.id.include3);
        this.salesList = (RecyclerView) rootView.findViewById(R.id.list_sales);
        this.salesList.setLayoutManager(new LinearLayoutManager(this.activity));
        this.employeeNameText = (TextView) rootView.findViewById(R.id.employname);
        this.amountText = (TextView) rootView.findViewById(R.id.amount);
        this.cashSaleText = (TextView) rootView.findViewById(R.id.payment_cod);
        this.otherSaleText = (TextView) rootView.findViewById(R.id.payment_remaining);
        this.loadingView = rootView.findViewById(R.id.loading);
        this.errorView = rootView.findViewById(R.id.error);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupHeader();
        setupList();
        // This must come after setupList, because the response handler calls
        // salesAdapter.refreshItems().
        loadSales();
        setupListeners();
    }

    private void loadSales() {
        Call call;
        // A configured app queries the POS API by company, brand, store and device code. Otherwise
        // it asks the local server for this device's sales by device code alone.
        if (Utilities.isConfigured()) {
            call = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class).getPdaSalesByDevice(this.session.getCompanyUid(), this.session.getBrandUid(), this.session.getStoreUid(), this.session.getDeviceCode());
        } else {
            call = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class).getPdaSales(this.session.getDeviceCode());
        }
        ApiRequest request = new ApiRequest();
        this.loadingView.setVisibility(View.VISIBLE);
        // The loading view shown just above is hidden again in both the success and the error
        // callback.
        request.execute(call, response -> onSalesLoaded((RestDmSumaryPdaResponse) response), error -> onLoadError(error));
    }

    private void applySales(ArrayList paymentDetails) {
        this.paymentSummary = new PaymentSummary();
        this.paymentSummary.setDeviceCode(this.session.getDeviceCode());
        // The total is the plain sum of the detail amounts, so details of 12.5 and 7.5 give 20.0.
        // An empty list leaves it at 0.0.
        double amount = 0.0d;
        if (paymentDetails.size() > 0) {
            Iterator it = paymentDetails.iterator();
            while (it.hasNext()) {
                amount += ((PaymentDetail) it.next()).getAmount();
            }
        }
        this.paymentSummary.setTotalAmount(amount);
        // A fresh summary is built on every load, so payments from an earlier load are not carried
        // over.
        this.paymentSummary.getPayments().addAll(paymentDetails);
        updateTotals();
    }

    private void setupList() {
        this.salesAdapter = new SaleItemAdapter(this.activity, this.sales, saleOrder -> onSaleClick(saleOrder));
        this.salesList.setAdapter(this.salesAdapter);
        // The list is still empty here, and it fills once the load succeeds.
        this.salesAdapter.refreshItems();
    }

    private void setupListeners() {
        this.backButton.setOnClickListener(view -> onBackClicked(view));
    }

    private void setupHeader() {
        this.headerBar.setBackgroundColor(getResources().getColor(R.color.bg_home_bar));
        this.headerText.setTextColor(getResources().getColor(R.color.white));
        this.backButton.setImageResource(R.drawable.back_white);
        this.headerText.setGravity(Gravity.CENTER);
        ImageView imageView;
        // The back button shows only when the phone UI is enabled. Otherwise it is removed from
        // the layout.
        if (DeviceConfig.getInstance().isEnableUiPhone()) {
            imageView = this.backButton;
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView = this.backButton;
            imageView.setVisibility(View.GONE);
        }
        this.headerText.setText(App.getInstance().getResourceText(R.string.list_sale_payment));
    }

    private void updateTotals() {
        this.employeeNameText.setText(this.paymentSummary.getLabel() + ": " + this.paymentSummary.getValue());
        this.amountText.setText(MoneyFormat.formatCurrency(this.paymentSummary.getTotalAmount()));
        // Both breakdown lines read as "-label: amount", with the amount formatted by MoneyFormat.
        this.cashSaleText.setText("-" + App.getInstance().getResourceText(R.string.cash_sale_amount) + ": " + MoneyFormat.formatCurrency(this.paymentSummary.getCashAmount()));
        this.otherSaleText.setText("-" + App.getInstance().getResourceText(R.string.revenue_by_other_means) + ": " + MoneyFormat.formatCurrency(this.paymentSummary.getOtherAmount()));
    }

    private void onSalesLoaded(RestDmSumaryPdaResponse response) {
        this.loadingView.setVisibility(View.GONE);
        // A response with null data counts as a failure and shows the error view. In that case the
        // list and totals are left as they were.
        if (response.getData() != null) {
            this.errorView.setVisibility(View.GONE);
            SalesSummary summary = response.getData();
            this.sales.clear();
            this.sales.addAll(summary.getSales());
            this.salesAdapter.refreshItems();
            applySales(summary.getPaymentSummary());
            return;
        }
        this.errorView.setVisibility(View.VISIBLE);
    }

    private void onLoadError(ApiException e) {
        e.printStackTrace();
        this.errorView.setVisibility(View.VISIBLE);
        // A configured app shows the shared connection-error message. The local setup shows the
        // server's error text as a toast instead.
        if (Utilities.isConfigured()) {
            Utilities.showConnectionError(this.activity);
        } else {
            ToastUtils.showMessageToast(e.getErrorMessage());
        }
        this.loadingView.setVisibility(View.GONE);
    }

    // Item clicks in the sales list do nothing here.
    private static void onSaleClick(SaleOrder saleOrder) {
    }

    /**
     * Back presses are passed on to the host activity, so what happens next is decided there.
     */
    private void onBackClicked(View v) {
        activity.onBackPressed();
    }
}
