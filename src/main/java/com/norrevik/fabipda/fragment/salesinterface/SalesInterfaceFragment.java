/*
 * Lets the user pick one of two item-display samples and tune that sample's background opacity,
 * name text size and one- or two-line mode, with the device's items shown in a three-column grid.
 * refreshSettings reads the values from the device's DeviceConfig into the controls. Every change
 * is written back into that same config object and sent to the server through saveSettings, and a
 * successful reply is stored and the device re-initialised. sampleType mirrors the config's sample
 * type and decides which sample's controls are enabled and which setters a change reaches.
 * onViewCreated must run setupAdapter before setupHeader, and setupHeader before setupListeners.
 */
package com.norrevik.fabipda.fragment.salesinterface;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.item.ItemListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.fragment.BaseFragment;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.ToastUtils;

import app.adapter.ItemPriceViewHolder;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.response.RestDmItemResponse;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public class SalesInterfaceFragment extends BaseFragment {

    /**
     * Sample-type values compared with DeviceConfig.getSampleType(); any other value, null
     * included, is handled as sample 2 throughout.
     */
    private static final String SAMPLE_1 = "SAMPLE_1";
    private static final String SAMPLE_2 = "SAMPLE_2";

    /**
     * Config of the current device, taken in onCreate; the setters below change it in place and
     * saveSettings sends the whole object each time.
     */
    private DeviceConfig settings;
    private ItemDatabase database;



    //Header
    private TextView titleView;
    private ImageView backButton;


    /**
     * These two radios choose the active sample; selectSample unchecks the other one by hand so
     * only one of the pair stays checked.
     */
    private RadioButton sample1Radio;
    private RadioButton sample2Radio;
    private View sample1Layout;
    private View sample2Layout;
    private View headerContainer;
    private View rootView;

    //settings for sample 1
    private SeekBar sample1OpacitySeekBar;
    private SeekBar sample1TextSizeSeekBar;
    private RadioButton sample1OneLineRadio;
    private RadioButton sample1TwoLineRadio;

    //settings for sample 2
    private SeekBar sample2OpacitySeekBar;
    private SeekBar sample2TextSizeSeekBar;
    private RadioButton sample2OneLineRadio;
    private RadioButton sample2TwoLineRadio;

    private RecyclerView  recyclerView;
    protected ItemListAdapter adapter;
    /**
     * Raw list shared by reference with every ItemListAdapter this fragment creates, so
     * setupHeader refills it in place instead of replacing it.
     */
    protected ArrayList items = new ArrayList();

    /**
     * Starts as SAMPLE_1 until refreshSettings copies the stored type into it.
     */
    private String sampleType = SAMPLE_1;

    public static SalesInterfaceFragment newInstance(){
        return new SalesInterfaceFragment();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sale_interface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = ItemDatabase.getInstance(App.getInstance());

        settings = App.getInstance().getDevice().getExtraData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(),null);

        titleView = rootView.findViewById(R.id.header_text);
        backButton = rootView.findViewById(R.id.btn_icon1);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));

        sample1Layout = rootView.findViewById(R.id.setting_sample_1);
        sample2Layout = rootView.findViewById(R.id.setting_sample_2);

        // Both sample layouts hold controls with the same ids, so each lookup is made inside its
        // own layout to get two separate sets of controls.
        sample1OpacitySeekBar = sample1Layout.findViewById(R.id.seekbar_text_background_opacity);
        sample2OpacitySeekBar = sample2Layout.findViewById(R.id.seekbar_text_background_opacity);

        sample1TextSizeSeekBar = sample1Layout.findViewById(R.id.size_of_dish_name);
        sample2TextSizeSeekBar = sample2Layout.findViewById(R.id.size_of_dish_name);

        sample1Radio = rootView.findViewById(R.id.interface_sample_number_1);
        sample2Radio = rootView.findViewById(R.id.interface_sample_number_2);

        sample1OneLineRadio = sample1Layout.findViewById(R.id.one_line);
        sample2OneLineRadio = sample2Layout.findViewById(R.id.one_line);

        sample1TwoLineRadio = sample1Layout.findViewById(R.id.two_line);
        sample2TwoLineRadio = sample2Layout.findViewById(R.id.two_line);

        headerContainer = rootView.findViewById(R.id.include11);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupHeader notifies the adapter, so the adapter must exist first. refreshSettings,
        // reached from setupHeader, checks the sample radios before setupListeners attaches their
        // listeners, so that first check saves nothing.
        setupAdapter();
        setupHeader();
        setupListeners();
    }

    /**
     * Success path of saveSettings: stores the returned device data, re-initialises the device on
     * App, starts the sync service and redraws the grid.
     */
    private void handleSaveResult(RestDmItemResponse response){
        dismissProgress();
        response.getData().save(App.getInstance());
        App.getInstance().initDevice();
        BroadcastSender.startSyncService(activity);
        adapter.notifyDataSetChanged();
    }

    private void handleError(ApiException exception){
        dismissProgress();
        // The empty-string concatenation turns the message into a String for the toast.
        ToastUtils.showTextToast(App.getInstance(),exception.getErrorMessage()+"");

    }

    /**
     * Runs for every single change: it shows a progress dialog, puts the config into the current
     * DeviceInfo and sends updateDevice, and either handleSaveResult or handleError dismisses the
     * dialog.
     */
    private void saveSettings(DeviceConfig config){

        showProgress(activity);

        DeviceInfo deviceInfo = App.getInstance().getDevice();

        deviceInfo.setExtraData(config);

        ApiRequest request = new ApiRequest();
        request.execute(App.getInstance().getCustomerApi().updateDevice(deviceInfo),
                this::handleSaveResult,
                this::handleError);
    }


    private void bindSample1(){

        bindSeekBars(sample1OpacitySeekBar,
                sample1TextSizeSeekBar,
                sample1OneLineRadio,
                sample1TwoLineRadio);
    }

    private void bindSample2(){

        bindSeekBars(sample2OpacitySeekBar,
                sample2TextSizeSeekBar,
                sample2OneLineRadio,
                sample2TwoLineRadio);
    }

    private void bindSelectedSample(){
        if (SAMPLE_1.equals(sampleType)) bindSample1();
        else bindSample2();
    }

    private void onBackClicked(View view) {
        activity.onBackPressFinishHidenKey(view);
    }

    /**
     * Builds a fresh adapter over the shared items list and sets it on the grid; called from
     * onViewCreated and again by bindSeekBars on every sample bind.
     */
    private void setupAdapter(){

        adapter = new ItemListAdapter(activity,items,"");
        adapter.setListener(new ItemPriceViewHolder.OnItemActionListener() {
            @Override
            public void onItemClick(MenuItem2 item) {

            }

            @Override
            public void onItemBlocked(MenuItem2 item) {

            }
        });

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupListeners(){

        // Visibility comes from the device config, and the click handler is attached only when the
        // button is shown.
        if(!settings.isBackButtonVisible()) backButton.setVisibility(View.GONE);
        else{
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this::onBackClicked);
        }


        sample1Radio.setOnCheckedChangeListener(this::onSample1Checked);
        sample2Radio.setOnCheckedChangeListener(this::onSample2Checked);
    }

    private void setupHeader(){
        titleView.setText(App.getInstance().getResourceText(R.string.sales_interface));
        headerContainer.setBackgroundColor(getResources().getColor(R.color.bg_home_bar));
        titleView.setTextColor(getResources().getColor(R.color.white));
        backButton.setImageDrawable(getResources().getDrawable(R.drawable.back_white));
        titleView.setGravity(Gravity.CENTER);

        // Loads the non-filtered items from the local database and refreshes the grid before the
        // sample controls are filled in.
        ArrayList menuItems = database.getItems(false);
        items.clear();
        items.addAll(menuItems);
        adapter.notifyDataSetChanged();
        refreshSettings();
    }

    private void refreshSettings(){

        // With SAMPLE_1 the first set of controls is enabled and the second dimmed; with any other
        // value it is the reverse.
        sampleType = settings.getSampleType();

        final boolean isSample1 = SAMPLE_1.equals(sampleType);

        // setViewEnabled also sets each control's alpha. View alpha compounds with the 0.5 layout
        // alpha below, so inactive controls draw at 0.25.
        setViewEnabled(sample1OpacitySeekBar, isSample1);
        setViewEnabled(sample2OpacitySeekBar, !isSample1);

        setViewEnabled(sample1TextSizeSeekBar, isSample1);
        setViewEnabled(sample2TextSizeSeekBar, !isSample1);

        setViewEnabled(sample1OneLineRadio, isSample1);
        setViewEnabled(sample2OneLineRadio, !isSample1);

        setViewEnabled(sample1TwoLineRadio, isSample1);
        setViewEnabled(sample2TwoLineRadio, !isSample1);

        setViewAlpha(sample1Layout, isSample1 ? 1f : 0.5f);
        setViewAlpha(sample2Layout, isSample1 ? 0.5f : 1f);

        // During a selection these calls change nothing, because selectSample has already set both
        // radios. On the first pass no radio listener is attached yet.
        sample1Radio.setChecked(isSample1);
        sample2Radio.setChecked(!isSample1);

        final ProgressBar opacitySeekBar = isSample1
                ? sample1OpacitySeekBar
                : sample2OpacitySeekBar;

        final ProgressBar textSizeSeekBar = isSample1
                ? sample1TextSizeSeekBar
                : sample2TextSizeSeekBar;

        final CompoundButton oneLineRadio = isSample1
                ? sample1OneLineRadio
                : sample2OneLineRadio;

        final CompoundButton twoLineRadio = isSample1
                ? sample1TwoLineRadio
                : sample2TwoLineRadio;

        final double backgroundOpacity = isSample1
                ? settings.getSample1Opacity()
                : settings.getSample2Opacity();
        // Opacity is stored as a fraction and the slider runs 0–100. For example, 0.75 gives 75,
        // and the value is rounded, so 0.759 gives 76.
        opacitySeekBar.setProgress((int) Math.round(backgroundOpacity * 100));

        final double textSize = isSample1
                ? settings.getSample1TextSize()
                : settings.getSample2TextSize();
        // The cast truncates, so a stored 14.9 shows as 14. setProgress saves nothing, since the
        // seek-bar listeners act only in onStopTrackingTouch.
        textSizeSeekBar.setProgress((int) textSize);


        final int linesCount = isSample1
                ? settings.getSample1LineMode()
                : settings.getSample2LineMode();

        // 0 means one line and any other value means two lines, matching what applyLineMode
        // stores. If an earlier bind left line listeners on these radios, a state change here
        // reaches applyLineMode and saves the same value again.
        oneLineRadio.setChecked(linesCount == 0);
        twoLineRadio.setChecked(linesCount != 0);

        // Listeners are attached last, once the controls already hold their stored values.
        bindSelectedSample();
    }

    private void setViewAlpha(View view, float alpha){
        view.setAlpha(alpha);
    }

    private void setViewEnabled(View view, boolean isEnabled){
        view.setEnabled(isEnabled);
        view.setAlpha(isEnabled ? 1f : 0.5f);
    }

    /**
     * Acts only when the radio becomes checked; the matching uncheck reaches the other radio's
     * listener with false and returns. The config is then sent, and the controls are refreshed at
     * once without waiting for the server reply.
     */
    private void selectSample(boolean isChecked, String sampleType, CompoundButton button){

        if(isChecked) {
            // Clears the grid's child views; the adapter is rebuilt when refreshSettings binds the
            // new sample.
            recyclerView.removeAllViews();
            this.sampleType = sampleType;
            button.setChecked(false);
            settings.setSampleType(this.sampleType);
            saveSettings(settings);

            refreshSettings();
        }
    }

    private void onSample1Checked(CompoundButton button, boolean isChecked){
        selectSample(isChecked, SAMPLE_1, sample2Radio);
    }

    private void onSample2Checked(CompoundButton button, boolean isChecked){
        selectSample(isChecked, SAMPLE_2, sample1Radio);
    }

    /**
     * Receives the text-size bar's progress as a Double and stores it unchanged for the active
     * sample, so 18 becomes 18.0.
     */
    private void applyTextSize(Double textSize){

        if (SAMPLE_1.equals(sampleType)) settings.setSample1TextSize(textSize);
        else settings.setSample2TextSize(textSize);
        saveSettings(settings);
    }

    /**
     * Passes the checked radio's view id, not a line count, to the consumer, and ignores unchecks.
     * Below API 24 (N) nothing is passed on, so the choice is not saved there.
     */
    private static void notifyLineChecked(IntConsumer lineModeChanged,
                                          CompoundButton button,
                                          boolean isChecked){
        if (isChecked) {

            int idRadioButtonChecked = button.getId();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lineModeChanged.accept(idRadioButtonChecked);
            }
        }
    }

    private void applyLineMode(int lineMode){

        boolean isSample1Checked = SAMPLE_1.equals(sampleType);

        // Maps a radio id to the stored mode: R.id.one_line gives 0, and any other id, such as
        // R.id.two_line, gives 1.
        int linesCount = lineMode != R.id.one_line ? 1 : 0;

        if(isSample1Checked) settings.setSample1LineMode(linesCount);
        else settings.setSample2LineMode(linesCount);

        saveSettings(settings);
    }

    private void applyBackgroundOpacity(Double bgOpacityPercents){

        boolean isSample1Checked = SAMPLE_1.equals(sampleType);

        // Turns the slider percent into the stored fraction, so 75 becomes 0.75; this is the
        // inverse of the scaling in refreshSettings.
        double opacity = bgOpacityPercents / 100.0;

        if(isSample1Checked) settings.setSample1Opacity(opacity);
        else settings.setSample2Opacity(opacity);
        saveSettings(settings);

    }


    private CompoundButton.OnCheckedChangeListener createLineChangeListener(
            IntConsumer lineModeChanged) {

        return (button, isChecked) -> {
            notifyLineChecked(lineModeChanged,button,isChecked);
        };

    }

    /**
     * Called for the active sample on each refreshSettings, and it also rebuilds the adapter. Each
     * setter keeps one listener per control, so repeated binds replace listeners instead of
     * stacking them. The inactive sample's controls keep any earlier listeners but are disabled.
     */
    private void bindSeekBars(SeekBar opacitySeekBar,
                              SeekBar textSizeSeekBar,
                              CompoundButton oneLineRadioButton,
                              CompoundButton twoLineRadioButton){

        setupAdapter();

        opacitySeekBar.setOnSeekBarChangeListener(
                createOpacityListener((Consumer<Double>) this::applyBackgroundOpacity));

        textSizeSeekBar.setOnSeekBarChangeListener(
                createOpacityListener((Consumer<Double>) this::applyTextSize));

        CompoundButton.OnCheckedChangeListener lineChangeListener =
                createLineChangeListener(this::applyLineMode);

        oneLineRadioButton.setOnCheckedChangeListener(
                lineChangeListener);
        twoLineRadioButton.setOnCheckedChangeListener(
                lineChangeListener);

    }

    /**
     * Only onStopTrackingTouch acts, so a drag saves once on release and not for each progress
     * step. The int progress is widened to double and boxed to Double for the consumer, and below
     * API 24 (N) nothing is passed on.
     */
    private SeekBar.OnSeekBarChangeListener createOpacityListener(
            Consumer trackingTouch){
        return  new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double progress = seekBar.getProgress();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    trackingTouch.accept(progress);
                }
            }
        };
    }

}
