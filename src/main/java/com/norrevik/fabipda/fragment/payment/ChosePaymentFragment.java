/*
 * Full-screen payment dialog for one sale. It works out how much is still owed, lists the usable
 * payment methods and, once one is picked, reshapes the screen for cash counting, scanned-code
 * entry, a bank-transfer QR, a server-issued wallet QR, or a list of incoming static-QR transfers.
 * Every pick goes through selectPaymentMethod, which cancels pending polls, toggles views and
 * resets the entered amount. Wallet QRs are created on the server, cached in QrCacheManager by
 * tranId and method code, and polled on a Handler until the charge reports success. A completed
 * payment reaches PaymentCallback (onPaid for an order-status check, onPaymentSelected otherwise)
 * and the dialog dismisses. Shared state such as paymentAdapter.paymentMethod, totalAmount, the
 * qrRequested and qrShown flags and the two pending Runnables must be reset or cancelled when the
 * method changes or the dialog closes.
 */
package com.norrevik.fabipda.fragment.payment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.PaymentMethodAdapter2;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.ImageLoader;
import com.norrevik.fabipda.bussiness.PrintItemFactory;
import com.norrevik.fabipda.customview.MoneyTextWatcher;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.customview.SectionedListAdapter;
import com.norrevik.fabipda.customview.SpacingDecoration;
import com.norrevik.fabipda.database.PaymentMethodDao;
import com.norrevik.fabipda.database.SourceDao;
import com.norrevik.fabipda.dialog.ExtraVatDialog;
import com.norrevik.fabipda.dialog.TextAlertDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.fragment.dialog.BarcodeScanDialog;
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.model.paymentmethold.PaymentResult;
import com.norrevik.fabipda.model.paymentmethold.PaymentSectionItem;
import com.norrevik.fabipda.model.paymentmethold.PaymentTransaction;
import com.norrevik.fabipda.model.paymentmethold.PosSessionInfo;
import com.norrevik.fabipda.model.sale.PaymentDetail;
import com.norrevik.fabipda.model.sale.SaleInfo;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.sale.VatInvoiceInfo;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.PosCheckInApi;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper2;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;

import app.response.ChargeCheckResultResponse;
import app.response.RestAllFabiStaticPaymentResponse;
import app.response.RestStringResponse;
import app.qr.QrCacheManager;
import app.rest.RestString;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import payload.OrderPayload;
import salemodel.PaymentPartner;
import salemodel.SaleSource;
import momo.MomoResponse;
import viewholder.TransactionViewHolder;
import transaction.TransactionAdapter;
import request.ChargeCheckRequest;
import app.session.Session;
import broadcast.BroadcastActions;

/**
 * Build instances with newInstance. The sale, amount, filter and callback are held only in fields,
 * not in fragment arguments, so a fragment the system recreates on its own arrives with sale null
 * and onViewCreated dismisses it at once.
 */
public class ChosePaymentFragment extends BaseDialog {
    /**
     * Serves both as the log tag and as the fragment tag under which the barcode scanner dialog is
     * shown.
     */
    protected static final String LOG_TAG = "com.norrevik.fabipda.fragment.payment.s1";
    private View rootView22;
    private View qrLayout;
    private View loadingQrView;
    private TextView errorText;
    private ImageView qrImage;
    private TextView countdownText;
    /**
     * Filled by SaleHelper2.groupPaymentMethods from paymentMethods; setupAdapter reads each entry
     * as a PaymentSectionItem and copies the list into filteredPaymentMethods.
     */
    private ArrayList allPaymentMethods = new ArrayList<>();
    private ArrayList filteredPaymentMethods = new ArrayList<>();
    private SaleOrder sale;
    /**
     * Amount still owed, taken from computeRemainingAmount. A method fee is added only for display
     * and for the cash check; each onPaymentSelected call receives this unadjusted value.
     */
    private double totalAmount;
    /**
     * Optional method code. When non-empty, loadPaymentMethods keeps only methods whose code
     * equals it exactly.
     */
    private String paymentTypeFilter;
    private PaymentMethodAdapter2 paymentAdapter;
    /**
     * Methods the adapter shows. Both loaders clear and refill this same instance, so the adapter,
     * the grouping step and selectDefaultPaymentMethod all see one list.
     */
    private ArrayList paymentMethods = new ArrayList<>();
    private PaymentMethodDao paymentMethodDatabase;
    private SingleDialogReceiver singleDialogReceiver;
    private QrCacheManager paymentRepository;
    /**
     * Maps a quick-amount label, formatted by MoneyFormat.formatNumber, to how many times it was
     * tapped since the last reset; displayAmountBreakdown renders it.
     */
    private Map amountCounts = new HashMap<>();
    /**
     * When true, the next keypad digit wipes the field first. It starts true so the prefilled
     * total is replaced by the first digit typed, and every quick-amount tap sets it again.
     */
    private boolean replaceAmountMode = true;
    /**
     * When true, a quick-amount tap adds to the current field value instead of replacing it.
     * Selecting a method, resetting or keypad clearing sets it false, so the first tap after those
     * replaces the value.
     */
    private boolean appendAmountMode = false;
    protected LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog window is built, for the full-screen
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.Theme_App_Dialog_FullScreen);
        // These lookups must happen here because onCreateView and onViewCreated use them;
        // paymentApi later serves both createQr and checkCharge.
        paymentMethodDatabase = PaymentMethodDao.getInstance(activity);
        paymentRepository = QrCacheManager.getInstance();
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paymentApi = App.getInstance().getOrderApi();
        businessService = App.getInstance().getStoreBussiness();
    }

    private View layoutKeyboard;
    private RecyclerView paymentList;
    private ImageView closeButton19;
    private TextView printQrText;
    private TextView printTitleText;
    private TextView headerText19;
    private TextView totalPaymentText;
    private TextView depositText;
    private View numberKeyboard;
    private View suggestMoneyList;
    private EditText tranNoInput;
    private TextView resetButton;
    private TextView quickAmount5000Button;
    private TextView quickAmount10000Button;
    private TextView quickAmount20000Button;
    private TextView quickAmount50000Button;
    private TextView quickAmount100000Button;
    private TextView quickAmount200000Button;
    private TextView quickAmount500000Button;
    private TextView notPrintButton;
    private TextView printButton;
    private TextView excessCashText;
    private TextView totalMoneyText;
    private EditText moneyReceivedInput;
    private EditText promotionCodeInput;
    private EditText scanInput;
    private View heovangText;
    private View scanButton;
    private TextView accountNameText;
    private ImageView qrTransferImage;
    private TextView transferAccountNameText;
    private TextView transferErrorText;
    protected View qrAioLayout;
    protected View exportVatButton;
    private RecyclerView transactionList;
    protected TransactionAdapter transactionAdapter;
    /**
     * Built with the no-argument constructor, so posted runnables run on the looper of the thread
     * that constructed the fragment. pollRunnable and refreshRunnable are both scheduled here.
     */
    private Handler handler = new Handler();
    private View momoTransactionLayout;
    private TextView staticQrText;
    /**
     * Guards loadChargeList against overlapping requests. A load sets it and showMomoTransactions
     * clears it on both success and error.
     */
    protected boolean chargeListLoaded = false;
    /**
     * Shared by reference with transactionAdapter. showMomoTransactions refills it in place and
     * then notifies the adapter.
     */
    protected ArrayList momoTransactions = new ArrayList<>();
    private PaymentCallback paymentCallback;
    /**
     * Runs startChargeRefresh, which reposts this same runnable, giving a charge-list reload every
     * 60 000 ms until it is removed.
     */
    protected Runnable refreshRunnable = this::startChargeRefresh;
    /**
     * True while a createQr request is in flight. showWalletQr skips issuing a second request, and
     * showQrPayment clears the flag on every outcome.
     */
    private boolean qrRequested = false;
    private boolean paymentCompleted;
    /**
     * Set once a wallet QR has been displayed. onPaymentMethodClicked then asks for confirmation
     * before switching to a different method code.
     */
    private boolean qrShown = false;
    private View staticQrLayout;
    private View moneyLayout;

    public ChosePaymentFragment() {
        // The poll runnable is assigned here rather than at its declaration; schedulePoll and the
        // cancel calls always refer to this one instance.
        pollRunnable = () -> onPollTick();
    }

    private Runnable pollRunnable;
    /**
     * Kept so that the next queryPaymentStatus can cancel a status check still in flight before
     * starting another.
     */
    private Call statusCall;
    private TextView paymentFeeText;
    /**
     * Kept for the same reason as statusCall, but for the wallet charge check in
     * queryWalletPayment.
     */
    private Call walletCall;
    private PosCheckInApi paymentApi;
    private ImageLoader businessService;

    /**
     * Response sink for logQrPay. The log call's outcome does not influence the payment flow.
     */
    private static void ignoreStringResponse(RestStringResponse ignoredResponse) {
    }

    /**
     * Fills the fields directly, which is why a recreated instance has no sale. The callback is
     * required, since every completion path calls it without a null check.
     */
    public static ChosePaymentFragment newInstance(String typeArg, double totalAmount, SaleOrder sale, PaymentCallback paymentCallback) {
        ChosePaymentFragment paymentDlg = new ChosePaymentFragment();
        paymentDlg.paymentCallback = paymentCallback;
        // The remaining amount is computed from the sale after calculateTotals() runs on it.
        sale.calculateTotals();
        // This runs after calculateTotals so that the payment and total amounts read from the sale
        // are current.
        paymentDlg.totalAmount = computeRemainingAmount(sale);
        paymentDlg.sale = sale;
        paymentDlg.paymentTypeFilter = typeArg;
        return paymentDlg;
    }

    /**
     * Returns what is left to pay. With no payment list it returns the full payment amount. With a
     * DEPOSIT entry it returns total minus all payments, e.g. total 150000 with a 50000 deposit
     * gives 100000. Otherwise it returns paymentAmount minus payments when that is positive, e.g.
     * 100000 − 30000 = 70000. When payments reach or exceed paymentAmount, it falls back to the
     * full paymentAmount.
     */
    public static double computeRemainingAmount(SaleOrder sale) {
        ArrayList paymentDetailList = sale.getPayments();
        if (paymentDetailList != null) {
            double total = 0;
            boolean isDeposit = false;
            // Every entry counts toward the paid sum, whatever its method; the loop only records
            // whether any entry is a DEPOSIT.
            for (PaymentDetail pmDetail : (ArrayList<PaymentDetail>) paymentDetailList) {
                total += pmDetail.getAmount();
                if ("DEPOSIT".equals(pmDetail.getMethodCode())) {
                    isDeposit = true;
                }
            }

            // A deposit switches the base from getPaymentAmount to getTotalAmount, and the result
            // is returned even if it is zero or negative.
            if (isDeposit) {
                return sale.getTotalAmount() - total;
            }
            if (sale.getPaymentAmount() - total > 0) {
                return sale.getPaymentAmount() - total;
            }
        }

        return sale.getPaymentAmount();
    }

    /**
     * The pending poll is cancelled first. The query methods read
     * paymentAdapter.paymentMethod, so a leftover tick would otherwise query the newly
     * chosen method. updateMoneyLayout(0) restores the money area before the branches run; the
     * static QR branch then hides it again.
     */
    private void selectPaymentMethod(PaymentMethod newMethod) {
        paymentAdapter.paymentMethod = newMethod;
        handler.removeCallbacks(pollRunnable);
        handler.removeCallbacks(refreshRunnable);
        updateMoneyLayout(0);
        // COD shows the keypad and quick-amount list for counting cash and hides every scan, QR
        // and transfer view.
        if (newMethod.getCode().equals("COD")) {
            scanInput.setVisibility(View.GONE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.GONE);
            numberKeyboard.setVisibility(View.VISIBLE);
            suggestMoneyList.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.GONE);
            layoutKeyboard.setVisibility(View.VISIBLE);
            qrTransferImage.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.GONE);
            transferAccountNameText.setVisibility(View.GONE);
            transferErrorText.setVisibility(View.GONE);
        } else if (newMethod.isWalletQr()) {
            scanInput.setVisibility(View.GONE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.GONE);
            numberKeyboard.setVisibility(View.GONE);
            suggestMoneyList.setVisibility(View.GONE);
            layoutKeyboard.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.VISIBLE);
            layoutKeyboard.setVisibility(View.GONE);
            qrTransferImage.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.GONE);
            transferAccountNameText.setVisibility(View.GONE);
            transferErrorText.setVisibility(View.GONE);
            showWalletQr(newMethod);
        } else if ("MOMO_STATIC_QR".equals(newMethod.getCode())) {
            tranNoInput.setVisibility(View.GONE);
            numberKeyboard.setVisibility(View.GONE);
            suggestMoneyList.setVisibility(View.GONE);
            qrLayout.setVisibility(View.VISIBLE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            accountNameText.setVisibility(View.GONE);
            updateMoneyLayout(2);
            momoTransactionLayout.setVisibility(View.VISIBLE);
            staticQrLayout.setVisibility(View.GONE);
            startChargeRefresh();
        } else if (newMethod.getType() == 1) {
            scanInput.setVisibility(View.VISIBLE);
            heovangText.setVisibility(View.VISIBLE);
            promotionCodeInput.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
            scanInput.requestFocus();
            qrLayout.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.GONE);
            layoutKeyboard.setVisibility(View.VISIBLE);
            numberKeyboard.setVisibility(View.GONE);
            suggestMoneyList.setVisibility(View.GONE);
            qrTransferImage.setVisibility(View.GONE);
            transferAccountNameText.setVisibility(View.GONE);
            transferErrorText.setVisibility(View.GONE);
        } else if ("TRANSFER".equals(newMethod.getCode())) {
            qrLayout.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.VISIBLE);
            numberKeyboard.setVisibility(View.GONE);
            suggestMoneyList.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.GONE);
            scanInput.setVisibility(View.GONE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            layoutKeyboard.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.GONE);
            showBankTransferQr(newMethod);
        } else {
            qrTransferImage.setVisibility(View.GONE);
            transferAccountNameText.setVisibility(View.GONE);
            transferErrorText.setVisibility(View.GONE);
            qrLayout.setVisibility(View.GONE);
            scanInput.setVisibility(View.GONE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            layoutKeyboard.setVisibility(View.VISIBLE);
            qrLayout.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.VISIBLE);
            momoTransactionLayout.setVisibility(View.GONE);
            numberKeyboard.setVisibility(View.GONE);
            suggestMoneyList.setVisibility(View.GONE);
        }
        // Writing the total plus any fee into the received field restarts cash counting for the
        // new method. The statements below then clear the tap history so the breakdown matches.
        updateAmountDisplay();
        appendAmountMode = false;
        amountCounts.clear();
        totalMoneyText.setText("");
        paymentAdapter.notifyDataSetChanged();
    }

    /**
     * Flag 2 hides both pay buttons and the money area, which only the static-QR branch uses. Any
     * other value re-applies the store's print mode to the buttons and shows the money area again.
     */
    protected void updateMoneyLayout(int flag) {
        if (flag == 2) {
            notPrintButton.setVisibility(View.GONE);
            printButton.setVisibility(View.GONE);
        } else {
            updateTopButtons();
        }
        moneyLayout.setVisibility(flag == 2 ? View.GONE : View.VISIBLE);
    }

    private void updateAmountDisplay() {
        // Display amount is total plus fee. The fee is round(totalAmount × feeRate), applied only
        // when the rate is positive and isChargeFee holds; e.g. 100000 at rate 0.02 shows a 2000
        // fee and 102000 to pay. With no method selected, the plain total is shown.
        PaymentMethod selectedMethod = paymentAdapter.paymentMethod;
        double amountToPay = totalAmount;

        if (selectedMethod != null) {
            double feeRate = selectedMethod.getFeeRate();
            double fee = 0;

            // The on-screen fee depends on isChargeFee, while the excess-cash watcher in
            // setupListeners adds a fee only when getFeeType() is 1.
            if (feeRate > 0 && selectedMethod.isChargeFee()) {
                fee = MoneyFormat.round(totalAmount * feeRate);
                paymentFeeText.setText("+" + App.getInstance().getResourceText(R.string.payment_fee) + ": " + MoneyFormat.format(fee));
                paymentFeeText.setVisibility(View.VISIBLE);
            } else {
                paymentFeeText.setVisibility(View.GONE);
            }

            amountToPay = totalAmount + fee;
        }

        moneyReceivedInput.setText(MoneyFormat.format(amountToPay));
        totalPaymentText.setText(MoneyFormat.format(amountToPay));
    }

    /**
     * Shows the spinner, then either redraws a cached QR for this tranId and method code or asks
     * the server for one. The amount sent is totalAmount without any fee.
     */
    protected void showWalletQr(PaymentMethod paymentMethod) {
        staticQrLayout.setVisibility(View.VISIBLE);
        qrImage.setVisibility(View.INVISIBLE);
        loadingQrView.setVisibility(View.VISIBLE);

        ApiRequest apiRequest = new ApiRequest();
        App.getInstance().getPreferences();

        // Reusing a stored transaction avoids a new server code each time the method is
        // reselected, as long as isValidFor accepts the current amount.
        PaymentTransaction transaction = paymentRepository.find(sale.getTranId(), paymentMethod.getCode());
        double amountToPay = totalAmount;

        if (transaction != null && transaction.isValidFor(amountToPay)) {
            RestString cachedResponse = new RestString();
            cachedResponse.setQrContent(transaction.getQrContent());
            showQrPayment(transaction, cachedResponse, paymentMethod);
        } else {
            // A request is already pending, for example when setupAdapter and
            // selectDefaultPaymentMethod both select the single available method. The pending
            // response will draw the code.
            if (qrRequested) {
                return;
            }
            qrRequested = true;
            String transactionId = sale.getTranId();
            // An expired or mismatched cached transaction keeps its own tranId, so the new QR
            // replaces the old one under the same identifier.
            if (transaction != null) {
                transactionId = transaction.getTranId();
            }

            Session session = App.getInstance().getConfigManager();

            DeviceInfo deviceInfo = App.getInstance().getDevice();
            DeviceConfig deviceConfig = deviceInfo.getConfig();

            String brandId = deviceInfo.getBrandId();
            String activationCode = deviceInfo.getActivationCode();
            String tranNo = sale.getTranNo();

            // Session context sent with the QR request: the sale's tranNo, the logged-in user, a
            // fixed "PDA" source, and the device, brand, store and device-code identifiers.
            PosSessionInfo sessionInfo = new PosSessionInfo();
            sessionInfo.setTranNo(tranNo);
            sessionInfo.setUserId(session.getUser().getId());
            sessionInfo.setSource("PDA");
            sessionInfo.setDeviceId(deviceInfo.getDeviceId());
            sessionInfo.setBrandId(session.getBrandId());
            sessionInfo.setStoreId(deviceInfo.getStoreId());
            sessionInfo.setDeviceCode(deviceConfig.getDeviceCode());

            // The sale is converted with toSaleOrder before serialising, which also calls
            // updateItems on it.
            String saleJson = App.getInstance().getGson().toJson(toSaleOrder(sale));

            String sessionJson = App.getInstance().getGson().toJson(sessionInfo);

            // The amount is passed as a string built by double concatenation, so 150000 travels as
            // "150000.0". The empty argument sits between transactionId and the sale JSON.
            apiRequest.execute(paymentApi.createQr(brandId, activationCode, paymentMethod.getCode(),
                    amountToPay + "", transactionId, "", saleJson, sessionJson),
                    response -> handlePaymentTransaction(transaction, amountToPay, paymentMethod, (RestString) response),
                    error -> showPaymentError(paymentMethod, error));
        }
    }

    /**
     * Only successful responses are stored; a failed one is passed on to show its error. A new
     * record takes the sale's tranId as both
     * order id and tran id. The record is saved before display so that the polls can find it
     * through paymentRepository.find.
     */
    private void handlePaymentTransaction(PaymentTransaction transaction, double amountToPay, PaymentMethod paymentMethod, RestString response) {
        if (response.isSuccess()) {
            if (transaction == null) {
                transaction = new PaymentTransaction();
                transaction.setQrId(response.getQrId());
                transaction.setQrContent(response.getQrContent());
                transaction.setOrderId(sale.getTranId());
                transaction.setTranId(sale.getTranId());
                transaction.setAmount(amountToPay);
                transaction.setMethodCode(paymentMethod.getCode());
            } else {
                // A reused transaction has its creation time set 10 000 ms before now and its
                // content, id and amount replaced, so the saved record reflects the newest code.
                transaction.setCreatedTime(System.currentTimeMillis() - 10000);
                transaction.setQrContent(response.getQrContent());
                transaction.setQrId(response.getQrId());
                transaction.setAmount(amountToPay);
            }

            paymentRepository.save(transaction);
            showQrPayment(transaction, response, paymentMethod);
        } else {
            showQrPayment(null, response, paymentMethod);
        }
    }

    /**
     * Passing a null response makes showQrPayment clear qrRequested and hide only the spinner, so
     * a later selection can retry. The API error text is shown afterwards.
     */
    private void showPaymentError(PaymentMethod paymentMethod, ApiException apiException) {
        showQrPayment(null, null, paymentMethod);
        errorText.setText(apiException.getErrorMessage());
        errorText.setVisibility(View.VISIBLE);
        DebugLog.info(LOG_TAG, "Error " + apiException.getErrorMessage());
    }

    private void showQrPayment(PaymentTransaction transaction, RestString response, PaymentMethod paymentMethod) {
        // Cleared first on every outcome, success or failure, so the next showWalletQr is free to
        // send a request.
        qrRequested = false;
        if (response != null && response.isSuccess()) {
            qrShown = true;
            qrImage.setVisibility(View.VISIBLE);
            // The bitmap is rendered at the R.dimen.qr size in pixels for both width and height.
            int dimension = activity.getResources().getDimensionPixelOffset(R.dimen.qr);
            String qrContent = response.getQrContent();
            Bitmap qrBitmap = Utilities.generateQrCode(qrContent, dimension, dimension);
            qrImage.setImageBitmap(qrBitmap);
            printQrText.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);

            // Only MOMO_QR_AIO gets the extra layout and a title built from two string resources;
            // other wallet codes hide both.
            if ("MOMO_QR_AIO".equals(paymentMethod.getCode())) {
                qrAioLayout.setVisibility(View.VISIBLE);
                printTitleText.setVisibility(View.VISIBLE);
                printTitleText.setText(App.getInstance().getResourceText(R.string.scan_qr_payment) + " - " + App.getInstance().getResourceText(R.string.by_momo_wallet));
            } else {
                qrAioLayout.setVisibility(View.GONE);
                printTitleText.setVisibility(View.GONE);
            }

            // Logging and polling start only after a code is actually on screen. Cached and fresh
            // codes both reach this point with a non-null transaction.
            logPaymentTransaction(transaction);
            schedulePoll();
        } else if (response != null) {
            // A non-success server reply shows its own error message; a null response leaves the
            // text to the caller.
            errorText.setText(response.getError().getErrorMessage());
            errorText.setVisibility(View.VISIBLE);
        }

        loadingQrView.setVisibility(View.GONE);
    }

    /**
     * Reloads the list and replaces any pending refresh with one 60 000 ms from now. Only one
     * refresh is ever queued, however often this is called.
     */
    protected void startChargeRefresh() {
        loadChargeList();
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 60000L);
    }

    /**
     * Polls repeat by reposting themselves. Each tick queries once and then reposts, and
     * removeCallbacks first keeps at most one tick pending. In local server mode the wallet charge
     * is checked every 5000 ms; otherwise the order status is checked every 5 * 1000 * 3 = 15000
     * ms. The loop stops when a method is selected, when the method or QR is closed, when payment
     * succeeds, or on dismiss.
     */
    private void schedulePoll() {
        if (Utilities.isLocalServerMode()) {
            queryWalletPayment(false);
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 5000L);
        } else {
            queryPaymentStatus(false);
            handler.removeCallbacks(pollRunnable);
            int interval = 5 * 1000 * 3;
            handler.postDelayed(pollRunnable, interval);
        }
    }

    /**
     * Each tick simply re-enters schedulePoll, which queries once and queues the next tick.
     */
    private void onPollTick() {
        schedulePoll();
    }

    /**
     * Asks the server whether the order is paid, with a progress dialog when loadingDialog is
     * true. Callers must have a method selected, because its code goes into the request.
     */
    protected void queryPaymentStatus(boolean loadingDialog) {
        if (loadingDialog) {
            BaseDialog.showProgress(activity);
        }

        // Cancelling the previous call keeps at most one status check in flight when a
        // user-triggered check overlaps a poll.
        if (statusCall != null) {
            statusCall.cancel();
        }

        ChargeCheckRequest checkRequest = new ChargeCheckRequest();
        checkRequest.setPaymentMethod(paymentAdapter.paymentMethod.getCode());

        checkRequest.setTranId(sale.getTranId());
        ApiRequest apiRequest = new ApiRequest();
        statusCall = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class).checkPaymentStatus(checkRequest);
        apiRequest.execute(statusCall, response -> onPaymentResult((RestStringResponse) response),
                error -> ignoreSubmitError(error));
    }

    private void onPaymentResult(RestStringResponse response) {
        BaseDialog.hideProgress();
        // Only a data value of "1" counts as paid. It shows the pay_succ text with the order code,
        // calls onPaid and closes; any other value leaves the dialog open for the next poll.
        if (response.getData() != null && response.getData().equals("1")) {
            String message = activity.getString(R.string.pay_succ).replace("#name", sale.getOrderCode());
            ToastUtils.show(App.getInstance(), message);
            paymentCallback.onPaid();
            dismiss();
        }
    }

    /**
     * Errors from the status check only hide the progress dialog; polling continues on its own
     * schedule.
     */
    private static void ignoreSubmitError(ApiException ignoredError) {
        BaseDialog.hideProgress();
    }

    /**
     * Checks the wallet charge for the selected method. Brand and store come from preferences
     * under KEY_BRAND and KEY_STOREID, defaulting to empty strings.
     */
    protected void queryWalletPayment(boolean showProgress) {
        if (showProgress) {
            BaseDialog.showProgress(activity);
        }
        ApiRequest apiRequest = new ApiRequest();

        PrefsHelper prefs = App.getInstance().getPreferences();
        String brand = prefs.getString("KEY_BRAND", "");
        String storeId = prefs.getString("KEY_STOREID", "");

        // The previous wallet check is cancelled even when no method is selected, so a stale
        // response cannot arrive after deselection.
        if (walletCall != null) {
            walletCall.cancel();
        }

        PaymentMethod selectedMethod = paymentAdapter.paymentMethod;
        DebugLog.debug(LOG_TAG, "Payment method: " + selectedMethod);

        if (selectedMethod == null) {
            return;
        }

        PaymentTransaction transaction = paymentRepository.find(sale.getTranId(), selectedMethod.getCode());

        // The cached transaction's order id is preferred, because that is the id the QR was
        // created under; without one, the sale's tranId is used.
        String orderId = sale.getTranId();
        if (transaction != null) {
            orderId = transaction.getOrderId();
        }

        walletCall = paymentApi.checkCharge(brand, storeId, selectedMethod.getCode(), orderId);
        apiRequest.execute(walletCall, response -> onChargeStatus(showProgress, (ChargeCheckResultResponse) response), error -> onChargeStatusError(showProgress, error));
    }

    /**
     * A successful HTTP reply passes its MomoResponse on; the showProgress flag travels along so
     * toasts appear only for checks the user asked for.
     */
    private void onChargeStatus(boolean showProgress, ChargeCheckResultResponse response) {
        handleMomoResponse(response.getData(), showProgress);
    }

    /**
     * A failed request goes through the null-response path, which stays quiet during background
     * polls, and then the error message is always toasted.
     */
    private void onChargeStatusError(boolean showProgress, ApiException apiException) {
        handleMomoResponse(null, showProgress);
        ToastUtils.show(activity, apiException.getErrorMessage());
    }

    /**
     * Returns true only when the payment is accepted and completion has been scheduled. With no
     * selected method it returns false before reading the response. A null response toasts a
     * network error only for user-triggered checks.
     */
    protected boolean handleMomoResponse(MomoResponse response, boolean showProgress) {
        BaseDialog.hideProgress();
        DebugLog.debug(LOG_TAG, "Response momo: " + App.getInstance().getGson().toJson(response));
        PaymentMethod selectedMethod = paymentAdapter.paymentMethod;
        if (selectedMethod == null) {
            return false;
        }

        if (response == null) {
            if (showProgress) {
                ToastUtils.showRes(App.getInstance(), R.string.error_network);
            }
            return false;
        }

        String status = response.getStatus();
        switch (status) {
            case "SUCCESS":
                String paymentSuccessMessage = activity.getString(R.string.payment_scc_type).replace("#name", selectedMethod.getName());
                ToastUtils.show(App.getInstance(), paymentSuccessMessage);
                // Voucher value counts toward the amount, e.g. owed 100000, paid 90000 plus a
                // 10000 voucher passes. A shortfall toasts the paid amount and keeps polling.
                if (isAmountEnough(response.getAmount() + response.getVoucherAmount())) {
                    onPaymentSucceeded(response);
                    return true;
                }
                showInsufficientPayment(response.getAmount() + response.getVoucherAmount());
                return false;
            // FAIL and NOT_EXIST are reported only on a user-triggered check; silent polls just
            // keep going.
            case "FAIL":
            case "NOT_EXIST":
                String errorMessage = activity.getString(R.string.payment_not_successful) + ": " + response.getMessage();
                if (showProgress) {
                    ToastUtils.show(App.getInstance(), errorMessage);
                }
                clearPendingState();
                break;
            // Any other status is treated as still processing.
            default:
                if (showProgress) {
                    ToastUtils.showRes(App.getInstance(), R.string.processing_please_wait);
                }
                clearPendingState();
        }
        return false;
    }

    /**
     * Print mode 1, or hasPrintMode(0), shows only the print button. Mode 2, or hasPrintMode(1),
     * shows only the not-print button. Any other setting shows both.
     */
    protected void updateTopButtons() {
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        if (storeSettings.getPrintMode() == 1
                || storeSettings.hasPrintMode(0)) {
            printButton.setVisibility(View.VISIBLE);
            notPrintButton.setVisibility(View.GONE);
            return;
        }

        if (storeSettings.getPrintMode() == 2
                || storeSettings.hasPrintMode(1)) {
            printButton.setVisibility(View.GONE);
        } else {
            printButton.setVisibility(View.VISIBLE);
        }
        notPrintButton.setVisibility(View.VISIBLE);
    }

    /**
     * printInvoice is 0 for the not-print button and 1 for the print button. When the store
     * requires VAT details and the sale has none, the VAT dialog opens and the payment is not
     * sent; the button has to be pressed again afterwards.
     */
    private void onPayClicked(int printInvoice) {
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        if (sale.getVatInfo() == null && storeSettings.requiresVatInfo()) {
            openExportVat();
            return;
        }

        if (paymentAdapter.paymentMethod != null) {
            SaleInfo saleInfo = sale.getSaleInfo();
            // The print choice is written into the sale before any branch, so it travels with the
            // sale to whichever path completes the payment.
            saleInfo.setPrintInvoice(printInvoice);

            PaymentMethod selectedMethod = paymentAdapter.paymentMethod;
            // Type 4 methods are confirmed by asking the server for the order status with a
            // progress dialog; success then arrives through onPaid.
            if (selectedMethod.getType() == 4) {
                queryPaymentStatusWithLoading();
            } else if (selectedMethod.getType() == 1) {
                onScanComplete();
            } else {
                // For cash, the received and change figures are parsed from the on-screen text and
                // stored on the sale before it is handed back.
                if ("COD".equals(selectedMethod.getCode())) {
                    saleInfo.setReceivedAmount(MoneyFormat.parse(moneyReceivedInput.getText().toString()));
                    saleInfo.setExcessCash(MoneyFormat.parse(excessCashText.getText().toString()));
                }
                // The trace-number field is passed even for methods that hide it, in which case it
                // holds whatever was last typed.
                paymentCallback.onPaymentSelected(paymentAdapter.paymentMethod, tranNoInput.getText().toString(), null, totalAmount);
                dismiss();
            }
        }
    }

    /**
     * Each quick-amount button uses the same pattern: apply the amount, then arm both flags so
     * further taps add up and the next keypad digit starts over.
     */
    private void quickAdd5000(View view) {
        appendOrReplaceAmount(moneyReceivedInput, "5000");
        replaceAmountMode = true;
        appendAmountMode = true;
    }

    private void quickAdd10000(View view) {
        appendOrReplaceAmount(moneyReceivedInput, "10000");
        replaceAmountMode = true;
        appendAmountMode = true;
    }

    private void quickAdd20000(View view) {
        appendOrReplaceAmount(moneyReceivedInput, "20000");
        replaceAmountMode = true;
        appendAmountMode = true;
    }

    private void quickAdd50000(View view) {
        appendOrReplaceAmount(moneyReceivedInput, "50000");
        replaceAmountMode = true;
        appendAmountMode = true;
    }

    private void quickAdd100000(View view) {
        appendOrReplaceAmount(moneyReceivedInput, "100000");
        replaceAmountMode = true;
        appendAmountMode = true;
    }

    private void quickAdd200000(View view) {
        appendOrReplaceAmount(moneyReceivedInput, "200000");
        replaceAmountMode = true;
        appendAmountMode = true;
    }

    private void quickAdd500000(View view) {
        appendOrReplaceAmount(moneyReceivedInput, "500000");
        replaceAmountMode = true;
        appendAmountMode = true;
    }

    /**
     * Only for COD: it blanks the received field and the tap breakdown. The excess-cash watcher
     * then recomputes from the blank value.
     */
    private void onResetClicked(View view) {
        PaymentMethod selectedMethod = paymentAdapter.paymentMethod;
        DebugLog.info(LOG_TAG, "Payment  reset" + (selectedMethod != null ? selectedMethod.getCode() : null));
        if (selectedMethod != null && "COD".equals(selectedMethod.getCode())) {
            moneyReceivedInput.setText("");
            amountCounts.clear();
            totalMoneyText.setText("");
            appendAmountMode = false;
        }
    }

    private void onScanClicked(View view) {
        checkCameraPermission();
    }

    private void onExportVatClicked(View view) {
        openExportVat();
    }

    /**
     * Tapping the keyboard area deselects the method and stops the wallet poll; the charge-list
     * refresh is left as it is.
     */
    private void onCloseMethodClicked(View view) {
        handler.removeCallbacks(pollRunnable);
        layoutKeyboard.setVisibility(View.GONE);
        paymentAdapter.paymentMethod = null;
        paymentAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping the QR area likewise deselects and stops the poll, hiding the code.
     */
    private void onQrLayoutClicked(View view) {
        handler.removeCallbacks(pollRunnable);
        qrLayout.setVisibility(View.GONE);
        paymentAdapter.paymentMethod = null;
        paymentAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping the total puts the full amount back into the received field for COD and clears the
     * tap breakdown.
     */
    private void onCodReset(View view) {
        PaymentMethod selectedMethod = paymentAdapter.paymentMethod;
        if (selectedMethod != null && "COD".equals(selectedMethod.getCode())) {
            appendAmountMode = false;
            moneyReceivedInput.setText(MoneyFormat.format(totalAmount));
            amountCounts.clear();
            totalMoneyText.setText("");
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onNotPrintClicked(View view) {
        onPayClicked(0);
    }

    private void onPrintClicked(View view) {
        onPayClicked(1);
    }

    /**
     * Only digits typed while the field is focusable count. The first digit after a prefill or
     * quick tap clears the field and the breakdown, so typing 2 over a prefilled 150000 leaves 2,
     * not 1500002.
     */
    private void handleKeyboardInput(int key) {
        if (moneyReceivedInput.isFocusable()) {
            if (replaceAmountMode) {
                replaceAmountMode = false;
                appendAmountMode = false;
                amountCounts.clear();
                moneyReceivedInput.setText("");
                totalMoneyText.setText("");
            }
            keyboard.appendDigit(moneyReceivedInput, key);
        }
    }

    /**
     * Adds or replaces depending on appendAmountMode, e.g. field 50000 with append on plus a 20000
     * tap gives 70000; with append off the field becomes 20000. The tap count is updated either
     * way.
     */
    private void appendOrReplaceAmount(final EditText moneyInput, String quickAmount) {
        final double newAmount = appendAmountMode
                ? (MoneyFormat.parse(moneyInput.getText().toString())
                + MoneyFormat.parse(quickAmount))
                : MoneyFormat.parse(quickAmount);

        moneyInput.setText(MoneyFormat.format(newAmount));
        updateAmountCounter(quickAmount);
    }

    /**
     * The key is the whole-number amount formatted by MoneyFormat.formatNumber, so a repeated tap
     * of the same button increments one entry, e.g. two 50000 taps store a count of 2.
     */
    private void updateAmountCounter(String amountInput) {
        double amount = MoneyFormat.parse(amountInput);
        String amountKey = MoneyFormat.formatNumber((long) amount);

        int count = amountCounts.size() > 0 && amountCounts.containsKey(amountKey)
                ? (Integer) amountCounts.get(amountKey) + 1
                : 1;

        amountCounts.put(amountKey, count);
        displayAmountBreakdown();
    }

    /**
     * Builds "amount" or "amountxcount" for each entry, joined by " + ". HashMap iteration order
     * is unspecified, so the parts need not follow tap order.
     */
    private void displayAmountBreakdown() {
        StringBuilder amountSummary = new StringBuilder();
        for (String rawAmount : (Set<String>) amountCounts.keySet()) {
            int itemCount = (Integer) amountCounts.get(rawAmount);
            if (itemCount > 1) {
                amountSummary.append(rawAmount).append("x").append(amountCounts.get(rawAmount));
            } else {
                amountSummary.append(rawAmount);
            }
            amountSummary.append(" + ");
        }
        // Drops the last two characters, the "+ " of the final separator. The map is never empty
        // here because a put always precedes this call.
        String formattedSummary = amountSummary.substring(0, amountSummary.length() - 2);
        totalMoneyText.setText(formattedSummary);
    }

    /**
     * Switching to a different code after a wallet QR was shown needs confirmation. Reselecting
     * the same code, or switching before any QR appeared, applies at once.
     */
    private void onPaymentMethodClicked(PaymentMethod method) {
        PaymentMethod currentMethod = paymentAdapter.paymentMethod;
        if (currentMethod != null && !currentMethod.getCode().equals(method.getCode()) && qrShown) {
            showSwitchPaymentWarning(method);
        } else {
            selectPaymentMethod(method);
        }
    }

    /**
     * The adapter is created here, so paymentAdapter is null until this runs and nothing that
     * reads paymentAdapter.paymentMethod may run earlier. The section entries are built from
     * allPaymentMethods' first positions and titles.
     */
    private void setupAdapter() {
        List items = new ArrayList();
        filteredPaymentMethods.clear();
        filteredPaymentMethods.addAll(allPaymentMethods);

        for (PaymentSectionItem allPaymentMethod : (ArrayList<PaymentSectionItem>) allPaymentMethods) {
            items.add(new SectionedListAdapter.ListSection(allPaymentMethod.getFirstPosition(), allPaymentMethod.getTitle()));
        }

        paymentAdapter = new PaymentMethodAdapter2(activity, paymentMethods, method -> onPaymentMethodClicked(method));
        paymentList.setAdapter(paymentAdapter);
        paymentAdapter.notifyDataSetChanged();

        // A single available method is selected immediately; selectDefaultPaymentMethod will
        // select it a second time.
        if (paymentMethods.size() == 1) {
            selectPaymentMethod((PaymentMethod) paymentMethods.get(0));
        }
    }

    /**
     * Runs after the default selection, so the amount written during that selection reaches the
     * excess-cash watcher only on the next edit.
     */
    private void setupListeners() {
        qrLayout.setOnClickListener(view -> onQrLayoutClicked(view));
        layoutKeyboard.setOnClickListener(view -> onCloseMethodClicked(view));
        totalPaymentText.setOnClickListener(view -> onCodReset(view));
        closeButton19.setOnClickListener(view -> onCloseClicked(view));
        notPrintButton.setOnClickListener(view -> onNotPrintClicked(view));
        printButton.setOnClickListener(view -> onPrintClicked(view));
        moneyReceivedInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Required total is the owed amount plus a fee only for fee type 1, e.g. 100000 at
                // 0.02 gives 102000; received 120000 then shows 18000 change.
                double requiredTotal = totalAmount;
                double receivedAmount = MoneyFormat.parse(s.toString());
                DebugLog.debug(LOG_TAG, receivedAmount + " - " + requiredTotal);
                PaymentMethod selectedMethod = paymentAdapter.paymentMethod;
                if (selectedMethod != null && selectedMethod.getFeeRate() > 0 && selectedMethod.getFeeType() == 1) {
                    requiredTotal += MoneyFormat.round(selectedMethod.getFeeRate() * requiredTotal);
                }

                // Too little received shows zero change and disables both pay buttons at half
                // opacity; enough re-enables them at full opacity.
                if (receivedAmount < requiredTotal) {
                    excessCashText.setText(MoneyFormat.format(0));
                    notPrintButton.setAlpha(0.5f);
                    notPrintButton.setEnabled(false);
                    printButton.setAlpha(0.5f);
                    printButton.setEnabled(false);
                    return;
                }

                excessCashText.setText(MoneyFormat.format(receivedAmount - requiredTotal));
                notPrintButton.setAlpha(1f);
                notPrintButton.setEnabled(true);
                printButton.setAlpha(1f);
                printButton.setEnabled(true);
            }
        });
        quickAmount5000Button.setOnClickListener((view -> quickAdd5000(view)));
        quickAmount10000Button.setOnClickListener((view -> quickAdd10000(view)));
        quickAmount20000Button.setOnClickListener((view -> quickAdd20000(view)));
        quickAmount50000Button.setOnClickListener((view -> quickAdd50000(view)));
        quickAmount100000Button.setOnClickListener((view -> quickAdd100000(view)));
        quickAmount200000Button.setOnClickListener((view -> quickAdd200000(view)));
        quickAmount500000Button.setOnClickListener((view -> quickAdd500000(view)));
        resetButton.setOnClickListener((view -> onResetClicked(view)));
        scanButton.setOnClickListener(view -> onScanClicked(view));
        exportVatButton.setOnClickListener(view -> onExportVatClicked(view));
    }

    /**
     * With camera permission granted, the scanner opens. If the system advises a rationale, a
     * confirmation dialog offers the app settings screen. Otherwise permission is requested with
     * request code 1.
     */
    private void checkCameraPermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA)) {
                Utilities.showConfirmDialog(activity, App.getInstance().getString(R.string.mess_acces_permission_camera), (dialogInterface, i) -> {
                    openAppSettings(dialogInterface, i);
                });
            } else {
                ActivityCompat.requestPermissions(activity, BroadcastActions.CAMERA_PERMISSIONS, 1);
            }
        } else {
            showScanInputDialog();
        }
    }

    /**
     * The scanner's result is written into the scan field through onScanResult.
     */
    private void showScanInputDialog() {
        BarcodeScanDialog barcodeScanDialog = BarcodeScanDialog.newInstance(code -> onScanResult(code));
        barcodeScanDialog.show(activity.getSupportFragmentManager(), LOG_TAG);
    }

    private void onScanComplete() {
    }

    private void queryPaymentStatusWithLoading() {
        queryPaymentStatus(true);
    }

    /**
     * The keypad listener is attached here, before any method selection, so keypad input works as
     * soon as COD is shown. The received field starts prefilled with the owed amount.
     */
    private void updateHeaderAndAmount() {
        headerText19.setText(App.getInstance().getResourceText(R.string.payment_confirm));
        keyboard.setKeyListener(key -> handleKeyboardInput(key));
        double paymentTotal = totalAmount;
        totalPaymentText.setText(MoneyFormat.format(paymentTotal));
        moneyReceivedInput.setText(MoneyFormat.format(paymentTotal));

        // A positive deposit is shown by replacing #amount in the deposit_payment text with the
        // compact formatted value.
        if (sale.getDepositAmount() > 0) {
            String depositMessage = App.getInstance()
                    .getResourceText(R.string.deposit_payment)
                    .replace("#amount", MoneyFormat.formatCompact(sale.getDepositAmount()));
            depositText.setText(depositMessage);
        } else {
            depositText.setText("");
        }

        // The VAT export button appears only when the store has a tax code configured.
        if (!TextUtils.isEmpty(App.getInstance().getDataStore().getStoreSettings().getTaxCode())) {
            exportVatButton.setVisibility(View.VISIBLE);
        } else {
            exportVatButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sent before this dialog registers its own SINGLE_DIALOG receiver, so it is aimed at other
     * open instances, whose receivers dismiss them.
     */
    private void broadcastSingleDialog() {
        Intent i = new Intent();
        i.setAction("SINGLE_DIALOG");
        App.getInstance().dispatchLocalIntent(i);
    }

    private void showSwitchPaymentWarning(PaymentMethod newMethod) {
        TextAlertDialog accountCheckerDialog = new TextAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.warning);
            }

            @Override
            public String getMessage() {
                // #1 is replaced with the current method's name and #2 with the one being switched
                // to; a missing current method gives an empty #1.
                return App.getInstance().getResourceText(R.string.mess_warning_qr)
                        .replace("#2", newMethod.getName())
                        .replace("#1", paymentAdapter.paymentMethod != null ? paymentAdapter.paymentMethod.getName() : "");
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                // Clearing qrShown before reselecting keeps a later switch from warning again
                // until a new code has been shown.
                qrShown = false;
                selectPaymentMethod(newMethod);
                dismiss();
            }
        };
        accountCheckerDialog.show();
    }

    private void loadInitialPaymentMethods() {
        // For a sale whose policy is POSTPAID_PAYMENT_REQUIRED and whose source has a payment
        // partner, the list holds only that partner's method. Any other sale gets the full or
        // filtered list.
        if ("POSTPAID_PAYMENT_REQUIRED".equals(sale.getPaymentPolicy())) {
            SaleSource saleSource = SourceDao.getInstance(activity).findById(sale.getSourceId());
            if (saleSource.hasPaymentPartner()) {
                PaymentPartner paymentPartner = saleSource.getPaymentPartner();
                PaymentMethod debitMethod = paymentMethodDatabase.findByCode(paymentPartner.getPaymentMethodCode());
                paymentMethods.clear();
                paymentMethods.add(debitMethod);
                return;
            }
        }
        loadPaymentMethods();
    }

    /**
     * Clears the list, then keeps every stored method, or only those whose code equals
     * paymentTypeFilter, e.g. a filter of COD keeps just COD.
     */
    private void loadPaymentMethods() {
        paymentMethods.clear();
        ArrayList storedMethods = paymentMethodDatabase.getAll();
        if (!TextUtils.isEmpty(paymentTypeFilter)) {
            for (PaymentMethod method : (ArrayList<PaymentMethod>) storedMethods) {
                if (paymentTypeFilter.equals(method.getCode())) {
                    paymentMethods.add(method);
                }
            }
        } else {
            paymentMethods.addAll(storedMethods);
        }
    }

    /**
     * Records that a QR was issued. In local server mode the transaction JSON is sent through
     * SynService under the "log qrpay order" type; otherwise logQrPay receives the order id and QR
     * id, and both outcomes are discarded.
     */
    public static void logPaymentTransaction(PaymentTransaction paymentTransaction) {
        if (Utilities.isLocalServerMode()) {
            SynService.sendTypedMessage(App.getInstance().getGson().toJson(paymentTransaction), "log qrpay order");
        } else {
            PdaOrderApi apiInterface = RetrofitClients.getPosApiRetrofit().create(PdaOrderApi.class);
            ApiRequest logRequest = new ApiRequest();
            logRequest.execute(apiInterface.logQrPay(paymentTransaction.getOrderId(), paymentTransaction.getQrId()),
                    response -> {
                        ignoreStringResponse((RestStringResponse) response);
                    },
                    error -> ignoreApiException(error));
        }
    }

    private static void ignoreApiException(ApiException ignoredException) {
    }

    /**
     * True when paid is at least the owed amount, e.g. 100000 against 100000 passes.
     */
    private boolean isAmountEnough(double paid) {
        return !(paid < totalAmount);
    }

    /**
     * Each transaction row offers pay-without-print (0) and pay-with-print (1); both go to
     * onTransactionSelected. This runs before any selection so the static-QR list has an adapter
     * to notify.
     */
    protected void setupTransactionAdapter() {

        transactionAdapter = new TransactionAdapter(activity, momoTransactions,
                new TransactionViewHolder.Listener() {
            @Override
            public void onPayWithoutPrint(PaymentResult paymentResult) {
                onTransactionSelected(paymentResult, 0);
            }

            @Override
            public void onPayWithPrint(PaymentResult paymentResult) {
                onTransactionSelected(paymentResult, 1);
            }
        });

        transactionList.setAdapter(transactionAdapter);
        transactionAdapter.notifyDataSetChanged();

    }

    private void selectDefaultPaymentMethod() {
        PaymentMethod defaultMethod = null;
        // One method is selected as is. With several, the loop keeps the last COD entry it finds,
        // since it does not stop at a match, and falls back to the first method when there is no
        // COD.
        if (paymentMethods.size() > 0 && paymentMethods.size() == 1) {
            paymentAdapter.paymentMethod = (PaymentMethod) paymentMethods.get(0);
            defaultMethod = (PaymentMethod) paymentMethods.get(0);
        } else if (paymentMethods.size() > 0) {
            for (PaymentMethod item : (ArrayList<PaymentMethod>) paymentMethods) {
                if (item.getCode().equals("COD")) {
                    paymentAdapter.paymentMethod = item;
                    defaultMethod = item;
                }
            }

            if (paymentAdapter.paymentMethod == null) {
                paymentAdapter.paymentMethod = (PaymentMethod) paymentMethods.get(0);
                defaultMethod = (PaymentMethod) paymentMethods.get(0);
            }
        }

        // Nothing can be selected when no payment method is available
        if (defaultMethod != null) {
            selectPaymentMethod(defaultMethod);
        }
    }

    /**
     * Completes payment from a chosen static-QR transfer. The VAT gate works as in onPayClicked,
     * then the transfer's trace number becomes the transaction number.
     */
    protected void onTransactionSelected(PaymentResult paymentResult, int printInvoice) {
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        if (sale.getVatInfo() == null && storeSettings.requiresVatInfo()) {
            openExportVat();
            return;
        }

        // The method handed back is always PaymentMethod.getMomoStaticQr(), and the response
        // carries only the transfer's trans id and partner code.
        PaymentMethod momoMethod = PaymentMethod.getMomoStaticQr();
        MomoResponse momoResponse = new MomoResponse();
        momoResponse.setTransId(paymentResult.getTransId());
        momoResponse.setPartnerCode(paymentResult.getPartnerCode());

        sale.getSaleInfo().setPrintInvoice(printInvoice);
        paymentCallback.onPaymentSelected(momoMethod, paymentResult.getTraceNo(), momoResponse, totalAmount);
        dismiss();
    }

    /**
     * Fetches transfers received within 40 minutes either side of now. With the flag set, a call
     * while a load is pending returns at once.
     */
    protected void loadChargeList() {
        if (chargeListLoaded) return;

        DebugLog.info(LOG_TAG, "Run laod getListChargeStaticMoMo");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brand = deviceInfo.getBrandId();
        String activationCode = deviceInfo.getActivationCode();

        ApiRequest apiRequest = new ApiRequest();
        PosClientApi customerEndpoints = App.getInstance().getCustomerApi();
        long currentTimeInMillis = System.currentTimeMillis();
        // 40 × 60000 = 2 400 000 ms, so the window spans 80 minutes centred on the current time.
        long durationInMillis = 40 * 60000L;
        Call callRequest = customerEndpoints.getListChargeStaticMomo(brand, activationCode, currentTimeInMillis - durationInMillis, currentTimeInMillis + durationInMillis);

        // Set before the request goes out, so a refresh tick during the call is skipped.
        chargeListLoaded = true;
        String loadingMessage = App.getInstance().getResourceText(R.string.check_and_confirm_the_transfer_to_the_wallet) + "\n" + App.getInstance().getResourceText(R.string.loading);
        staticQrText.setText(loadingMessage);
        apiRequest.execute(callRequest,
                response -> onStaticQrLoaded((RestAllFabiStaticPaymentResponse) response),
                error -> onStaticQrError(error));
    }

    private void onStaticQrLoaded(RestAllFabiStaticPaymentResponse response) {
        ArrayList transactions = response.getData();
        showMomoTransactions(transactions);
    }

    private void onStaticQrError(ApiException apiException) {
        showMomoTransactions(null);
    }

    /**
     * A null list, the error case, keeps the rows already shown and only resets the loading text
     * and flag.
     */
    protected void showMomoTransactions(ArrayList transactions) {
        chargeListLoaded = false;
        staticQrText.setText(R.string.check_and_confirm_the_transfer_to_the_wallet);

        if (transactions == null) {
            return;
        }

        momoTransactions.clear();
        for (PaymentResult transaction : (ArrayList<PaymentResult>) transactions) {
            // A transfer is listed only when it has no order code yet and its amount equals the
            // owed amount exactly, e.g. owed 150000 keeps an unlinked 150000 and skips 149000 or
            // an already linked 150000.
            if (!TextUtils.isEmpty(transaction.getOrderCode()) || transaction.getAmount() != totalAmount) {
                continue;
            }
            momoTransactions.add(transaction);
        }
        transactionAdapter.notifyDataSetChanged();
    }

    /**
     * Stops the wallet poll and finishes 500 ms later through completePayment, after the success
     * toast has been shown.
     */
    protected void onPaymentSucceeded(MomoResponse response) {
        paymentCompleted = true;
        String successMessage = activity.getString(R.string.pay_succ).replace("#name", sale.getOrderCode());
        ToastUtils.show(App.getInstance(), successMessage);

        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(() -> completePayment(response), 500);
    }

    /**
     * Subclasses can supply another layout, but it must contain every view id that onCreateView
     * looks up.
     */
    protected int getLayoutId() {
        return R.layout.fragment_chose_payment_phone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, which suits a dialog whose window supplies its own container.
        rootView22 = inflater.inflate(getLayoutId(), null);
        paymentList = rootView22.findViewById(R.id.list_payment);
        paymentList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        keyboard = new NumberKeyboard(rootView22.findViewById(R.id.number_keyboard));
        moneyReceivedInput = rootView22.findViewById(R.id.money_received);
        // This formatting watcher is attached before the excess-cash watcher added in
        // setupListeners, so it is first in the listener list.
        moneyReceivedInput.addTextChangedListener(new MoneyTextWatcher(moneyReceivedInput));
        closeButton19 = rootView22.findViewById(R.id.btn_icon1);
        headerText19 = rootView22.findViewById(R.id.header_text);
        excessCashText = rootView22.findViewById(R.id.excess_cash);
        totalPaymentText = rootView22.findViewById(R.id.total_payment);
        depositText = rootView22.findViewById(R.id.payment_deposit);
        numberKeyboard = rootView22.findViewById(R.id.number_keyboard);
        suggestMoneyList = rootView22.findViewById(R.id.list_suggest_money);
        tranNoInput = rootView22.findViewById(R.id.tranno);
        tranNoInput.setHint(App.getInstance().getResourceText(R.string.traceno));
        resetButton = rootView22.findViewById(R.id.dn);
        quickAmount5000Button = rootView22.findViewById(R.id.five);
        quickAmount10000Button = rootView22.findViewById(R.id.ten);
        quickAmount20000Button = rootView22.findViewById(R.id.twenty);
        quickAmount50000Button = rootView22.findViewById(R.id.fifty);
        quickAmount100000Button = rootView22.findViewById(R.id.one_hundred);
        quickAmount200000Button = rootView22.findViewById(R.id.two_hundred);
        quickAmount500000Button = rootView22.findViewById(R.id.five_hundred);
        totalMoneyText = rootView22.findViewById(R.id.total_money);
        // Button labels go through the same parse-and-format step as the amounts stored by
        // updateAmountCounter.
        quickAmount5000Button.setText(MoneyFormat.formatNumber((long) MoneyFormat.parse("5000")));
        quickAmount10000Button.setText(MoneyFormat.formatNumber((long) MoneyFormat.parse("10000")));
        quickAmount20000Button.setText(MoneyFormat.formatNumber((long) MoneyFormat.parse("20000")));
        quickAmount50000Button.setText(MoneyFormat.formatNumber((long) MoneyFormat.parse("50000")));
        quickAmount100000Button.setText(MoneyFormat.formatNumber((long) MoneyFormat.parse("100000")));
        quickAmount200000Button.setText(MoneyFormat.formatNumber((long) MoneyFormat.parse("200000")));
        quickAmount500000Button.setText(MoneyFormat.formatNumber((long) MoneyFormat.parse("500000")));
        qrLayout = rootView22.findViewById(R.id.paymetn_qr_layout);
        loadingQrView = rootView22.findViewById(R.id.loading_qr);
        errorText = rootView22.findViewById(R.id.mess_error_qa_retry);
        qrImage = rootView22.findViewById(R.id.qr_code);
        countdownText = rootView22.findViewById(R.id.count_time_qr);
        printQrText = rootView22.findViewById(R.id.print_qr);
        printTitleText = rootView22.findViewById(R.id.title_print);
        layoutKeyboard = rootView22.findViewById(R.id.layout_keybroad);
        notPrintButton = rootView22.findViewById(R.id.payment_not_print);
        scanInput = rootView22.findViewById(R.id.hv_scan);
        promotionCodeInput = rootView22.findViewById(R.id.promotion_code);
        heovangText = rootView22.findViewById(R.id.text_heovang);
        scanButton = rootView22.findViewById(R.id.scan);
        printButton = rootView22.findViewById(R.id.payment_print);
        accountNameText = rootView22.findViewById(R.id.acc_name);
        qrTransferImage = rootView22.findViewById(R.id.qr_code_tranfer);
        transferAccountNameText = rootView22.findViewById(R.id.acc_name_tranfer);
        transferErrorText = rootView22.findViewById(R.id.mess_error_qa_retry_tranfer);
        qrAioLayout = rootView22.findViewById(R.id.layout_qr_aio);
        exportVatButton = rootView22.findViewById(R.id.export_vat);
        transactionList = rootView22.findViewById(R.id.recycler_transaction);
        transactionList.setLayoutManager(new LinearLayoutManager(activity));
        // Rows in the transaction list are spaced by the standard margin, applied as the top
        // offset.
        int spacing = getResources().getDimensionPixelSize(R.dimen.standard_margin);
        transactionList.addItemDecoration(new SpacingDecoration(0, spacing, 0, 0));
        staticQrLayout = rootView22.findViewById(R.id.layout_qr);
        momoTransactionLayout = rootView22.findViewById(R.id.layout_transaction_momo);
        staticQrText = rootView22.findViewById(R.id.text_qr_static);
        moneyLayout = rootView22.findViewById(R.id.relativeLayout_money);
        paymentFeeText = rootView22.findViewById(R.id.payment_fee);
        return rootView22;
    }

    /**
     * Needs the EXPORT_VAT.EXPORT permission. Confirming the dialog stores the VAT details on the
     * sale, so the next pay attempt passes the VAT gate.
     */
    protected void openExportVat() {
        if (!App.getInstance().getConfigManager().hasPermission("EXPORT_VAT.EXPORT")) {
            ToastUtils.showMessage(R.string.mess_permission);
            return;
        }

        ExtraVatDialog extraVatDialog = new ExtraVatDialog(activity, sale.getVatInfo(), null) {
            @Override
            public void onCustomerConfirmed(VatInvoiceInfo vatInvoiceInfo) {
                sale.setVatInfo(vatInvoiceInfo);
            }
        };
        extraVatDialog.setExportVatText(R.string.save_information);
        extraVatDialog.setNoVatText(R.string.no_receipt);
        extraVatDialog.show();
    }

    /**
     * Builds the transfer QR from the store's bank code, account number, the plain-formatted owed
     * amount and the order code as the transfer info. Any fee is not included.
     */
    protected void showBankTransferQr(PaymentMethod paymentMethod) {
        staticQrLayout.setVisibility(View.VISIBLE);
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        String orderInfo = sale.getOrderCode();
        String amountToPay = MoneyFormat.formatPlain(totalAmount);
        String qrContent = Utilities.buildVietQrContent(storeSettings.getBankCode(),
                storeSettings.getAccountNumber(), amountToPay, orderInfo);

        // Empty content means the store's bank details are not configured, so an error text is
        // shown in place of the code.
        if (!TextUtils.isEmpty(qrContent)) {
            qrTransferImage.setVisibility(View.VISIBLE);
            transferErrorText.setVisibility(View.GONE);

            int dimension = activity.getResources().getDimensionPixelOffset(R.dimen.qr);
            Bitmap qrBitmap = Utilities.generateVietQrCode(qrContent, dimension, dimension);
            qrTransferImage.setImageBitmap(qrBitmap);

            transferAccountNameText.setVisibility(View.VISIBLE);

            String displayText = storeSettings.getAccountName() + "\n" + storeSettings.getBankName() + "\n" + storeSettings.getAccountNumber();
            transferAccountNameText.setText(displayText);
        } else {
            transferErrorText.setText(App.getInstance().getResourceText(R.string.not_config_vietqr));
            transferErrorText.setVisibility(View.VISIBLE);
            transferAccountNameText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null sale here means the fragment was not built through newInstance, so the dialog
        // closes.
        if (sale == null) {
            dismiss();
            return;
        }

        // The order matters: the transaction adapter must exist before any static-QR selection
        // notifies it, methods must be loaded before grouping, the payment adapter must exist
        // before the default selection reads it, and listeners come last.
        setupTransactionAdapter();
        loadInitialPaymentMethods();
        SaleHelper2.groupPaymentMethods(allPaymentMethods, paymentMethods);
        updateHeaderAndAmount();
        setupAdapter();
        selectDefaultPaymentMethod();
        setupListeners();
        // The other instances are told to close before this one starts listening, so it does not
        // dismiss itself.
        broadcastSingleDialog();
        registerSingleDialogReceiver();
        setupInputField(moneyReceivedInput);
    }

    /**
     * Stops the status polling and the charge list refresh, and drops the broadcast receiver.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        handler.removeCallbacks(pollRunnable);
        handler.removeCallbacks(refreshRunnable);
        unregisterSingleDialogReceiver();
    }

    /**
     * Opens this app's system details screen through a package URI so the camera permission can be
     * granted there; a new-task flag is added.
     */
    private void openAppSettings(DialogInterface dialog, int idx) {
        Intent intentOpenAppSetting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intentOpenAppSetting.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intentOpenAppSetting.setData(uri);
        activity.startActivity(intentOpenAppSetting);
    }

    /**
     * Copies the sale's identifiers, items and money fields into the payload sent with createQr.
     */
    public static OrderPayload toSaleOrder(SaleOrder order) {
        OrderPayload result = new OrderPayload();
        result.setTranId(order.getTranId());
        result.setCreatedAt(order.getCreatedAt());
        String sourceCode = order.getSourceId();

        // An empty source id falls back to a fixed code only when the sale reports a default
        // source.
        if (TextUtils.isEmpty(sourceCode) && order.hasDefaultSource()) {
            sourceCode = "10000171";
        }

        // A source id that is missing or not numeric leaves the payload's source unset instead of
        // failing the QR request.
        try {
            result.setSourceId(Long.parseLong(sourceCode));
        } catch (Exception ignored) {
        }

        // Items are refreshed on the sale itself before they are converted for the payload.
        order.updateItems();

        result.setItems(PrintItemFactory.create(order.getItems()));
        result.setDiscountAmount(order.getDiscountAmount());
        result.setDiscountPercent(order.getDiscountPercent());
        result.setVatAmount(order.getVatAmount());
        result.setAmount(order.getAmount());
        result.setServiceCharge(order.getServiceCharge());
        result.setServiceChargePercent(order.getServiceChargePercent());
        result.setVatPercent(order.getVatPercent());
        result.setShipFee(order.getShipFee());
        result.setVoucherAmount(order.getVoucherAmount());
        result.setCustomerInfo(order.getSaleInfo().getCustomerInfo());

        return result;
    }

    private void clearPendingState() {
    }

    /**
     * Requires a selected method. The stored QR transaction's order id is preferred as the
     * transaction number, otherwise the sale's tranId; the wallet trans id, or an empty string, is
     * saved on the sale first.
     */
    private void completePayment(MomoResponse momoResponse) {
        PaymentMethod selectedPaymentMethod = paymentAdapter.paymentMethod;
        PaymentTransaction transaction = paymentRepository.find(sale.getTranId(), selectedPaymentMethod.getCode());
        String transactionId = transaction != null ? transaction.getOrderId() : sale.getTranId();

        String momoRefTxId = momoResponse != null ? Utilities.toSafeString(momoResponse.getTransId()) : "";
        sale.getSaleInfo().setMomoTransId(momoRefTxId);
        sale.getSaleInfo();
        paymentCallback.onPaymentSelected(selectedPaymentMethod, transactionId, momoResponse, totalAmount);
        dismiss();
    }

    private void onScanResult(String code) {
        scanInput.setText(code);
        onScanComplete();
    }

    /**
     * Shows the pay_hack text with #amount set to the paid figure and #code to the order code.
     */
    private void showInsufficientPayment(double paid) {
        String message = activity.getString(R.string.pay_hack).replace("#amount", MoneyFormat.format(paid)).replace("#code", sale.getOrderCode());
        ToastUtils.show(App.getInstance(), message);
    }

    /**
     * Any exception from unregistering is swallowed, so dismissing stays quiet even if
     * registration never happened.
     */
    private void unregisterSingleDialogReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(singleDialogReceiver);
            DebugLog.info(LOG_TAG, "unRegistMainBroadCast");
        } catch (Exception ignored) {
        }
    }

    /**
     * Registered only after broadcastSingleDialog so that this dialog reacts only to later
     * instances.
     */
    private void registerSingleDialogReceiver() {
        singleDialogReceiver = new SingleDialogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SINGLE_DIALOG");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(singleDialogReceiver, filter);
    }

    /**
     * onPaid fires after a server order-status check confirms payment; onPaymentSelected hands
     * back the method, transaction number, optional wallet response and owed amount for every
     * other completion.
     */
    public interface PaymentCallback {
        void onPaid();

        void onPaymentSelected(PaymentMethod paymentMethod, String transactionNumber, MomoResponse momoResponse, double amount);
    }

    /**
     * Closes this dialog when a newer payment dialog announces itself; any exception from dismiss
     * is swallowed.
     */
    private class SingleDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dismiss();
            } catch (Exception ignored) {
            }
        }
    }
}
