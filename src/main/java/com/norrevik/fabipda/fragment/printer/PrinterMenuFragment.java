/*
 * Shows a printer menu with a create-printer entry and a printer-position entry, and routes each
 * choice by UI mode. When phone UI is disabled, the host activity is cast to
 * ManagementTabletActivity and asked to swap its content pane, and the chosen entry is tinted. In
 * phone UI mode, CateActivity opens a separate screen instead. userSession is read in onCreate,
 * and the cast in onViewCreated must happen before setupHeader, which already calls the tablet
 * activity.
 */
package com.norrevik.fabipda.fragment.printer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.CateActivity;
import com.norrevik.fabipda.activities.tablet.ManagementTabletActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.fragment.BaseFragment;
import app.device.DeviceConfig;

public class PrinterMenuFragment extends BaseFragment {
    private ImageView backButton;
    private TextView titleText;

    private TextView createPrinterText;
    private TextView positionPrinterText;

    private View headerLayout;

    private ManagementTabletActivity tabletActivity;
    private DeviceConfig userSession;

    public static PrinterMenuFragment newInstance() {
        PrinterMenuFragment newFragment = new PrinterMenuFragment();
        return newFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When phone UI is disabled the host must be a ManagementTabletActivity or this cast
        // throws ClassCastException; in phone mode tabletActivity stays null and no call path
        // reaches it.
        if (!userSession.isEnableUiPhone()) tabletActivity = (ManagementTabletActivity) getActivity();
        bindListeners();

        setupHeader();
    }

    /**
     * Resets both entries to white so that any earlier selection is cleared.
     */
    private void highlightMenuItems() {
        createPrinterText.setBackgroundColor(getResources().getColor(R.color.white));
        positionPrinterText.setBackgroundColor(getResources().getColor(R.color.white));
    }

    private void highlightView(View view) {
        view.setBackgroundColor(getResources().getColor(R.color.F6F6F6));
    }

    private void bindListeners() {
        backButton.setOnClickListener(this::onBackClick);
        createPrinterText.setOnClickListener(this::onCreatePrinterClick);
        positionPrinterText.setOnClickListener(this::onPositionPrinterClick);
    }

    private void setupHeader() {
        titleText.setText(activity.getString(R.string.cau_hinh_mayin));
        // With phone UI disabled, the printer pane is shown at start and the create entry is
        // marked as selected to match it.
        if (!userSession.isEnableUiPhone()) {
            tabletActivity.showPrinterFragment();
            highlightView(createPrinterText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        backButton = view.findViewById(R.id.btn_icon1);
        titleText = view.findViewById(R.id.header_text);
        headerLayout = view.findViewById(R.id.include7);
        createPrinterText = view.findViewById(R.id.create_printer);
        positionPrinterText = view.findViewById(R.id.position_printer);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_menu_printer_manage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the fragment object, with its fields, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);
        userSession = App.getInstance().getDevice().getExtraData();
    }

    //listeners
    private void onBackClick(View view) {
        activity.onBackPressFinishHidenKey(view);
    }

    private void onCreatePrinterClick(View view) {
        // Clearing both entries before tinting the clicked one leaves exactly one entry
        // highlighted.
        highlightMenuItems();
        highlightView(view);
        if (!userSession.isEnableUiPhone()) {
            tabletActivity.showPrinterFragment();
        } else {
            CateActivity.openPrinterManage(activity);
        }
    }

    private void onPositionPrinterClick(View view) {
        highlightMenuItems();
        highlightView(view);
        if (!userSession.isEnableUiPhone()) {
            tabletActivity.showPrinterSettingsFragment();
        } else {
            CateActivity.openPrinterPosition(activity);
        }
    }
}
