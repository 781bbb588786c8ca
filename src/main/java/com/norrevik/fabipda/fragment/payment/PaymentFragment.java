/*
 * Runs the payment step for one SaleOrder as a full-screen dialog. The user picks a method from a
 * sectioned list, and the dialog switches its panels between several modes: cash entry with a
 * number pad and quick-amount buttons, a scanner input, a dynamic wallet QR fetched from the
 * server, a VietQR built from the store's bank settings, or a list of recent static-QR transfers.
 * The field totalDue is computed once in newInstance and drives the shown totals, the cash check,
 * transfer matching and the amount handed to the PaymentListener. QR modes poll payment status
 * through runnables on mainHandler. A confirmed payment, a chosen transfer or a pressed pay button
 * reports to the listener and dismisses the dialog. onCreate must run before onViewCreated,
 * because it creates the DAO, the QR record store and the API that the setup steps use.
 */
package com.norrevik.fabipda.fragment.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.PaymentMethodAdapter2;
import com.norrevik.fabipda.app.App;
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
import com.norrevik.fabipda.model.paymentmethold.PaymentMethod;
import com.norrevik.fabipda.model.paymentmethold.PaymentSectionItem;
import com.norrevik.fabipda.model.paymentmethold.PaymentTransaction;
import com.norrevik.fabipda.model.paymentmethold.PosSessionInfo;
import com.norrevik.fabipda.model.paymentmethold.PaymentResult;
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
import com.norrevik.fabipda.util.BroadcastSender;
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

import app.qr.QrCacheManager;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import com.norrevik.fabipda.fragment.payment.EventKeys;
import momo.MomoResponse;
import payload.OrderPayload;
import request.QrStatusRequest;
import app.response.ChargeCheckResultResponse;
import app.response.RestAllFabiStaticPaymentResponse;
import app.response.RestStringResponse;
import app.rest.RestString;
import salemodel.PaymentPartner;
import salemodel.SaleSource;
import app.session.Session;
import transaction.TransactionAdapter;
import viewholder.TransactionViewHolder;

/**
 * Payment dialog: lets the user choose a payment method, enter the received amount,
 * show QR codes and poll the payment status.
 */
public class PaymentFragment extends BaseDialog {
    /**
     * Tag passed to every DebugLog call in this class.
     */
    protected static final String TAG = "com.norrevik.fabipda.fragment.payment.k0";

    /**
     * Taken from the activity's system service in onCreate.
     */
    protected LayoutInflater layoutInflater;

    /**
     * The inflated getLayoutId() layout; it and the view fields below are looked up in
     * onCreateView, so they stay null until that has run.
     */
    private View rootView;
    private TextView headerText;
    private TextView totalPaymentView;
    private TextView totalMoneyView;
    private TextView excessCashView;
    private TextView accountNameView;
    /**
     * Holds the cash received. The MoneyTextWatcher formats it, and the watcher added in
     * setupListeners recomputes the change and enables or disables both pay buttons on every
     * change, including programmatic setText calls.
     */
    private EditText moneyReceivedInput;
    /**
     * Its text becomes the tranNo argument of onPaymentSelected in submitPayment. It is shown for
     * TRANSFER and for methods that match no other branch in selectPaymentMethod.
     */
    private EditText tranNoInput;
    /**
     * The quick-amount buttons are labelled in onCreateView with their formatted values, and each
     * click goes through addQuickAmount.
     */
    private TextView fiveButton;
    private TextView tenButton;
    private TextView twentyButton;
    private TextView fiftyButton;
    private TextView oneHundredButton;
    private TextView twoHundredButton;
    private TextView fiveHundredButton;

    /**
     * These submit with print mode 0 and 1. updatePrintButtons decides which of them are visible;
     * the amount watcher dims and disables both when the cash entered is below the amount due.
     */
    private TextView paymentNotPrintView;
    private TextView paymentPrintView;
    private ImageView qrLogoView;
    /**
     * Made visible only for MOMO_QR_AIO, in showQrResult; it is hidden again for every other
     * successful QR.
     */
    protected View qrAioLayoutHolder;
    private ImageView qrIconButton;
    protected View exportVatView;
    private TextView printTitleView;
    private RecyclerView paymentMethodList;
    private TextView depositView;
    private TextView dnView;
    private TextView staticQrText;
    private TextView heovangText;
    /**
     * Visible only when the selected method has a positive fee rate and isFeeShown is true.
     */
    private TextView paymentFeeView;
    /**
     * Displays transferList through transferAdapter for the MOMO_STATIC_QR mode.
     */
    private RecyclerView transactionList;

    private View keyboardView;
    private View suggestMoneyView;
    private View qrPaymentLayout;
    private View qrLoadingView;
    private TextView errorRetryText;
    private ImageView qrImageView;
    private TextView countTimeView;
    private View printQrView;
    private View qrLayoutHolder;
    private View momoTransactionLayout;
    private View moneyLayout;
    private View moneyFooterLayout;

    /**
     * Must not be null: newInstance calls methods on it, and onViewCreated dismisses the dialog
     * when it is missing.
     */
    private SaleOrder sale;
    /**
     * Set in onCreate from QrCacheManager.getInstance(), the same call that sets
     * paymentRecordStore.
     */
    protected QrCacheManager cacheStore;
    private PaymentListener listener;
    /**
     * Fixed at creation from calculateRemainingAmount. It is the base for the fee, the displayed
     * totals, isAmountEnough, transfer matching and the amount reported to the listener.
     */
    private double totalDue = 0.0;
    /**
     * The methods on offer, filled by loadPostpaidMethods. The adapter is built over this same
     * list, so clearing or refilling it changes what the adapter shows.
     */
    private ArrayList paymentMethods = new ArrayList();
    /**
     * Filled by SaleHelper2.groupPaymentMethods from paymentMethods. Each item's first position
     * and title become one section header in setupPaymentList.
     */
    private ArrayList sectionItems = new ArrayList();
    private ArrayList visibleSections = new ArrayList();

    /**
     * Maps each formatted quick amount to the number of taps it received. Because it is a HashMap,
     * the summary lists amounts in hash order, not tap order.
     */
    private Map itemCounts = new HashMap();
    /**
     * When true, the next keypad press clears the input first. It starts true so that the first
     * keypad press replaces the prefilled total, and every quick-amount tap sets it back to true.
     */
    private boolean replaceInput = true;
    /**
     * When true, a quick-amount tap adds to the current input; when false, it replaces it. A
     * method change, the COD and dn clicks, and a keypad reset all set it back to false.
     */
    private boolean appendAmount = false;
    /**
     * Created with the Looper of the thread that constructs the fragment. It schedules the QR
     * polling, the transfer refresh, the scan debounce and the delayed completion callbacks.
     */
    private Handler mainHandler = new Handler();
    /**
     * Blocks a second createQr call in showWalletQr while one is in flight. showQrResult clears it
     * on success, on error and on a null response.
     */
    private boolean qrRequesting = false;
    /**
     * Set once a QR has been displayed. From then on, onMethodClicked asks for confirmation before
     * switching to another method.
     */
    private boolean qrShown = false;
    /**
     * paymentMethodAdapter.paymentMethod is the current selection and is read by almost every
     * handler here. It is null before setupPaymentList and after onQrCancelClick.
     */
    private PaymentMethodAdapter2 paymentMethodAdapter;
    /**
     * Stops loadStaticTransactions from starting a new request while one is running. showTransfers
     * clears it, and both the success and error callbacks reach showTransfers.
     */
    protected boolean listLoading = false;
    /**
     * Obtained from App in onCreate and used for createQr and checkPayment.
     */
    private PosCheckInApi paymentApi;
    /**
     * Holds only the transfers that showTransfers kept, shown through transferAdapter.
     */
    protected ArrayList transferList = new ArrayList();
    protected TransactionAdapter transferAdapter;

    /**
     * Set to true in onPaymentSucceeded, once a QR payment is confirmed with a sufficient amount.
     */
    private boolean paymentDone;
    /**
     * When non-empty, loadPaymentMethods keeps only the method whose id equals this value.
     */
    private String methodFilter;
    private PaymentMethodDao paymentMethodDao;
    /**
     * The last local status request. checkQrPaymentStatus cancels it before starting a new one, so
     * only one is pending at a time.
     */
    private Call qrStatusCall;

    /**
     * Stores PaymentTransaction records, looked up by sale tran id plus method id. These records
     * let showWalletQr reuse a QR and give the status checks their transaction number.
     */
    private QrCacheManager paymentRecordStore;
    /**
     * Created in the constructor. Each run calls pollQrStatus, which schedules the next run.
     */
    private Runnable qrPollRunnable;

    private DismissReceiver dismissReceiver;

    /**
     * Scanner input. keyBuffering is true while the keys of one scan are arriving, and
     * scannedPrefix is the text that was there before that scan, which processScannedCode strips
     * off.
     */
    private EditText hvScanInput;
    private boolean keyBuffering;
    private String scannedPrefix;
    private Runnable scanInputRunnable;
    private EditText promotionCodeInput;
    /**
     * Shared by requestBankQr and checkBankPaymentStatus, so either one cancels a request the
     * other still has pending.
     */
    private Call activePaymentCall;
    /**
     * The target of the 60 s transfer refresh loop; selectPaymentMethod and onDismiss remove it.
     */
    protected Runnable refreshRunnable = this::scheduleTransferRefresh;

    /**
     * totalDue is computed before prepareForPayment is called on the order, so it reflects the
     * payments the order carries when it is passed in. The listener is stored without a null
     * check, and every completion path calls it.
     */
    public static PaymentFragment newInstance(String methodId, double totalPayment, SaleOrder saleOrder, PaymentListener listener) {
        PaymentFragment dialog = new PaymentFragment();
        dialog.listener = listener;
        dialog.sale = saleOrder;
        dialog.totalDue = PaymentFragment.calculateRemainingAmount(saleOrder);
        dialog.methodFilter = methodId;
        saleOrder.prepareForPayment();
        return dialog;
    }

    /**
     * Wired only when the device config allows closing the QR panel. It stops polling and clears
     * the selection, so submitPayment then does nothing until a method is picked again.
     */
    private void onQrCancelClick(View view) {
        mainHandler.removeCallbacks(qrPollRunnable);
        qrPaymentLayout.setVisibility(View.GONE);
        paymentMethodAdapter.paymentMethod = null;
        paymentMethodAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping the total resets a COD entry to exactly totalDue and clears the quick-amount
     * summary, the same as onDnClick.
     */
    private void onCodClick(View view) {
        PaymentMethod paymentMethod = paymentMethodAdapter.paymentMethod;

        DebugLog.logDebug(TAG, "on click mTotalPayment " + paymentMethod);
        if (paymentMethod != null && "COD".equals(paymentMethod.getPaymentMethodId())) {
            appendAmount = false;
            double total = totalDue;
            moneyReceivedInput.setText(MoneyFormat.formatCurrency(total));
            itemCounts.clear();
            totalMoneyView.setText("");
        }
    }

    private void onExportVatClick(View view) {
        showExportVatDialog();
    }

    private void onInvoiceQrClick(View view) {
        // Hands the sale to receivers of INVI_LAYOUT_QR and closes the dialog without reporting a
        // payment.
        BroadcastSender.broadcastValueObject(EventKeys.PAYMENT, "INVI_LAYOUT_QR", this.sale);
        dismiss();
    }

    private void onPayModeZeroClick(View view) {
        // Print mode 0 is stored on the SaleInfo as the mode for the pay-without-print button.
        submitPayment(0);
    }

    private void onPayModeOneClick(View view) {
        submitPayment(1);
    }

    /**
     * addQuickAmount reads appendAmount before this method sets it. For example, after a reset,
     * tapping 5000 sets the input to 5000, and then tapping 10000 adds to give 15000. replaceInput
     * becomes true so that a later keypad press starts a new number.
     */
    private void onQuickAmount5000Click(View view) {
        addQuickAmount(moneyReceivedInput, "5000");
        replaceInput = true;
        appendAmount = true;
    }

    /**
     * Fills the #amount and #code placeholders of the pay_hack text. handleMomoResponse calls it
     * when a reported success is below totalDue.
     */
    private void showPayHackMessage(double amount) {
        String fmt = App.getInstance().getResourceText(R.string.pay_hack);
        String s = fmt.replace("#amount", MoneyFormat.formatCurrency(amount)).replace("#code", sale.getTranIdTail());
        ToastUtils.showTextToast(App.getInstance(), s);
    }

    /**
     * Keys are ignored while the input is not focusable. The first press after a quick amount or
     * after opening clears the input, the counts and the summary before the digit is applied.
     */
    private void onNumberKeyPressed(int keyCode) {

        if (moneyReceivedInput.isFocusable()) {
            if (this.replaceInput) {
                this.replaceInput = false;
                this.appendAmount = false;
                this.itemCounts.clear();
                moneyReceivedInput.setText("");
                totalMoneyView.setText("");

            }
            keyboard.applyKey(moneyReceivedInput, keyCode);
        }
    }


    /**
     * Each run queries once and reposts qrPollRunnable, which calls back here, so polling repeats
     * every 5 s (bank check) or 15 s (local check). The loop ends only where qrPollRunnable is
     * removed: on method change, on QR cancel, on success and on dismiss.
     */
    private void scheduleQrPolling() {
        if (Utilities.isConfigured()) {
            checkBankPaymentStatus(false);
            // Removing before posting keeps at most one poll pending, even when polling is
            // restarted from showQrResult while a run is already queued.
            mainHandler.removeCallbacks(qrPollRunnable);
            mainHandler.postDelayed(qrPollRunnable, 5000L);
        } else {
            checkQrPaymentStatus(false);
            mainHandler.removeCallbacks(qrPollRunnable);
            mainHandler.postDelayed(qrPollRunnable, 15000L);
        }
    }


    /**
     * Only a successful response is stored; a failed one is passed on to show its error. A new
     * transaction uses the sale tran id as its request id, so a later re-request reuses it.
     */
    private void onQrCreated(PaymentTransaction trans, double amount, final PaymentMethod method, final RestString response) {
        if (response.isSuccess()) {
            if (trans == null) {
                trans = new PaymentTransaction();
                trans.setTransId(response.getTransId());
                trans.setQrData(response.getQrData());
                trans.setSaleTranId(this.sale.getTranId());
                trans.setRequestId(this.sale.getTranId());
                trans.setAmount(amount);
                trans.setMethodId(method.getPaymentMethodId());
            } else {
                // When the stored record is refreshed, it is given a creation time 10 s before now
                // along with the new QR data, transaction id and amount; the request id it already
                // had is kept.
                trans.setCreatedAt(System.currentTimeMillis() - 10000L);
                trans.setQrData(response.getQrData());
                trans.setTransId(response.getTransId());
                trans.setAmount(amount);
            }
            // The record is saved before showQrResult, so the status checks that showQrResult
            // starts can find it by sale tran id and method id.
            this.paymentRecordStore.save(trans);
            showQrResult(trans, response, method);
        } else {
            // trans may be null here. showQrResult then shows only the error text and starts no
            // polling.
            showQrResult(trans, response, method);
        }
    }


    private void onQrError(final PaymentMethod method, final ApiException error) {
        // A null response makes showQrResult only clear qrRequesting and hide the spinner; the
        // error text is set just below.
        showQrResult(null, null, method);
        errorRetryText.setText(error.getErrorMessage());
        errorRetryText.setVisibility(View.VISIBLE);
        DebugLog.logDebug(TAG, "Error " + error.getErrorMessage());
    }

    /**
     * The result of logging a QR pay order is not used.
     */
    private static void ignoreChargeResponse(RestStringResponse response) {
    }

    private static void ignoreChargeError(ApiException error) {
    }


    /**
     * With exactly one method, that method is selected. With several, the last method with id COD
     * wins because the loop does not break. If there is no COD, the selection already made in
     * setupPaymentList stays, and the first method is used only when nothing was selected. The
     * adapter field is set directly, so the panels are not switched here.
     */
    private void selectDefaultMethod() {
        if (this.paymentMethods.size() <= 0 || this.paymentMethods.size() != 1) {
            if (this.paymentMethods.size() > 0) {
                for (PaymentMethod paymentMethod : (ArrayList<PaymentMethod>) this.paymentMethods) {
                    if (paymentMethod.getPaymentMethodId().equals("COD")) {
                        this.paymentMethodAdapter.paymentMethod = paymentMethod;
                    }
                }
                if (this.paymentMethodAdapter.paymentMethod != null) {
                    return;
                }
                this.paymentMethodAdapter.paymentMethod = (PaymentMethod) this.paymentMethods.get(0);
            }
            return;
        }
        this.paymentMethodAdapter.paymentMethod = (PaymentMethod) this.paymentMethods.get(0);
    }

    /**
     * Target of qrPollRunnable; each run queries once and queues the next run.
     */
    private void pollQrStatus() {
        scheduleQrPolling();
    }

    /**
     * Example: with a payment amount of 100000 and one 30000 payment, it returns 70000. If earlier
     * payments total 120000 and none is a DEPOSIT, the difference is not positive, so the full
     * 100000 is returned. If any payment is a DEPOSIT, it returns the total amount minus
     * everything paid, with no floor at zero. Null payments give the payment amount.
     */
    public static double calculateRemainingAmount(SaleOrder sale) {
        ArrayList<PaymentDetail> payments = sale.getPayments();
        if (payments != null) {
            double totalPaid = 0.0D;
            boolean hasDeposit = false;
            for (PaymentDetail payment : payments) {
                totalPaid += payment.getAmount();
                if ("DEPOSIT".equals(payment.getPaymentType())) {
                    hasDeposit = true;
                }
            }
            if (hasDeposit) {
                return sale.getTotalAmount() - totalPaid;
            }
            double diff = sale.getPaymentAmount() - totalPaid;
            if (diff > 0.0)
                return sale.getPaymentAmount() - totalPaid;
        }

        return sale.getPaymentAmount();
    }

    private void selectPaymentMethod(PaymentMethod method) {
        // Both loops stop first, so a QR poll or transfer refresh from the previous method never
        // runs against the new selection. Mode 0 restores the money layout before the branches
        // below hide parts of it.
        mainHandler.removeCallbacks(qrPollRunnable);
        mainHandler.removeCallbacks(refreshRunnable);
        paymentMethodAdapter.paymentMethod = method;
        setQrVisibilityMode(0);
        // The branches are tested in this order, so a type 1 method is handled as a scan even if
        // it also reports a dynamic QR. COD is checked before everything else.
        if ("COD".equals(method.getPaymentMethodId())) {
            // The COD branch and the last branch both broadcast the sale on INVI_LAYOUT_QR; the QR
            // branches do not.
            BroadcastSender.broadcastValueObject(EventKeys.PAYMENT, "INVI_LAYOUT_QR", this.sale);
            tranNoInput.setVisibility(View.GONE);
            keyboardView.setVisibility(View.VISIBLE);
            suggestMoneyView.setVisibility(View.VISIBLE);
            qrPaymentLayout.setVisibility(View.GONE);
            hvScanInput.setVisibility(View.GONE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
        } else if (method.getType() == 1) {
            hvScanInput.setVisibility(View.VISIBLE);
            promotionCodeInput.setVisibility(View.VISIBLE);
            heovangText.setVisibility(View.VISIBLE);
            hvScanInput.requestFocus();
            qrPaymentLayout.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.GONE);
            keyboardView.setVisibility(View.INVISIBLE);
            suggestMoneyView.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.GONE);
            heovangText.setText(R.string.heovang_scan);
            // Checks the charge of a transaction already stored for this sale and method. Nothing
            // is requested when no record exists.
            requestQrCode();
        } else if ("MOMO_STATIC_QR".equals(method.getPaymentMethodId())) {
            tranNoInput.setVisibility(View.GONE);
            keyboardView.setVisibility(View.GONE);
            suggestMoneyView.setVisibility(View.GONE);
            qrPaymentLayout.setVisibility(View.VISIBLE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            accountNameView.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.VISIBLE);
            qrLayoutHolder.setVisibility(View.GONE);
            // Mode 2 hides the money layout and both pay buttons, so payment in this mode happens
            // only from a row in the transfer list.
            setQrVisibilityMode(2);
            // Loads the transfers now and then every 60 s until another method is selected or the
            // dialog closes.
            scheduleTransferRefresh();
        } else if (method.isDynamicQr()) {
            tranNoInput.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.GONE);
            keyboardView.setVisibility(View.GONE);
            suggestMoneyView.setVisibility(View.GONE);
            qrPaymentLayout.setVisibility(View.VISIBLE);
            promotionCodeInput.setVisibility(View.GONE);
            hvScanInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            accountNameView.setVisibility(View.GONE);
            showWalletQr(method);
        } else if ("TRANSFER".equals(method.getPaymentMethodId())) {
            qrPaymentLayout.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.VISIBLE);
            keyboardView.setVisibility(View.GONE);
            suggestMoneyView.setVisibility(View.GONE);
            hvScanInput.setVisibility(View.GONE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            qrPaymentLayout.setVisibility(View.VISIBLE);
            accountNameView.setVisibility(View.VISIBLE);
            // The VietQR is built locally, and this branch starts no status polling.
            showVietQr(method);
        } else {
            qrPaymentLayout.setVisibility(View.GONE);
            momoTransactionLayout.setVisibility(View.GONE);
            tranNoInput.setVisibility(View.VISIBLE);
            keyboardView.setVisibility(View.INVISIBLE);
            suggestMoneyView.setVisibility(View.GONE);
            hvScanInput.setVisibility(View.GONE);
            promotionCodeInput.setVisibility(View.GONE);
            heovangText.setVisibility(View.GONE);
            BroadcastSender.broadcastValueObject(EventKeys.PAYMENT, "INVI_LAYOUT_QR", this.sale);
        }
        // Overwrites the money input with the total plus any shown fee, which also re-runs the
        // amount watcher. The quick-amount state is then cleared, so the next tap replaces the
        // amount.
        updateTotals();
        appendAmount = false;
        itemCounts.clear();
        totalMoneyView.setText("");
        paymentMethodAdapter.notifyDataSetChanged();

    }


    /**
     * Example: with totalDue 100000, fee rate 0.02 and the fee shown, the fee is 2000, the fee
     * line reads +2000, and both the input and the total show 102000. With no method, or a fee
     * that is not shown, both show 100000. The amount watcher adds the fee based on the fee mode
     * instead, independently of isFeeShown.
     */
    private void updateTotals() {
        PaymentMethod method = paymentMethodAdapter.paymentMethod;
        double totalPayment = totalDue;
        if (method != null) {
            double feeRate = method.getFeeRate();
            double fee = 0.0;
            if (feeRate > 0 && method.isFeeShown()) {
                fee = MoneyFormat.roundToCurrencyDigits(totalDue * feeRate);
                paymentFeeView.setText("+" + App.getInstance().getResourceText(R.string.payment_fee) + ": " + MoneyFormat.formatCurrency(fee));
                paymentFeeView.setVisibility(View.VISIBLE);
            } else {
                paymentFeeView.setVisibility(View.GONE);
            }
            totalPayment = totalDue + fee;
        }
        moneyReceivedInput.setText(MoneyFormat.formatCurrency(totalPayment));
        totalPaymentView.setText(MoneyFormat.formatCurrency(totalPayment));
    }

    /**
     * For an order that requires postpaid payment and whose source has a partner, only the
     * partner's method is offered, and methodFilter is not applied. Every other order goes through
     * loadPaymentMethods.
     */
    private void loadPostpaidMethods() {
        if ("POSTPAID_PAYMENT_REQUIRED".equals(sale.getPaymentPolicy())) {
            SaleSource source = SourceDao.getInstance(activity).getSourceById(sale.getSourceId());
            if (source != null && source.hasPartner()) {
                PaymentPartner pp = source.getPartner();
                PaymentMethod m = paymentMethodDao.getPaymentMethodById(pp.getPaymentMethodId());
                paymentMethods.clear();
                paymentMethods.add(m);
                return;
            }
        }
        loadPaymentMethods();
    }

    /**
     * synced is the result of handleMomoResponse. When the payment was not confirmed, the stored
     * record's amount is set to the sale's payment amount and the record is saved again.
     */
    private void savePaymentRecord(boolean synced, PaymentTransaction trans) {
        boolean changed = !synced;
        if (changed) {

            trans.setRequestId(trans.getRequestId());
            trans.setAmount(sale.getPaymentAmount());
            paymentRecordStore.save(trans);
        }
    }

    /**
     * Example: with totalDue 100000, 100000 or more passes and 99000 fails; the order argument
     * does not affect the result.
     */
    private boolean isAmountEnough(double amount, SaleOrder order) {
        return !(amount < totalDue);
    }

    /**
     * Broadcasts VIDEO_FULLSCREEN 500 ms after a payment is submitted. onDismiss does not remove
     * this runnable, so it fires after the dialog has closed.
     */
    private void scheduleVideoLog() {
        mainHandler.postDelayed(() -> logVideoFullscreenEvent(), 500L);
    }

    private static void logVideoFullscreenEvent() {
        BroadcastSender.broadcastValue(EventKeys.PAYMENT, "VIDEO_FULLSCREEN");
    }

    private void resetMomoState() {
    }

    /**
     * A single status check without scheduling a follow-up and with no toasts. submitPayment uses
     * it for type 4 methods.
     */
    private void refreshPaymentStatus() {
        if (Utilities.isConfigured()) {
            checkBankPaymentStatus(false);
        } else {
            checkQrPaymentStatus(false);
        }
    }

    /**
     * Debounces the Enter key by 50 ms. Because the key listener also sees key-up events, one
     * Enter can arrive twice, and removing the pending run first makes it run once.
     */
    private void scheduleScanCheck() {
        DebugLog.logDebug(TAG, "RunQr sancevn ");
        mainHandler.removeCallbacks(scanInputRunnable);
        mainHandler.postDelayed(scanInputRunnable, 50L);
    }

    private void clearScanState() {
    }


    /**
     * Reports the stored transaction's sale tran id when a record exists, and the sale's own tran
     * id otherwise. The online trans id is set to an empty string when no response is given.
     */
    private void onMomoPaymentDone(MomoResponse response) {
        PaymentMethod method = paymentMethodAdapter.paymentMethod;
        PaymentTransaction trans = paymentRecordStore.find(sale.getTranId(), method.getPaymentMethodId());
        String ref = sale.getTranId();
        if (trans != null) {
            ref = trans.getSaleTranId();
        }
        String transId = response != null ? Utilities.asText(response.getTransId()) : "";
        sale.getSaleInfo().setOnlineTransId(transId);
        sale.getSaleInfo();
        listener.onPaymentSelected(method, ref, response, totalDue);
        dismiss();
    }

    private static void hideLoadingDialog() {
        BaseDialog.hideProgress();
    }

    /**
     * Any pending status request is cancelled before the early returns, so it is dropped even when
     * there is no selection or stored record. The progress dialog shown here is hidden by
     * handleMomoResponse, which both callbacks reach.
     */
    private void requestBankQr() {
        ApiRequest apiReq = new ApiRequest();
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        Call bankReq = this.activePaymentCall;
        if (bankReq != null)
        {
            bankReq.cancel();
        }
        PaymentMethod currentMethod = this.paymentMethodAdapter.paymentMethod;
        if (currentMethod == null) {
            return;
        }
        PaymentTransaction tran = this.paymentRecordStore.find(this.sale.getTranId(), currentMethod.getPaymentMethodId());
        if (tran == null) {
            return;
        }
        String transactionNo = tran.getSaleTranId();
        BaseDialog.showProgress(this.activity);
        this.activePaymentCall = this.paymentApi.checkPayment(deviceInfo.getBrandId(), deviceInfo.getStoreId(), currentMethod.getPaymentMethodId(), transactionNo);
        apiReq.execute(this.activePaymentCall,
                response -> this.onQrChargeResult(tran, (ChargeCheckResultResponse) response),
                error -> this.onQrChargeError(error));
    }


    /**
     * In the configured setup, the transaction JSON goes out through SynService. Otherwise it is
     * posted to the local server, and the results are discarded.
     */
    public static void submitQrPayment(PaymentTransaction trans) {
        if (Utilities.isConfigured()) {
            String json = App.getInstance().getGson().toJson(trans);
            SynService.sendTypedMessage(json, "log qrpay order");
            return;
        }
        PdaOrderApi service = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        new ApiRequest().execute(service.logQrPayOrder(trans.getSaleTranId(), trans.getTransId()),
                response -> ignoreChargeResponse((RestStringResponse) response),
                error -> ignoreChargeError(error));
    }

    /**
     * Only the first key of a burst records scannedPrefix, and an Enter key starts no burst. If
     * the text already ends with the typed character, that character is treated as part of the
     * scan. Example: text "abc1" with typed '1' gives prefix "abc"; text "abc" with typed '9'
     * gives prefix "abc".
     */
    private void bufferKeyInput(char typedChar, int keyCode) {
        if (keyBuffering || keyCode == 10) {
            return;
        }
        keyBuffering = true;
        if (TextUtils.isEmpty(scannedPrefix)) {
            String curInput = hvScanInput.getText().toString();
            if (curInput.length() > 0 && curInput.toLowerCase().charAt(curInput.length() - 1) == typedChar) {
                scannedPrefix = curInput.substring(0, curInput.length() - 1);
            } else {
                scannedPrefix = curInput;
            }
        }
    }

    /**
     * Keeps only the newly scanned part of the scan input.
     */
    private void processScannedCode() {
        if (!TextUtils.isEmpty(scannedPrefix)) {
            String curInput = hvScanInput.getText().toString();
            // Example: prefix "abc" and text "abc12345" leave "12345". If the text is now shorter
            // than the prefix, it is kept whole.
            if (scannedPrefix.length() <= curInput.length()) {
                curInput = curInput.substring(scannedPrefix.length());
            }
            hvScanInput.setText(curInput);
            hvScanInput.setSelection(curInput.length());
        }
        // The remaining code becomes the prefix, so the next scan strips it and leaves only its
        // own characters.
        scannedPrefix = hvScanInput.getText().toString();
        keyBuffering = false;
        clearScanState();
    }

    /**
     * Returns false so the EditText still handles the key itself; the listener only watches the
     * characters go by.
     */
    private boolean onHvScanKey(View v, int keyCode, KeyEvent event) {
        bufferKeyInput((char) event.getUnicodeChar(), event.getUnicodeChar());
        if (event.getUnicodeChar() == 10) {
            scheduleScanCheck();
        }
        return false;
    }

    private void requestQrCode() {
        requestBankQr();
    }


    /**
     * The VAT check comes first. Without VAT info on a store that requires it, the VAT dialog
     * opens and nothing is paid until the user presses again. The print mode is stored before the
     * per-type branches. Type 4 runs one status check, and type 1 returns without reporting.
     */
    private void submitPayment(int printMode) {
        StoreSettings setting = App.getInstance().getDataStore().getStoreSettings();
        if (this.sale.getVatInfo() == null && setting.isVatRequired()) {
            showExportVatDialog();
        } else if (this.paymentMethodAdapter.paymentMethod != null) {
            final SaleInfo info = sale.getSaleInfo();
            info.setPrintMode(printMode);

            final PaymentMethod method = paymentMethodAdapter.paymentMethod;
            if (method.getType() == 4) {
                refreshPaymentStatus();
                return;
            }
            if (method.getType() == 1) {
                clearScanState();
                return;
            }
            if ("COD".equals(method.getPaymentMethodId())) {
                // Both values are parsed back from the displayed text. The change comes from the
                // amount watcher's output, not from a recalculation.
                double amountPaid = MoneyFormat.parseCurrency(moneyReceivedInput.getText().toString());
                double excessCash = MoneyFormat.parseCurrency(excessCashView.getText().toString());
                info.setAmountReceived(amountPaid);
                info.setChangeAmount(excessCash);
            }
            scheduleVideoLog();
            PaymentListener cb = listener;
            PaymentMethod m = paymentMethodAdapter.paymentMethod;
            // Non-QR methods report the typed tranNo, no wallet response and totalDue, even when
            // more cash was received.
            cb.onPaymentSelected(m, tranNoInput.getText().toString(), null, totalDue);
            dismiss();
        }
    }

    /**
     * qrRequesting is cleared and the spinner is hidden on every path. Only a successful response
     * shows the bitmap, logs the transaction through submitQrPayment and starts status polling; a
     * failed one shows its error text, and a null one only resets these two states.
     */
    private void showQrResult(PaymentTransaction trans, RestString response, PaymentMethod method) {
        qrRequesting = false;
        if (response != null && response.isSuccess()) {
            qrImageView.setVisibility(View.VISIBLE);
            errorRetryText.setVisibility(View.GONE);
            int size = activity.getResources().getDimensionPixelOffset(R.dimen.qr);
            String qrData = response.getQrData();
            if ("MOMOQR4".equals(method.getPaymentMethodId())) {
                qrLogoView.setImageResource(R.drawable.logo_momo);
                printTitleView.setText(App.getInstance().getResourceText(R.string.mess_print_qr));
            }
            qrAioLayoutHolder.setVisibility(View.GONE);
            if ("MOMO_QR_AIO".equals(method.getPaymentMethodId())) {
                qrAioLayoutHolder.setVisibility(View.VISIBLE);
                printTitleView.setText(App.getInstance().getResourceText(R.string.mess_print_qr) + "\n\n"
                        + App.getInstance().getResourceText(R.string.scan_qr_payment) + " - "
                        + App.getInstance().getResourceText(R.string.by_momo_wallet));
            }
            qrImageView.setImageBitmap(Utilities.createQrBitmap(qrData, size, size));
            printQrView.setVisibility(View.GONE);
            printTitleView.setVisibility(View.GONE);
            qrShown = true;
            // Captures this response's QR data for the print action, which currently shows a 3 s
            // progress dialog.
            printQrView.setOnClickListener(view -> onPrintQrClick(qrData, view));
            submitQrPayment(trans);
            scheduleQrPolling();
        } else if (response != null) {
            errorRetryText.setText(response.getError().getErrorMessage());
            errorRetryText.setVisibility(View.VISIBLE);
        }
        qrLoadingView.setVisibility(View.GONE);
    }

    /**
     * Each section header comes from one PaymentSectionItem's first position and title. After the
     * adapter is attached, the first method goes through selectPaymentMethod, which can already
     * start a QR request or the transfer refresh. selectDefaultMethod can change the selection
     * afterwards.
     */
    private void setupPaymentList() {
        List sections = new ArrayList();
        visibleSections.clear();
        visibleSections.addAll(sectionItems);
        for (PaymentSectionItem item : (ArrayList<PaymentSectionItem>) sectionItems) {
            sections.add(new SectionedListAdapter.ListSection(item.getFirstPosition(), item.getTitle()));
        }
        paymentMethodAdapter = new PaymentMethodAdapter2(activity, paymentMethods, method -> onMethodClicked(method));
        SectionedListAdapter.ListSection[] sectionArray = new SectionedListAdapter.ListSection[sections.size()];
        SectionedListAdapter sectionedAdapter = new SectionedListAdapter(getActivity(),
                R.layout.section_payment_method, R.id.section_text, paymentMethodList, paymentMethodAdapter);
        sectionedAdapter.setSections((SectionedListAdapter.ListSection[]) sections.toArray(sectionArray));
        paymentMethodList.setAdapter(sectionedAdapter);
        paymentMethodAdapter.notifyDataSetChanged();
        if (paymentMethods.size() > 0) {
            selectPaymentMethod((PaymentMethod) paymentMethods.get(0));
        }
    }

    /**
     * Shows the progress dialog and hides it after 3 s on mainHandler.
     */
    private void onPrintQr(String qrData, SaleOrder order) {
        BaseDialog.showProgress(activity);
        mainHandler.postDelayed(() -> hideLoadingDialog(), 3000L);
    }

    private void setupListeners() {
        // The QR panel closes on tap only when the device config allows it.
        if (App.getInstance().getDevice().getConfig().isQrClosable()) {
            qrPaymentLayout.setOnClickListener(view -> onQrCancelClick(view));
        }
        totalPaymentView.setOnClickListener(view -> onCodClick(view));
        qrIconButton.setOnClickListener(view -> onInvoiceQrClick(view));
        paymentNotPrintView.setOnClickListener(view -> onPayModeZeroClick(view));
        paymentPrintView.setOnClickListener(view -> onPayModeOneClick(view));
        moneyReceivedInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Example: totalDue 100000, fee rate 0.02 and fee mode 1 give a due of 102000.
                // Receiving 150000 shows 48000 change and enables both buttons; receiving 90000
                // shows 0, dims the buttons to half opacity and disables them.
                double due = totalDue;
                double received = MoneyFormat.parseCurrency(editable.toString());
                PaymentMethod method = paymentMethodAdapter.paymentMethod;
                if (method != null && method.getFeeRate() > 0.0 && method.getFeeMode() == 1) {
                    due += MoneyFormat.roundToCurrencyDigits(method.getFeeRate() * due);
                }
                if (received >= due) {
                    excessCashView.setText(MoneyFormat.formatCurrency(received - due));
                    paymentNotPrintView.setAlpha(1.0F);
                    paymentNotPrintView.setEnabled(true);
                    paymentPrintView.setAlpha(1.0F);
                    paymentPrintView.setEnabled(true);
                } else {
                    excessCashView.setText(MoneyFormat.formatCurrency(0.0));
                    paymentNotPrintView.setAlpha(0.5F);
                    paymentNotPrintView.setEnabled(false);
                    paymentPrintView.setAlpha(0.5F);
                    paymentPrintView.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        fiveButton.setOnClickListener(view -> onQuickAmount5000Click(view));
        tenButton.setOnClickListener(view -> onQuickAmount10000Click(view));
        twentyButton.setOnClickListener(view -> onQuickAmount20000Click(view));
        fiftyButton.setOnClickListener(view -> onQuickAmount50000Click(view));
        oneHundredButton.setOnClickListener(view -> onQuickAmount100000Click(view));
        twoHundredButton.setOnClickListener(view -> onQuickAmount200000Click(view));
        fiveHundredButton.setOnClickListener(view -> onQuickAmount500000Click(view));
        dnView.setOnClickListener(view -> onDnClick(view));
        exportVatView.setOnClickListener(view -> onExportVatClick(view));
    }

    /**
     * The keypad listener is attached here, so number keys do nothing before onViewCreated. The
     * deposit text fills #amount with the short-formatted deposit, and the export VAT button
     * appears only when the store has a VAT config.
     */
    private void setupHeader() {
        headerText.setText(App.getInstance().getResourceText(R.string.payment_confirm));
        keyboard.setKeyListener(keyCode -> onNumberKeyPressed(keyCode));
        double total = totalDue;
        totalPaymentView.setText(MoneyFormat.formatCurrency(total));
        moneyReceivedInput.setText(MoneyFormat.formatCurrency(total));
        if (sale.getDepositAmount() > 0.0) {
            String text = App.getInstance().getResourceText(R.string.deposit_payment)
                    .replace("#amount", MoneyFormat.formatShort(sale.getDepositAmount()));
            depositView.setText(text);
        } else {
            depositView.setText("");
        }
        if (!TextUtils.isEmpty(App.getInstance().getDataStore().getStoreSettings().getVatConfig())) {
            exportVatView.setVisibility(View.VISIBLE);
        } else {
            exportVatView.setVisibility(View.GONE);
        }
        updatePrintButtons();
    }

    /**
     * A filter that matches no id leaves the list empty, so no method is selected and the pay
     * buttons do nothing.
     */
    private void loadPaymentMethods() {
        paymentMethods.clear();
        ArrayList all = paymentMethodDao.getAll();
        if (!TextUtils.isEmpty(methodFilter)) {
            for (PaymentMethod method : (ArrayList<PaymentMethod>) all) {
                if (methodFilter.equals(method.getPaymentMethodId())) {
                    paymentMethods.add(method);
                }
            }
        } else {
            paymentMethods.addAll(all);
        }
    }

    // Asks other open payment dialogs to close before this one registers its own receiver.
    private void sendSingleDialogBroadcast() {
        Intent intent = new Intent();
        intent.setAction("SINGLE_DIALOG");
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * onDismiss unregisters this receiver.
     */
    private void registerDismissReceiver() {
        dismissReceiver = new DismissReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SINGLE_DIALOG");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dismissReceiver, filter);
    }

    /**
     * Example: with appendAmount true and 20000 in the input, a 50000 tap gives 70000; with it
     * false, the input becomes 50000.
     */
    private void addQuickAmount(EditText input, String amount) {
        input.setText(MoneyFormat.formatCurrency(appendAmount
                ? MoneyFormat.parseCurrency(input.getText().toString()) + MoneyFormat.parseCurrency(amount)
                : MoneyFormat.parseCurrency(amount)));
        updateMoneySummary(amount);
    }

    // Shows the quick amounts tapped so far, e.g. "10.000x2 + 5.000".
    private void updateMoneySummary(String amount) {
        // The key is the formatted whole-number amount, so repeated taps of the same button share
        // one counter.
        String key = MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency(amount));
        Integer count = 1;
        if (itemCounts.size() > 0 && itemCounts.containsKey(key)) {
            count = ((Integer) itemCounts.get(key)) + 1;
        }
        itemCounts.put(key, count);
        String summary = "";
        for (String item : (Set<String>) itemCounts.keySet()) {
            StringBuilder builder = new StringBuilder();
            builder.append(summary);
            builder.append(item);
            if (((Integer) itemCounts.get(item)) > 1) {
                builder.append("x");
                builder.append(itemCounts.get(item));
            }
            summary = builder.append(" + ").toString();
        }
        // Cutting the last two characters removes the final "+ " and leaves one trailing space.
        totalMoneyView.setText(summary.substring(0, summary.length() - 2));
    }

    private void onQrStatusResult(RestStringResponse response) {
        // Only data equal to "1" counts as paid. Any other value leaves the dialog open, and the
        // next poll tries again.
        if (response.getData() != null && response.getData().equals("1")) {
            String s = activity.getString(R.string.pay_succ).replace("#name", sale.getTranIdTail());
            ToastUtils.showTextToast(App.getInstance(), s);
            listener.onPaymentSuccess();
            dismiss();
        }
    }

    private static void ignoreQrStatusError(ApiException error) {
    }

    private void showChangeMethodWarning(PaymentMethod method) {
        new TextAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.warning);
            }

            @Override
            public String getMessage() {
                // #2 is replaced with the method being picked and #1 with the current one, or with
                // empty text when nothing is selected.
                return App.getInstance().getResourceText(R.string.mess_warning_qr).replace("#2", method.getPaymentMethodName())
                        .replace("#1", paymentMethodAdapter.paymentMethod != null ? paymentMethodAdapter.paymentMethod.getPaymentMethodName() : "");
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                // qrShown is cleared before switching, so the new method starts without the
                // warning.
                qrShown = false;
                selectPaymentMethod(method);
                dismiss();
            }
        }.show();
    }

    private void onBankStatusResult(boolean showToast, ChargeCheckResultResponse response) {
        // showToast is the showLoading flag of the check. Polling passes false, so periodic checks
        // stay silent.
        handleMomoResponse(response.getData(), showToast);
    }

    /**
     * Reached from onDismiss even when onViewCreated dismissed early and no receiver was
     * registered.
     */
    private void unregisterDismissReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dismissReceiver);
            DebugLog.logDebug(TAG, "unRegistMainBroadCast");
        } catch (Exception e) {
        }
    }

    private void onBankStatusError(boolean showToast, ApiException error) {
        // A null response makes handleMomoResponse show the network toast only for manual checks;
        // the error message itself is always shown.
        handleMomoResponse(null, showToast);
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    private void onQrChargeResult(PaymentTransaction trans, ChargeCheckResultResponse response) {
        // When the charge was not confirmed, the stored record is saved with the sale's payment
        // amount.
        savePaymentRecord(handleMomoResponse(response.getData(), false), trans);
    }

    private void onQrChargeError(ApiException error) {
        handleMomoResponse(null, false);
        DebugLog.logDebug(TAG, "Error " + error.getErrorMessage());
    }

    private void onStaticTransactionsLoaded(RestAllFabiStaticPaymentResponse response) {
        showTransfers(response.getData());
    }

    private void onStaticTransactionsError(ApiException error) {
        // Passing null stops the loading state but keeps the transfers already listed.
        showTransfers(null);
        ToastUtils.showTextToast(activity, error.getErrorMessage());
    }

    private void onPrintQrClick(String qrData, View view) {
        onPrintQr(qrData, sale);
    }

    private void onMethodClicked(PaymentMethod method) {
        PaymentMethod current = paymentMethodAdapter.paymentMethod;
        // The warning appears only after a QR was shown and a different method is picked. Tapping
        // the current method again runs selectPaymentMethod, which resets the amounts and restarts
        // that method's flow.
        if (current != null && !current.getPaymentMethodId().equals(method.getPaymentMethodId()) && qrShown) {
            showChangeMethodWarning(method);
        } else {
            selectPaymentMethod(method);
        }
    }

    private void onQuickAmount10000Click(View view) {
        addQuickAmount(moneyReceivedInput, "10000");
        replaceInput = true;
        appendAmount = true;
    }

    private void onQuickAmount20000Click(View view) {
        addQuickAmount(moneyReceivedInput, "20000");
        replaceInput = true;
        appendAmount = true;
    }

    private void onQuickAmount50000Click(View view) {
        addQuickAmount(moneyReceivedInput, "50000");
        replaceInput = true;
        appendAmount = true;
    }

    private void onQuickAmount100000Click(View view) {
        addQuickAmount(moneyReceivedInput, "100000");
        replaceInput = true;
        appendAmount = true;
    }

    private void onQuickAmount200000Click(View view) {
        addQuickAmount(moneyReceivedInput, "200000");
        replaceInput = true;
        appendAmount = true;
    }

    private void onQuickAmount500000Click(View view) {
        addQuickAmount(moneyReceivedInput, "500000");
        replaceInput = true;
        appendAmount = true;
    }

    /**
     * Same reset as onCodClick: a COD amount goes back to exactly totalDue with the summary
     * cleared.
     */
    private void onDnClick(View view) {
        PaymentMethod method = paymentMethodAdapter.paymentMethod;
        if (method != null && "COD".equals(method.getPaymentMethodId())) {
            double total = totalDue;
            moneyReceivedInput.setText(MoneyFormat.formatCurrency(total));
            itemCounts.clear();
            totalMoneyView.setText("");
            appendAmount = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout params from the XML are
        // not applied. The MoneyTextWatcher is added here, before the watcher in setupListeners,
        // so it runs first on each change.
        rootView = inflater.inflate(getLayoutId(), null);
        paymentMethodList = (RecyclerView) rootView.findViewById(R.id.list_payment);
        paymentMethodList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        keyboard = new NumberKeyboard(rootView.findViewById(R.id.number_keyboard));
        EditText text = (EditText) rootView.findViewById(R.id.money_received);
        moneyReceivedInput = text;
        text.addTextChangedListener(new MoneyTextWatcher(text));
        qrIconButton = (ImageView) rootView.findViewById(R.id.btn_icon1);
        headerText = (TextView) rootView.findViewById(R.id.header_text);
        paymentNotPrintView = (TextView) rootView.findViewById(R.id.payment_not_print);
        excessCashView = (TextView) rootView.findViewById(R.id.excess_cash);
        totalPaymentView = (TextView) rootView.findViewById(R.id.total_payment);
        depositView = (TextView) rootView.findViewById(R.id.payment_deposit);
        keyboardView = rootView.findViewById(R.id.number_keyboard);
        suggestMoneyView = rootView.findViewById(R.id.list_suggest_money);
        tranNoInput = (EditText) rootView.findViewById(R.id.tranno);
        dnView = (TextView) rootView.findViewById(R.id.dn);
        qrLogoView = (ImageView) rootView.findViewById(R.id.logo_qr);
        hvScanInput = (EditText) rootView.findViewById(R.id.hv_scan);
        promotionCodeInput = (EditText) rootView.findViewById(R.id.promotion_code);
        heovangText = (TextView) rootView.findViewById(R.id.text_heovang);
        fiveButton = (TextView) rootView.findViewById(R.id.five);
        tenButton = (TextView) rootView.findViewById(R.id.ten);
        twentyButton = (TextView) rootView.findViewById(R.id.twenty);
        fiftyButton = (TextView) rootView.findViewById(R.id.fifty);
        oneHundredButton = (TextView) rootView.findViewById(R.id.one_hundred);
        twoHundredButton = (TextView) rootView.findViewById(R.id.two_hundred);
        fiveHundredButton = (TextView) rootView.findViewById(R.id.five_hundred);
        totalMoneyView = (TextView) rootView.findViewById(R.id.total_money);
        // Each quick button shows its amount as a formatted whole number, the same string
        // updateMoneySummary uses as its key.
        fiveButton.setText(MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency("5000")));
        tenButton.setText(MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency("10000")));
        twentyButton.setText(MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency("20000")));
        fiftyButton.setText(MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency("50000")));
        oneHundredButton.setText(MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency("100000")));
        twoHundredButton.setText(MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency("200000")));
        fiveHundredButton.setText(MoneyFormat.formatNumber((long) MoneyFormat.parseCurrency("500000")));
        exportVatView = rootView.findViewById(R.id.export_vat);
        qrPaymentLayout = rootView.findViewById(R.id.paymetn_qr_layout);
        qrLoadingView = rootView.findViewById(R.id.loading_qr);
        errorRetryText = (TextView) rootView.findViewById(R.id.mess_error_qa_retry);
        qrImageView = (ImageView) rootView.findViewById(R.id.qr_code);
        countTimeView = (TextView) rootView.findViewById(R.id.count_time_qr);
        printQrView = rootView.findViewById(R.id.print_qr);
        printTitleView = (TextView) rootView.findViewById(R.id.title_print);
        paymentPrintView = (TextView) rootView.findViewById(R.id.payment_print);
        accountNameView = (TextView) rootView.findViewById(R.id.acc_name);
        qrAioLayoutHolder = rootView.findViewById(R.id.layout_qr_aio);
        hvScanInput.setOnKeyListener((view, keyCode, event) -> onHvScanKey(view, keyCode, event));
        moneyLayout = rootView.findViewById(R.id.relativeLayout_money);
        moneyFooterLayout = rootView.findViewById(R.id.include12);
        transactionList = (RecyclerView) rootView.findViewById(R.id.recycler_transaction);
        transactionList.setLayoutManager(new LinearLayoutManager(activity));
        int margin = getResources().getDimensionPixelSize(R.dimen.standard_margin);
        transactionList.addItemDecoration(new SpacingDecoration(0, margin, 0, 0));
        qrLayoutHolder = rootView.findViewById(R.id.layout_qr);
        momoTransactionLayout = rootView.findViewById(R.id.layout_transaction_momo);
        staticQrText = (TextView) rootView.findViewById(R.id.text_qr_static);
        paymentFeeView = (TextView) rootView.findViewById(R.id.payment_fee);
        return rootView;
    }

    /**
     * Loads now and queues the next run in 60 s. If the previous load has not returned,
     * loadStaticTransactions skips that run but the loop keeps going.
     */
    protected void scheduleTransferRefresh() {
        loadStaticTransactions();
        mainHandler.removeCallbacks(refreshRunnable);
        mainHandler.postDelayed(refreshRunnable, 60000L);
    }

    /**
     * Mode 2 hides the money block and both pay buttons; any other mode shows the money block and
     * re-applies the store's print-button rules.
     */
    protected void setQrVisibilityMode(int mode) {
        int visibility;
        if (mode == 2) {
            visibility = View.GONE;
            paymentNotPrintView.setVisibility(View.GONE);
            paymentPrintView.setVisibility(View.GONE);
        } else {
            updatePrintButtons();
            visibility = View.VISIBLE;
        }
        moneyLayout.setVisibility(visibility);
        moneyFooterLayout.setVisibility(visibility);
    }

    /**
     * Queries the local server. It dereferences the current selection, so it must not run with no
     * method selected. Errors are ignored, and the polling loop continues on schedule.
     */
    protected void checkQrPaymentStatus(boolean showLoading) {
        if (showLoading) {
            BaseDialog.showProgress(activity);
        }
        Call call = qrStatusCall;
        if (call != null) {
            call.cancel();
        }
        QrStatusRequest request = new QrStatusRequest();
        request.setPaymentMethodId(paymentMethodAdapter.paymentMethod.getPaymentMethodId());
        request.setTranId(sale.getTranId());
        qrStatusCall = RetrofitClients.getLocalRetrofit().create(PdaOrderQueryApi.class).checkPaymentStatus(request);
        new ApiRequest().execute(qrStatusCall,
                response -> onQrStatusResult((RestStringResponse) response),
                error -> ignoreQrStatusError(error));
    }

    /**
     * Unlike requestBankQr, the brand and store ids are read from preferences, with empty
     * defaults. The transaction number is the stored record's sale tran id when one exists, and
     * the sale's tran id otherwise.
     */
    protected void checkBankPaymentStatus(boolean showLoading) {
        if (showLoading) {
            BaseDialog.showProgress(activity);
        }
        ApiRequest apiReq = new ApiRequest();
        PrefsHelper prefs = App.getInstance().getPreferences();
        String brandId = prefs.getString("KEY_BRAND", "");
        String storeId = prefs.getString("KEY_STOREID", "");
        Call call = activePaymentCall;
        if (call != null) {
            call.cancel();
        }
        PaymentMethod method = paymentMethodAdapter.paymentMethod;
        DebugLog.logInfo(TAG, "Payment method: " + method);
        if (method == null) {
            return;
        }
        PaymentTransaction trans = paymentRecordStore.find(sale.getTranId(), method.getPaymentMethodId());
        String tranId = sale.getTranId();
        String transactionNo = trans != null ? trans.getSaleTranId() : tranId;
        activePaymentCall = paymentApi.checkPayment(brandId, storeId, method.getPaymentMethodId(), transactionNo);
        apiReq.execute(activePaymentCall,
                response -> onBankStatusResult(showLoading, (ChargeCheckResultResponse) response),
                error -> onBankStatusError(showLoading, error));
    }

    /**
     * Returns true when the payment succeeded with a sufficient amount.
     */
    protected boolean handleMomoResponse(MomoResponse response, boolean showToast) {
        // Always hides the progress dialog, which covers the one shown by a manual check or by
        // requestBankQr.
        BaseDialog.hideProgress();
        DebugLog.logInfo(TAG, "Response momo: " + App.getInstance().getGson().toJson(response));
        PaymentMethod method = paymentMethodAdapter.paymentMethod;
        if (method == null) {
            return false;
        }
        if (response != null) {
            String status = response.getStatus();
            // SUCCESS shows a success toast even when the amount is short. It then either
            // completes the payment or shows the short-payment message with the amount plus the
            // fee; only a sufficient amount returns true.
            switch (status) {
                case "SUCCESS": {
                    String s = activity.getString(R.string.payment_scc_type).replace("#name", method.getPaymentMethodName());
                    ToastUtils.showTextToast(App.getInstance(), s);
                    if (isAmountEnough(response.getAmount(), sale)) {
                        onPaymentSucceeded(response);
                        return true;
                    }
                    // Example: a reported 95000 with a 1000 fee against a 100000 due fails the
                    // amount check, so the message shows 96000.
                    showPayHackMessage(response.getAmount() + response.getFee());
                    return false;
                }
                case "FAIL":
                case "NOT_EXIST": {
                    String s = activity.getString(R.string.payment_not_successful) + ": " + response.getMessage();
                    if (showToast) {
                        ToastUtils.showTextToast(App.getInstance(), s);
                    }
                    break;
                }
                default:
                    if (showToast) {
                        // Any status other than SUCCESS, FAIL and NOT_EXIST counts as pending.
                        ToastUtils.showResToast(App.getInstance(), R.string.processing_please_wait);
                    }
                    break;
            }
            resetMomoState();
        } else if (showToast) {
            ToastUtils.showResToast(App.getInstance(), R.string.error_network);
        }
        return false;
    }

    /**
     * Print mode 1, or a forced mode 0, shows only the print button. Otherwise, print mode 2 or a
     * forced mode 1 shows only the pay-without-print button. In every other case both are shown.
     */
    protected void updatePrintButtons() {
        StoreSettings settings = App.getInstance().getDataStore().getStoreSettings();
        if (settings.getPrintMode() != 1 && !settings.isPrintModeForced(0)) {
            if (settings.getPrintMode() != 2 && !settings.isPrintModeForced(1)) {
                paymentPrintView.setVisibility(View.VISIBLE);
            } else {
                paymentPrintView.setVisibility(View.GONE);
            }
            paymentNotPrintView.setVisibility(View.VISIBLE);
        } else {
            paymentPrintView.setVisibility(View.VISIBLE);
            paymentNotPrintView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same VAT check as submitPayment. It then reports the chosen transfer as a
     * static-MoMo payment, using the record's tran number, trans id and status, together with
     * totalDue.
     */
    protected void payWithTransfer(PaymentResult record, int printMode) {
        StoreSettings settings = App.getInstance().getDataStore().getStoreSettings();
        if (sale.getVatInfo() == null && settings.isVatRequired()) {
            showExportVatDialog();
            return;
        }
        PaymentMethod method = PaymentMethod.createStaticMomo();
        MomoResponse response = new MomoResponse();
        response.setTransId(record.getTransId());
        response.setStatus(record.getStatus());
        sale.getSaleInfo().setPrintMode(printMode);
        listener.onPaymentSelected(method, record.getTranNo(), response, totalDue);
        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order of steps matters. The transfer adapter must exist before setupPaymentList,
        // because a static-QR first method loads transfers into it. Methods must be loaded before
        // grouping. The payment adapter must exist before selectDefaultMethod. The broadcast goes
        // out before this dialog registers its own receiver.
        super.onViewCreated(view, savedInstanceState);
        if (sale == null) {
            dismiss();
            return;
        }
        setupTransferList();
        setupHeader();
        loadPostpaidMethods();
        SaleHelper2.groupPaymentMethods(sectionItems, paymentMethods);
        setupPaymentList();
        setupListeners();
        selectDefaultMethod();
        setupInputField(moneyReceivedInput);
        sendSingleDialogBroadcast();
        registerDismissReceiver();
    }

    /**
     * The returned layout must contain every id that onCreateView looks up.
     */
    protected int getLayoutId() {
        return R.layout.fragment_chose_payment;
    }

    /**
     * Example: with totalDue 150000, an unclaimed 150000 transfer is listed, while a 150000
     * transfer with a sale ref or a 149000 transfer is skipped. The amount must be exactly equal.
     */
    protected void showTransfers(ArrayList list) {
        listLoading = false;
        staticQrText.setText(R.string.check_and_confirm_the_transfer_to_the_wallet);
        if (list == null) {
            return;
        }
        transferList.clear();
        // only unclaimed transfers that match the amount due
        for (PaymentResult record : (ArrayList<PaymentResult>) list) {
            if (!TextUtils.isEmpty(record.getSaleRef()) || record.getAmount() != totalDue) {
                continue;
            }
            transferList.add(record);
        }
        transferAdapter.notifyDataSetChanged();
    }

    protected void loadStaticTransactions() {
        if (listLoading) {
            return;
        }
        DebugLog.logDebug(TAG, "Run laod getListChargeStaticMoMo");
        DeviceInfo device = App.getInstance().getDevice();
        String brandId = device.getBrandId();
        String storeId = device.getStoreId();
        ApiRequest apiReq = new ApiRequest();
        PosClientApi clientApi = App.getInstance().getCustomerApi();
        long now = System.currentTimeMillis();
        // search window of 40 minutes around now
        long range = 40 * 60000L;
        // The range runs from now minus 40 minutes to now plus 40 minutes, 80 minutes in total.
        Call call = clientApi.getListChargeStaticMomo(brandId, storeId, now - range, range + now);
        listLoading = true;
        String text = App.getInstance().getResourceText(R.string.check_and_confirm_the_transfer_to_the_wallet) + "\n"
                + App.getInstance().getResourceText(R.string.loading);
        staticQrText.setText(text);
        apiReq.execute(call,
                response -> onStaticTransactionsLoaded((RestAllFabiStaticPaymentResponse) response),
                error -> onStaticTransactionsError(error));
    }

    /**
     * Polling stops at once. onMomoPaymentDone runs 500 ms later, after the success toast, and
     * reports to the listener and closes the dialog.
     */
    protected void onPaymentSucceeded(MomoResponse response) {
        paymentDone = true;
        String s = activity.getString(R.string.pay_succ).replace("#name", sale.getTranIdTail());
        ToastUtils.showTextToast(App.getInstance(), s);
        mainHandler.removeCallbacks(qrPollRunnable);
        mainHandler.postDelayed(() -> onMomoPaymentDone(response), 500L);
    }

    protected void setupTransferList() {
        // The two row actions map to print modes 0 and 1 in payWithTransfer.
        TransactionAdapter adapter = transferAdapter = new TransactionAdapter(activity, transferList, new TransactionViewHolder.Listener() {
            @Override
            public void onPayWithoutPrint(PaymentResult record) {
                payWithTransfer(record, 0);
            }

            @Override
            public void onPayWithPrint(PaymentResult record) {
                payWithTransfer(record, 1);
            }
        });
        transactionList.setAdapter(adapter);
        transferAdapter.notifyDataSetChanged();
    }

    /**
     * The QR payload is built locally from the store's bank BIN, account number, plain amount and
     * the sale's tran id tail. An empty result means bank details are missing, so the
     * not-configured text appears instead of a code.
     */
    protected void showVietQr(PaymentMethod method) {
        qrLayoutHolder.setVisibility(View.VISIBLE);
        qrLogoView.setVisibility(View.GONE);
        StoreSettings settings = App.getInstance().getDataStore().getStoreSettings();
        double amount = totalDue;
        String qr = Utilities.buildVietQr(settings.getBankBin(), settings.getAccountNumber(), MoneyFormat.formatPlain(amount), sale.getTranIdTail());
        DebugLog.logInfo(TAG, "QR: " + qr);
        if (!TextUtils.isEmpty(qr)) {
            qrImageView.setVisibility(View.VISIBLE);
            errorRetryText.setVisibility(View.GONE);
            int size = activity.getResources().getDimensionPixelOffset(R.dimen.qr);
            qrImageView.setImageBitmap(Utilities.createVietQrBitmap(qr, size, size));
            printQrView.setVisibility(View.GONE);
            printTitleView.setVisibility(View.GONE);
            accountNameView.setVisibility(View.VISIBLE);
            accountNameView.setText(App.getInstance().getResourceText(R.string.bank) + ": " + settings.getBankName() + "\n"
                    + App.getInstance().getResourceText(R.string.account_name) + ": " + settings.getAccountName() + "\n"
                    + App.getInstance().getResourceText(R.string.account_number) + ": " + settings.getAccountNumber());
        } else {
            errorRetryText.setText(App.getInstance().getResourceText(R.string.not_config_vietqr));
            errorRetryText.setVisibility(View.VISIBLE);
            accountNameView.setVisibility(View.GONE);
        }
    }

    /**
     * A stored record counts as reusable only when isValidFor accepts the current amount.
     * Otherwise a new QR is requested, using the record's request id or the sale's tran id. If a
     * request is already in flight, the function returns with the spinner still showing, and that
     * request's reply hides it.
     */
    protected void showWalletQr(PaymentMethod method) {
        qrLayoutHolder.setVisibility(View.VISIBLE);
        double amount = totalDue;
        qrImageView.setVisibility(View.INVISIBLE);
        qrLoadingView.setVisibility(View.VISIBLE);
        ApiRequest apiReq = new ApiRequest();
        App.getInstance().getPreferences();
        PaymentTransaction trans = paymentRecordStore.find(sale.getTranId(), method.getPaymentMethodId());
        if (trans != null && trans.isValidFor(amount)) {
            // reuse the QR created earlier for this sale
            RestString cached = new RestString();
            cached.setQrData(trans.getQrData());
            showQrResult(trans, cached, method);
        } else {
            if (qrRequesting) {
                return;
            }
            qrRequesting = true;
            String tranId = sale.getTranId();
            String requestId = trans != null ? trans.getRequestId() : tranId;
            Session session = App.getInstance().getConfigManager();
            DeviceInfo device = App.getInstance().getDevice();
            DeviceConfig config = device.getConfig();
            String brandId = device.getBrandId();
            String storeId = device.getStoreId();
            String saleRef = sale.getSaleRef();
            PosSessionInfo info = new PosSessionInfo();
            info.setSaleRef(saleRef);
            info.setUserName(session.getUser().getName());
            info.setSource("PDA");
            info.setDeviceId(device.getDeviceId());
            info.setUserId(session.getUserId());
            info.setPosId(device.getPosId());
            info.setPosName(config.getPosName());
            // The order and session details are sent as JSON strings, alongside the amount, which
            // is sent as text.
            String orderJson = App.getInstance().getGson().toJson(buildOrderPayload(sale));
            String sessionJson = App.getInstance().getGson().toJson(info);
            apiReq.execute(paymentApi.createQr(brandId, storeId, method.getPaymentMethodId(), "" + amount, requestId, "", orderJson, sessionJson),
                    response -> onQrCreated(trans, amount, method, (RestString) response),
                    error -> onQrError(method, error));
        }
    }

    /**
     * refreshTotals runs before the totals are read, so the payload carries recomputed figures. An
     * online order without a source id gets a fixed source id; an empty or non-numeric source
     * leaves the source unset.
     */
    public static OrderPayload buildOrderPayload(SaleOrder order) {
        OrderPayload payload = new OrderPayload();
        payload.setTranId(order.getTranId());
        payload.setTranDate(order.getTranDate());
        String sourceId = order.getSourceId();
        String source = TextUtils.isEmpty(sourceId) && order.isOnlineOrder() ? "10000171" : sourceId;
        try {
            payload.setSourceId(Long.parseLong(source));
        } catch (Exception e) {
            // the source id is optional
        }
        order.refreshTotals();
        payload.setItems(PrintItemFactory.convertItems(order.getItems()));
        payload.setDiscountAmount(order.getDiscountAmount());
        payload.setDiscountRate(order.getDiscountRate());
        payload.setVatAmount(order.getVatAmount());
        payload.setAmount(order.getAmount());
        payload.setServiceFee(order.getServiceFee());
        payload.setServiceRate(order.getServiceRate());
        payload.setTotal(order.getTotal());
        payload.setShipFee(order.getShipFee());
        payload.setVatRate(order.getVatRate());
        payload.setNote(order.getSaleInfo().getNote());
        return payload;
    }

    /**
     * Without the EXPORT_VAT.EXPORT permission, only a toast appears. Confirmed info is stored on
     * the sale, which lets the next submit pass the VAT check.
     */
    protected void showExportVatDialog() {
        if (!App.getInstance().getConfigManager().hasPermission("EXPORT_VAT.EXPORT")) {
            ToastUtils.showToast(R.string.mess_permission);
            return;
        }
        ExtraVatDialog dialog = new ExtraVatDialog(activity, sale.getVatInfo(), null) {
            @Override
            public void onCustomerConfirmed(VatInvoiceInfo info) {
                sale.setVatInfo(info);
            }
        };
        dialog.setExportVatText(R.string.save_information);
        dialog.setNoVatText(R.string.no_receipt);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the full-screen dialog theme, then creates the DAO, the record store, the inflater
        // and the API that later steps use.
        setStyle(0, R.style.Theme_App_Dialog_FullScreen);
        paymentMethodDao = PaymentMethodDao.getInstance(activity);
        paymentRecordStore = QrCacheManager.getInstance();
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cacheStore = QrCacheManager.getInstance();
        paymentApi = App.getInstance().getOrderApi();
    }

    /**
     * The polling and scan runnables are created here, while refreshRunnable is created by its
     * field initializer.
     */
    public PaymentFragment() {
        qrPollRunnable = () -> pollQrStatus();
        scanInputRunnable = () -> processScannedCode();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // QR polling and the transfer refresh stop with the dialog. Unregistering swallows any
        // exception.
        mainHandler.removeCallbacks(qrPollRunnable);
        mainHandler.removeCallbacks(refreshRunnable);
        unregisterDismissReceiver();
    }

    /**
     * onPaymentSuccess is called only when the local status check reports the sale as paid.
     * onPaymentSelected covers all other completions, with the method, a reference or tran number,
     * an optional wallet response, and totalDue.
     */
    public interface PaymentListener {
        void onPaymentSuccess();

        void onPaymentSelected(PaymentMethod method, String tranNo, MomoResponse response, double amount);
    }

    /**
     * Closes this dialog on any SINGLE_DIALOG broadcast and ignores any exception dismiss throws.
     */
    private class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                PaymentFragment.this.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
