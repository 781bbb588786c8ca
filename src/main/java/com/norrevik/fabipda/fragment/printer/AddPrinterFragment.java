/*
 * Lets the user add or edit one printer record by choosing a connection (Wifi, Usb, Sunmi or KDS),
 * a role (order, invoice or label), a placement and paper settings, then sends it to the POS API
 * and stores it locally. newInstance may pass in an existing PrinterDevice. onCreate scans USB and
 * gets the DAOs and API client, onCreateView looks up the views, and onViewCreated fills the form
 * before attaching listeners. Listeners and layout helpers share mutable fields such as
 * connectionType, printerType, isOrderMode and placementCode, which savePrinter reads to build the
 * record. On success, onSaved updates or inserts the record in PrinterDao and navigates back.
 */
package com.norrevik.fabipda.fragment.printer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.PositionPrinterDao;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import com.norrevik.fabipda.restful.RetrofitClients;

import app.device.DeviceInfo;
import app.model.printer.PrinterDevice;
import app.model.printer.PrinterExtraSettings;
import app.model.printer.PrinterPositionInfo;
import app.response.DmRevisionJListResponse;
import app.response.RestDmPrinterDeviceResponse;
import app.session.Session;

import java.util.ArrayList;

/**
 * The PrinterDevice held in printer is changed in place by savePrinter through its setters, so the
 * same instance is sent to the API and then written to the local DAO.
 */
public class AddPrinterFragment extends BaseFragment {
    protected static final String TAG = "com.norrevik.fabipda.fragment.printer.r";
    private PrinterDao printerRepo;
    private PositionPrinterDao placementRepo;
    private UsbManager usbManager;
    /**
     * Filled by loadUsbDevices with attached devices whose first interface reports the printer or
     * communications class; the list is cleared before each scan.
     */
    private ArrayList usbDevices = new ArrayList();
    private View rootView;
    private TextView headerText;
    private ImageView btnIcon;
    private TextView addItemView;
    /**
     * Role code: "PRINT_HS" for order and invoice printers and "PRINT_LABLE" for label printers.
     * fillPrinter and updateLayoutForType compare against these exact strings.
     */
    private String printerType = "PRINT_HS";
    private EditText ipConfigView;
    private EditText portConfigView;
    /**
     * Holds "Wifi", "Usb", "Sunmi" or "KDS", set by the connection radio listener or copied from
     * an existing printer. savePrinter stores it as the printer type.
     */
    private String connectionType = "Wifi";
    private RadioButton radioUsb;
    private RadioButton radioWifi;
    private RadioButton radioSunmi;
    private LinearLayout layoutUsb;
    private View layoutWifi;
    private TextView printOrderView;
    private TextView printerPositionView;
    private View linePosition;
    private View linePrinterType;
    private View lineBum;
    /**
     * Id of the chosen printer position. It must be non-empty to save in order mode, and
     * savePrinter clears it when saving an invoice printer.
     */
    private String placementCode = "";
    private EditText sheetNumberView;
    private SwitchCompat switchHashOrder;
    private UsbDevice selectedUsbDevice = null;
    /**
     * True after the order, label or KDS layout is shown and false after the invoice layout.
     * savePrinter uses it to require a placement and to pick the printer name.
     */
    private boolean isOrderMode = false;
    private String printName;
    private String defaultPrinterType = App.getInstance().getResourceText(R.string.printer_hs);
    /**
     * Set only by initData and fillPrinter. It selects the CREATE or EDIT permission on save and
     * whether onSaved updates or inserts locally.
     */
    private boolean isEditing = false;
    private boolean hashOrderEnabled = false;
    private PrinterDevice printer;
    private LinearLayout lnlayoutSizeLabel;
    private View lineLabel;
    private TextView widthLabel;
    private TextView heightLabel;
    private EditText gapView;
    private EditText labelContentView;
    private EditText paddingView;
    private LinearLayout layoutSheetNumber;
    private View desPaddingView;
    /**
     * The three label values start from PrinterBase defaults, change with the label size radios,
     * and are overwritten by savePrinter from the on-screen width, height and padding texts.
     */
    private String labelWidth = PrinterBase.labelWidth;
    private String labelPadding = PrinterBase.marginLeft;
    private String labelHeight = PrinterBase.labelHeight;
    private EditText vendorIdView;
    private EditText productIdView;
    private RadioButton radioKds;
    private TextView deviceCodeView;
    private ArrayList kdsDevices = new ArrayList();
    private CheckBox rotationCheck;
    private RadioButton radioLabel4x3;
    private RadioButton radioLabel5x3;
    private RadioButton radioLabel6x4;
    private String labelSize = "LABEL4x3";
    /**
     * For KDS printers the chosen device's code is saved in the printer's IP field. This field
     * carries it from selection or loading until save.
     */
    private String kdsDeviceCode = "";
    /**
     * Paper rotation in degrees: 0 when the rotation box is unchecked and 180 when it is checked.
     */
    private int rotation = 0;
    private PosClientApi printerApi;

    /**
     * A null printer makes initData create a fresh PrinterDevice in add mode; a non-null one is
     * shown and edited in place.
     */
    public static AddPrinterFragment newInstance(PrinterDevice printer) {
        AddPrinterFragment fragment = new AddPrinterFragment();
        fragment.printer = printer;
        return fragment;
    }

    private void bindListeners() {
        // Only records the flag; savePrinter copies it into the extra settings. showLabelLayout
        // forces it back to false.
        switchHashOrder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hashOrderEnabled = isChecked;
        });
        btnIcon.setOnClickListener(view -> {
            activity.onBackPressFinishHidenKey(view);
        });

        addItemView.setOnClickListener(v -> {
            Session session = App.getInstance().getConfigManager();
            // && binds tighter than ||, so creating needs POS_PRINTER.CREATE and editing needs
            // POS_PRINTER.EDIT; either missing permission only shows a toast.
            if (!isEditing && session.isPermitted("POS_PRINTER.CREATE") || isEditing &&
                    session.isPermitted("POS_PRINTER.EDIT")) {
                savePrinter();
            } else {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
            }

        });
        desPaddingView.setOnClickListener(v -> {
            showPaddingInfo();
        });
        printOrderView.setOnClickListener(v -> {
            // In KDS mode the role is fixed to order by showKdsLayout, so taps on the role view
            // are ignored.
            if(!connectionType.equals("KDS")) {
                showPrintTypeMenu();
            }
        });

        printerPositionView.setOnClickListener(v -> {
            showPositionMenu();
        });


        // The listener fires both for the radio being unchecked and the one being checked, and
        // only the checked one acts. Each show*Mode call sets the connection sections and then the
        // role layout through updateLayoutForType.
        CompoundButton.OnCheckedChangeListener typeListener = (buttonView, isChecked) -> {
            if (isChecked) {
                int id = buttonView.getId();
                if (id == R.id.radio_usb) {
                    connectionType = "Usb";
                    showUsbMode();
                } else if (id == R.id.radio_wifi) {
                    connectionType = "Wifi";
                    showWifiMode();
                } else if (id == R.id.radio_sunmi) {
                    connectionType = "Sunmi";
                    showSunmiMode();
                }else if(id == R.id.radio_kds){
                    connectionType = "KDS";
                    showKdsMode();
                }
            }
        };
        radioUsb.setOnCheckedChangeListener(typeListener);
        radioWifi.setOnCheckedChangeListener(typeListener);
        radioSunmi.setOnCheckedChangeListener(typeListener);
        radioKds.setOnCheckedChangeListener(typeListener);

        // Besides width and height, each size resets the label content height text. For example,
        // choosing 6x4 sets "260", while 4x3 and 5x3 set "220". An unknown id returns before
        // updateLabelSizeText, so nothing on screen changes.
        CompoundButton.OnCheckedChangeListener labelSizeListener = (buttonView, isChecked) -> {
            if (isChecked) {
                int id = buttonView.getId();
                if (id == R.id.radio_4x3) {
                    labelSize = "LABEL4x3";
                    labelWidth = PrinterBase.labelWidth;
                    labelHeight = PrinterBase.labelHeight;
                    labelContentView.setText("220");
                } else if (id == R.id.radio_5x3) {
                    labelSize = "LABEL5x3";
                    labelWidth = PrinterBase.printSpeed;
                    labelHeight = PrinterBase.printDensity;
                    labelContentView.setText("220");
                } else if (id == R.id.radio_6x4) {
                    labelSize = "LABEL6x4";
                    labelWidth = PrinterBase.printSpeed;
                    labelHeight = PrinterBase.printDensity;
                    labelContentView.setText("260");
                } else {
                    return;
                }
                updateLabelSizeText();
            }
        };
        radioLabel4x3.setOnCheckedChangeListener(labelSizeListener);
        radioLabel5x3.setOnCheckedChangeListener(labelSizeListener);
        radioLabel6x4.setOnCheckedChangeListener(labelSizeListener);

        rotationCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the values 0 and 180 come from the checkbox; fillPrinter may have loaded
            // another value from the record.
            rotation = isChecked ? 180 : 0;
        });

        deviceCodeView.setOnClickListener(v -> {
            // kdsDevices is filled asynchronously by loadKdsDevices, so a tap before the response
            // arrives, or when no device is active, shows the no-device toast instead of a menu.
            if(kdsDevices.size() > 0){
                showDeviceMenu();
            }else{
                ToastUtils.showTextToast(App.getInstance(),App.getInstance().getResourceText(R.string.mess_no_device));
            };
        });
    }

    /**
     * Runs before bindListeners. Setting radios checked here does not reach the listeners, so each
     * state change calls its layout method directly.
     */
    private void initData() {
        headerText.setText(getResources().getString(R.string.add_printer));
        // In add mode the role defaults to order, so the placement row and sheet count are shown,
        // and the label size texts show the PrinterBase defaults.
        if(printer != null){
            fillPrinter();
        }else{
            printer = new PrinterDevice();
            printOrderView.setText(App.getInstance().getResourceText(R.string.printer_order));
            showOrderLayout();
            isEditing = false;
            updateLabelSizeText();
        }
    }

    private void fillPrinter(){
        // Marks edit mode first, so a record with a null connection type, which returns early
        // below, is still saved as an update.
        isEditing = true;

        ipConfigView.setText(printer.getIp());
        // The int port is shown as text; savePrinter parses it back, or keeps this value when the
        // field is left empty.
        portConfigView.setText(printer.getPort() + "");
        printerType = printer.getType();
        connectionType =  printer.getPrinterType();

        // Returning here skips the role, sheet count, placement and label settings, so the form
        // keeps its initial values for them.
        if(connectionType == null) return;
        if (connectionType.equals("Usb")) {
            radioUsb.setChecked(true);
            showUsbMode();
        } else if (connectionType.equals("Wifi")) {
            radioWifi.setChecked(true);
            showWifiMode();
        } else if (connectionType.equals("Sunmi")) {
            radioSunmi.setChecked(true);
            showSunmiMode();
        } else if (connectionType.equals("KDS")){
            radioKds.setChecked(true);

            // The KDS device code is read back from the IP field, matching how savePrinter stores
            // it.
            kdsDeviceCode = printer.getIp();
            PrinterExtraSettings kdsExtra = printer.getExtraData();
            deviceCodeView.setText(kdsExtra.getDeviceName());
            // The posted task runs after fillPrinter has returned. Its showKdsMode therefore
            // starts the device fetch and applies the KDS layout over whichever role layout the
            // steps below choose.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   showKdsMode();
                }
            }, 200);

        }
        isOrderMode = printer.isPrintOrder();

        DebugLog.logWarning(TAG,"PrintOrder: " + isOrderMode);
        PrinterExtraSettings extra = printer.getExtraData();
        // Without extra settings, the role text and layout keep their initial state even though
        // isOrderMode was read from the record.
        if(extra != null){
            int sheetNumber = extra.getSheetNumber();
            sheetNumberView.setText(sheetNumber + "");
            paddingView.setText(extra.getPaddingLabelPx());
            if(isOrderMode){
                if(printerType.equals("PRINT_LABLE")){
                    printOrderView.setText(App.getInstance().getResourceText(R.string.printer_label));
                    showLabelLayout();
                    labelSize = extra.getSizeLabel();
                    RadioButton selectedRadio;
                    // Any size other than LABEL4x3 or LABEL5x3 selects the 6x4 radio. Listeners
                    // are not bound yet, so this does not reset the content height, which is
                    // loaded from the record just below.
                    if (labelSize.equals("LABEL4x3")) {
                        selectedRadio = radioLabel4x3;
                    } else if (labelSize.equals("LABEL5x3")) {
                        selectedRadio = radioLabel5x3;
                    } else {
                        selectedRadio = radioLabel6x4;
                    };
                    selectedRadio.setChecked(true);
                    labelWidth = extra.getWSizeLabel();
                    labelHeight = extra.getHSizeLabel();
                    gapView.setText(extra.getGabLabel());
                    labelContentView.setText(extra.getHeLabel());
                    updateLabelSizeText();
                    rotation = extra.getRotatePaper();
                    // A stored rotation other than 0 or 180 leaves the checkbox unchanged, but the
                    // field keeps the stored value and it is saved again unless the box is
                    // toggled.
                    if(rotation == 0){
                        rotationCheck.setChecked(false);
                    }else if(rotation == 180){
                        rotationCheck.setChecked(true);
                    }
                }else{
                    printOrderView.setText(App.getInstance().getResourceText(R.string.printer_order));
                    showOrderLayout();
                }

                placementCode = extra.getPrinterPosition();
                // Looks up the position by its saved id to show its name; placementCode keeps the
                // id that savePrinter will send.
                PrinterPositionInfo placement = placementRepo.getPositionById(placementCode);
                printerPositionView.setText(placement.getPrinterPositionName());
                hashOrderEnabled = extra.isHashOrder();
                switchHashOrder.setChecked(hashOrderEnabled);
            }else{
                printOrderView.setText(App.getInstance().getResourceText(R.string.printer_invoice));
                showInvoiceLayout();
            }
        }

    }

    /**
     * Runs only after the API call succeeds. The local record is updated in edit mode and inserted
     * otherwise, then the screen closes and the keyboard is hidden via the activity.
     */
    private void onSaved(PrinterDevice savedPrinter, RestDmPrinterDeviceResponse response) {
        dismissProgress();
        if(isEditing){
            printerRepo.updatePrinter(savedPrinter);
        }else{
            printerRepo.savePrinter(savedPrinter);
        }
        activity.onBackPressFinishHidenKey(rootView);
    }

    private void onSaveError(ApiException error) {
        dismissProgress();
        // The toast combines the localized network error text with the server's message, for
        // example "<network error>: timeout".
        String errorMsg = App.getInstance().getResourceText(R.string.error_network) + ": " + error.getErrorMessage();
        ToastUtils.showTextToast(activity, errorMsg);
    }

    /**
     * Requests devices of type "KDS" for this device's store, brand and company ids. The progress
     * indicator stays up until onPlacementsLoaded or onLoadError dismisses it.
     */
    private void loadKdsDevices(){
        showProgress(activity);
        DeviceInfo device = App.getInstance().getDevice();
        String storeCode = device.getStoreUid();
        String brandCode = device.getBrandUid();
        String companyCode = device.getCompanyUid();
        new ApiRequest().execute(printerApi.getDevicesByType("KDS",storeCode,brandCode,companyCode)
                , response -> onPlacementsLoaded((DmRevisionJListResponse) response)
                , error -> onLoadError(error));
    }
    /**
     * Despite its name, this handles the KDS device list response and forwards its data to
     * setKdsDevices.
     */
    private void onPlacementsLoaded(DmRevisionJListResponse response) {
        dismissProgress();
        setKdsDevices(response.getData());
    }

    private void onLoadError(ApiException error) {
        dismissProgress();
        String errorMsg = App.getInstance().getResourceText(R.string.error_network) + ": " + error.getErrorMessage();
        ToastUtils.showTextToast(App.getInstance(), errorMsg);
    }

    /**
     * Rebuilds kdsDevices from the response, then brings the displayed device name in line with
     * the saved device code.
     */
    private void setKdsDevices(ArrayList devices) {
        if (kdsDevices != null) {
            kdsDevices.clear();
            for (Object obj : devices) {
                DeviceInfo item = (DeviceInfo) obj;
                // Only devices whose active flag is exactly 1 are kept; any other value drops the
                // device from the menu.
                if(item.getActive() != 1) continue;
                kdsDevices.add(item);
            }

            //get item name
            String deviceName = deviceCodeView.getText().toString();
            // Only refreshes a name already shown, as after fillPrinter loads a KDS printer. For
            // example, if the saved code now belongs to a device renamed on the server, the new
            // name replaces the old text, and savePrinter then stores that name.
            if(kdsDevices.size()> 0 && !TextUtils.isEmpty(deviceName)){
                for (Object obj : kdsDevices) {
                    DeviceInfo item = (DeviceInfo) obj;
                    if(kdsDeviceCode.equals(item.getDeviceCode())){

                        if(!deviceName.equals(item.getDeviceName()) ){
                            deviceCodeView.setText(item.getDeviceName());
                        }
                    }
                }
            }
        }
    }

    private boolean onPrintTypeSelected(MenuItem item) {
        // The role is decided by comparing the item title with the localized strings, so titles
        // must come from the same resources used in showPrintTypeMenu.
        printOrderView.setText(item.getTitle());
        if(item.getTitle().equals(App.getInstance().getResourceText(R.string.printer_order))){
            showOrderLayout();
            printerType = "PRINT_HS";
        }else if(item.getTitle().equals(App.getInstance().getResourceText(R.string.printer_invoice))){
            // Invoice shares the "PRINT_HS" code with order; the two differ only by isOrderMode,
            // which showInvoiceLayout sets to false.
            printerType = "PRINT_HS";
            showInvoiceLayout();
        }else if(item.getTitle().equals(App.getInstance().getResourceText(R.string.printer_label))){
            printerType = "PRINT_LABLE";
            showLabelLayout();
        };
        return false;
    }

    /**
     * Maps the chosen name back to a device code by scanning every device. If several devices
     * share a name, the last match wins; if none match, kdsDeviceCode keeps its previous value.
     */
    private boolean onDeviceSelected(MenuItem item) {
        deviceCodeView.setText(item.getTitle());
        for (Object obj : kdsDevices) {
            DeviceInfo item1 = (DeviceInfo) obj;
            if(item1.getDeviceName().equals(item.getTitle())){
              kdsDeviceCode = item1.getDeviceCode();
            }
        }
        return false;
    }

    private boolean onPositionSelected(MenuItem item) {
        // The visible text changes even if selectPlacement finds no matching position and leaves
        // placementCode unchanged.
        printerPositionView.setText(item.getTitle());
        selectPlacement(item.getTitle().toString());
        return false;
    }

    /**
     * Menu items carry only device names, so onDeviceSelected has to resolve the code by name.
     */
    private void showDeviceMenu() {
        PopupMenu popupMenu = new PopupMenu(activity, deviceCodeView, Gravity.TOP);
        for (Object obj : kdsDevices) {
            DeviceInfo item = (DeviceInfo) obj;
            popupMenu.getMenu().add(item.getDeviceName());
        }
        popupMenu.setOnMenuItemClickListener(item -> onDeviceSelected(item));
        popupMenu.show();
    }

    /**
     * Only order and label roles are offered here.
     */
    private void showPrintTypeMenu() {
        PopupMenu popupMenu = new PopupMenu(activity, printOrderView, Gravity.TOP);
        popupMenu.getMenu().add(App.getInstance().getResourceText(R.string.printer_order));
        popupMenu.getMenu().add(App.getInstance().getResourceText(R.string.printer_label));

        popupMenu.setOnMenuItemClickListener(item -> onPrintTypeSelected(item));
        popupMenu.show();
    }

    /**
     * Lists every stored position by name; onPositionSelected resolves the id from the chosen
     * title.
     */
    private void showPositionMenu() {
        PopupMenu popupMenu = new PopupMenu(activity, printerPositionView, Gravity.TOP);
        for (Object obj : placementRepo.getPositions()) {
            PrinterPositionInfo item = (PrinterPositionInfo) obj;
            popupMenu.getMenu().add(item.getPrinterPositionName());
        }
        popupMenu.setOnMenuItemClickListener(item -> onPositionSelected(item));
        popupMenu.show();
    }

    private void showPaddingInfo() {
        // An informational dialog about label padding; its single OK button and the cancel action
        // both just dismiss it.
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.padding);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.des_padding);
            }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onOk() {
                dismiss();
            }
        };
        dialog.hideCancelButton();
        dialog.setOkText(R.string.understand);
        dialog.show();
    }

    /**
     * Order role: shows the placement, hash-order switch and sheet count, and hides the label size
     * section.
     */
    private void showOrderLayout() {
        printOrderView.setEnabled(true);
        printOrderView.setAlpha(1.0f);
        lnlayoutSizeLabel.setVisibility(View.GONE);
        this.lineLabel.setVisibility(View.GONE);
        linePosition.setVisibility(View.VISIBLE);
        printerPositionView.setVisibility(View.VISIBLE);
        switchHashOrder.setVisibility(View.VISIBLE);
        lineBum.setVisibility(View.VISIBLE);
        layoutSheetNumber.setVisibility(View.VISIBLE);
        isOrderMode = true;
    }

    /**
     * Chooses the role layout after a connection change. KDS always gets the KDS layout; otherwise
     * the current isOrderMode and printerType decide between order, label and invoice.
     */
    private void updateLayoutForType(String type) {
        if("KDS".equals(type)){
            showKdsLayout();
        }else{
            if (isOrderMode){
                if(printerType.equals("PRINT_LABLE")){
                    showLabelLayout();
                }else {
                    showOrderLayout();
                }
            } else {
                showInvoiceLayout();
            }
        }

    }

    /**
     * Invoice role: shows only the sheet count among the role fields, hides the placement and
     * hash-order controls and the USB radio, and sets isOrderMode to false.
     */
    private void showInvoiceLayout() {
        printOrderView.setEnabled(true);
        printOrderView.setAlpha(1.0f);
        layoutSheetNumber.setVisibility(View.VISIBLE);
        lnlayoutSizeLabel.setVisibility(View.GONE);
        lineLabel.setVisibility(View.GONE);
        linePosition.setVisibility(View.GONE);
        printerPositionView.setVisibility(View.GONE);
        switchHashOrder.setVisibility(View.GONE);
        lineBum.setVisibility(View.GONE);
        isOrderMode = false;
        radioUsb.setVisibility(View.GONE);
    }

    /**
     * Label role: shows the size section and placement but hides the sheet count and hash switch.
     * hashOrderEnabled is reset without unchecking the hidden switch.
     */
    private void showLabelLayout() {
        printOrderView.setEnabled(true);
        printOrderView.setAlpha(1.0f);
        lnlayoutSizeLabel.setVisibility(View.VISIBLE);
        lineLabel.setVisibility(View.VISIBLE);
        linePosition.setVisibility(View.VISIBLE);
        printerPositionView.setVisibility(View.VISIBLE);
        switchHashOrder.setVisibility(View.GONE);
        layoutSheetNumber.setVisibility(View.GONE);
        lineBum.setVisibility(View.GONE);
        isOrderMode = true;
        hashOrderEnabled = false;
        radioUsb.setVisibility(View.GONE);
    }

    /**
     * KDS role: forces printerType to "PRINT_HS" and the order text, and greys out and disables
     * the role view. Only the placement stays visible among the role fields.
     */
    private void showKdsLayout() {
        printerType = "PRINT_HS";
        printOrderView.setText(App.getInstance().getResourceText(R.string.printer_order));
        printOrderView.setEnabled(false);
        printOrderView.setAlpha(0.5f);
        lnlayoutSizeLabel.setVisibility(View.GONE);
        this.lineLabel.setVisibility(View.GONE);
        linePosition.setVisibility(View.VISIBLE);
        printerPositionView.setVisibility(View.VISIBLE);
        switchHashOrder.setVisibility(View.GONE);
        lineBum.setVisibility(View.GONE);
        layoutSheetNumber.setVisibility(View.GONE);
        isOrderMode = true;
    }

    /**
     * Validates the form in a fixed order, and the first failing check shows a toast and returns.
     * It then builds the extra settings, fills the printer and submits it.
     */
    private void savePrinter() {
        Session session = App.getInstance().getConfigManager();

        // A cashier is blocked whenever the store's extra data restricts cashiers, before any
        // field is read.
        if(PosStore.loadPosData().getExtraData().isCashierRestricted() && session.isCashier()){
            ToastUtils.showResourceToast(App.getInstance(), R.string.mess_permission);
            return;
        }
        String ipText = ipConfigView.getText().toString();
        // An empty port text keeps the printer's current port. parseInt throws
        // NumberFormatException on non-numeric port text, before any of the checks below.
        String portText = portConfigView.getText().toString();
        int port = TextUtils.isEmpty(portText) ? printer.getPort() : Integer.parseInt(portText);
        // The sheet text is required below for every connection and role, including label and KDS
        // layouts where its row is hidden.
        String sheetText = sheetNumberView.getText().toString();
        String sProductId = productIdView.getText().toString();
        String sVendorId = vendorIdView.getText().toString();
        String deviceCode = deviceCodeView.getText().toString();
        // Label width and height are taken from the displayed texts rather than the fields, so
        // values loaded by fillPrinter or set by a size radio are what get saved.
        labelWidth = widthLabel.getText().toString();
        labelHeight = heightLabel.getText().toString();
        labelPadding = paddingView.getText().toString();

        if (TextUtils.isEmpty(printerType)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.type_printer) + " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }
        if (connectionType.equals(App.getInstance().getResourceText(R.string.wifi)) && TextUtils.isEmpty(ipText)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.ip_config)+ " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }
        if (connectionType.equals(App.getInstance().getResourceText(R.string.usb))) {
            if (TextUtils.isEmpty(sProductId)){
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.product_id)+ " " + App.getInstance().getResourceText(R.string.not_empty));
                return;
            }
            if(TextUtils.isEmpty(sVendorId)){
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.vendor_id)+ " " + App.getInstance().getResourceText(R.string.not_empty));
                return;
            }
        }
        if (TextUtils.isEmpty(sheetText) && TextUtils.isEmpty(sheetText)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.sheet_number)+ " " + App.getInstance().getResourceText(R.string.not_empty));
            return;
        }
        // Order mode requires a placement. Invoice mode uses a fixed name and clears placementCode
        // so no stale position is stored.
        if (isOrderMode) {
            if (TextUtils.isEmpty(placementCode)) {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.printer_placement)+ " " + App.getInstance().getResourceText(R.string.not_empty));
                return;
            }else{
                // The name joins the localized order text and the shown position, for example
                // order text plus " Kitchen" when the position "Kitchen" is selected.
                printName = App.getInstance().getResourceText(R.string.printer_order) + " " + printerPositionView.getText().toString();
            }
        } else {
            printName = App.getInstance().getResourceText(R.string.printer_invoice);
            placementCode = "";
        }

        PrinterExtraSettings extra = new PrinterExtraSettings();
        // sheetText is known to be non-empty here, but parseInt still throws NumberFormatException
        // on non-numeric text.
        extra.setSheetNumber(Integer.parseInt(sheetText));
        extra.setPrinterPosition(placementCode);
        extra.setHashOrder(hashOrderEnabled);
        extra.setSizeLabel(labelSize);
        extra.setRotatePaper(rotation);

        extra.setDeviceName(deviceCode);
        extra.setWSizeLabel(labelWidth);
        extra.setHSizeLabel(labelHeight);
        extra.setGabLabel(gapView.getText().toString());
        extra.setHeLabel(labelContentView.getText().toString());
        extra.setPaddingLabel(labelPadding);

        printer.setPrinterName(printName);
        printer.setPrintOrder(this.isOrderMode);
        printer.setType(printerType);
        // KDS printers store the selected device code as their IP; other connections store the
        // typed IP, which may be empty for Usb or Sunmi.
        if(connectionType.equals("KDS")){
            printer.setIp(kdsDeviceCode);
        }else{
            printer.setIp(ipText);
        }
        printer.setPort(port);
        printer.setPrinterType(connectionType);
        // The stored IDs come from selectedUsbDevice when one is set, otherwise from the typed
        // vendor and product IDs.
        if (selectedUsbDevice != null) {
            printer.setVendorId(selectedUsbDevice.getVendorId());
            printer.setProductId(selectedUsbDevice.getProductId());
        } else if (connectionType.equals("Usb") && !TextUtils.isEmpty(sVendorId)
                && !TextUtils.isEmpty(sProductId)) {
            // The typed IDs are parsed as decimal integers, so hex input such as "04b8" throws
            // NumberFormatException.
            printer.setVendorId(Integer.parseInt(sVendorId));
            printer.setProductId(Integer.parseInt(sProductId));
        }
        printer.setExtraData(extra);
        // The keyboard is hidden before the request starts, so the progress indicator is not
        // covered.
        Utilities.hideKeyboard(rootView, activity);
        submitPrinter(printer);
    }

    /**
     * Resolves a position name to its id, and the first name match wins. With no match,
     * placementCode keeps its previous value.
     */
    private void selectPlacement(String name) {
        for (Object obj : placementRepo.getPositions()) {
            PrinterPositionInfo item = (PrinterPositionInfo) obj;
            if (item.getPrinterPositionName().equals(name)) {
                placementCode = item.getPrinterPositionId();
                return;
            }
        }
    }

    private void updateLabelSizeText() {
        widthLabel.setText(labelWidth);
        heightLabel.setText(labelHeight);
    }

    /**
     * Both new and edited printers go through createPrinter. Only the local write in onSaved
     * differs by isEditing.
     */
    private void submitPrinter(PrinterDevice printer) {
        showProgress(activity);
        new ApiRequest().execute(printerApi.createPrinter(printer)
                , response -> onSaved(printer, (RestDmPrinterDeviceResponse) response)
                , error -> onSaveError(error));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Views are looked up here, but no data or listeners are applied until onViewCreated.
        rootView = inflater.inflate(getLayoutId(), null);
        headerText = rootView.findViewById(R.id.header_text);
        btnIcon = rootView.findViewById(R.id.btn_icon1);
        addItemView = rootView.findViewById(R.id.add_item);
        ipConfigView = rootView.findViewById(R.id.ip_config);
        portConfigView = rootView.findViewById(R.id.port_config);
        radioUsb = rootView.findViewById(R.id.radio_usb);
        radioWifi = rootView.findViewById(R.id.radio_wifi);
        radioSunmi = rootView.findViewById(R.id.radio_sunmi);
        radioLabel4x3 = rootView.findViewById(R.id.radio_4x3);
        radioLabel5x3 = rootView.findViewById(R.id.radio_5x3);
        radioLabel6x4 = rootView.findViewById(R.id.radio_6x4);
        layoutUsb = rootView.findViewById(R.id.layout_usb);
        layoutWifi = rootView.findViewById(R.id.layout_wifi);
        this.printOrderView = rootView.findViewById(R.id.check_print_order);
        printerPositionView = rootView.findViewById(R.id.printer_position);
        linePosition = rootView.findViewById(R.id.line_position);
        linePrinterType = rootView.findViewById(R.id.line_printer_type);
        lineBum = rootView.findViewById(R.id.line_bum);
        sheetNumberView = rootView.findViewById(R.id.sheet_number);
        switchHashOrder = rootView.findViewById(R.id.switch_hash_order);
        lnlayoutSizeLabel = rootView.findViewById(R.id.lnlayout_size_label);
        lineLabel = rootView.findViewById(R.id.line_label);
        layoutSheetNumber = rootView.findViewById(R.id.layout_sheet_number);
        productIdView = rootView.findViewById(R.id.product_id);
        vendorIdView = rootView.findViewById(R.id.vendor_id);
        radioKds =  rootView.findViewById(R.id.radio_kds);
        deviceCodeView = rootView.findViewById(R.id.device_code);
        rotationCheck = rootView.findViewById(R.id.rotation);
        widthLabel = rootView.findViewById(R.id.width_label);
        heightLabel = rootView.findViewById(R.id.heigth_label);
        gapView = rootView.findViewById(R.id.gap);
        labelContentView = rootView.findViewById(R.id.he_content_label);
        paddingView = rootView.findViewById(R.id.padding);
        desPaddingView = rootView.findViewById(R.id.des_padding);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData must run before bindListeners, so that radio checks during loading do not
        // trigger the listeners and reset fields such as the label content height.
        initData();
        bindListeners();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_add_printer;
    }


    /**
     * Triggers a new device request every time KDS is selected or loaded, and hides the Wifi
     * section. The USB section is left as it was.
     */
    public void showKdsMode(){
        loadKdsDevices();
        layoutWifi.setVisibility(View.GONE);
        deviceCodeView.setVisibility(View.VISIBLE);
        updateLayoutForType(connectionType);
    }
    public void showSunmiMode(){
        deviceCodeView.setVisibility(View.GONE);
        layoutWifi.setVisibility(View.GONE);
        layoutUsb.setVisibility(View.GONE);
        updateLayoutForType(connectionType);
    }
    public void showUsbMode(){
        deviceCodeView.setVisibility(View.GONE);
        layoutWifi.setVisibility(View.GONE);
        layoutUsb.setVisibility(View.VISIBLE);
        updateLayoutForType(connectionType);
    }
    /**
     * Shows the IP and port section and hides the USB and KDS device fields; the role layout is
     * refreshed in between.
     */
    public void showWifiMode(){
        deviceCodeView.setVisibility(View.GONE);
        layoutWifi.setVisibility(View.VISIBLE);
        updateLayoutForType(connectionType);
        layoutUsb.setVisibility(View.GONE);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // usbManager must be set before loadUsbDevices runs. The DAOs fetched here are needed by
        // fillPrinter and showPositionMenu later in the lifecycle.
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        loadUsbDevices();
        placementRepo = PositionPrinterDao.getInstance(activity);
        printerRepo = PrinterDao.getInstance(activity);
        printerApi = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
    }

    /**
     * Copies the attached device map into a list and keeps those whose device subclass is 0 and
     * whose first interface has the printer or communications class. Devices with no interfaces
     * are skipped.
     */
    private void loadUsbDevices() {
        try {
            // Get all connected USB devices
            ArrayList<UsbDevice> deviceList = (ArrayList<UsbDevice>)new ArrayList<>(usbManager.getDeviceList().values());
            usbDevices.clear();

            DebugLog.logDebug(TAG, deviceList.size() + " connected devices that matches xml.devices");

            for (UsbDevice device: deviceList) {
                DebugLog.logDebug(TAG, "Json printer " + App.getInstance().getGson().toJson(device));
                // Check if device implements printer class (usually class = 7)
                if (device.getInterfaceCount() > 0) {
                    // Only interface 0 is checked, so a printer interface at a later index is not
                    // detected.
                    UsbInterface usbInterface = device.getInterface(0);

                    boolean isPrinterClass = (device.getDeviceSubclass() == 0 &&
                            (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ||
                                    usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM));

                    if (isPrinterClass) {
                        usbDevices.add(device);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is only logged, and usbDevices keeps whatever was
            // added before the failure.
            DebugLog.logError(TAG, "Failed to parse devices.xml: " + e.getMessage());
        }
    }
}
