/*
 * Shows store, device, sync and app-version details, with buttons to sync, update, reload all,
 * view version info and send an error report. The layout is chosen from the device profile;
 * onAttach loads the log database and store, onCreateView binds the views, and onActivityCreated
 * registers a local broadcast receiver, fills the screen, wires the buttons and requests a full
 * sync. Each ACTION_INFO_CHANGED broadcast refills the whole screen through bindStoreInfo until
 * onDestroy unregisters the receiver. The report button saves a screenshot as a PNG and offers it,
 * with the pending sync logs as JSON text, through a send chooser.
 */
package com.norrevik.fabipda.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.fragment.dialog.VersionDialog;
import com.norrevik.fabipda.model.VersionInfo;
import com.norrevik.fabipda.model.SyncChange;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.service.SynService;
import com.norrevik.fabipda.util.DateUtils;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.NetworkUtils;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import broadcast.BroadcastActions;
import app.device.DeviceConfig;
import app.device.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class InfoFragment extends BaseFragment {
	private TextView versionText;
	private TextView pushIdText;
	private TextView modelText;
	private TextView osVersionText;
	private TextView deviceIdText;
	private TextView syncInfoText;

	private View synButton;
	private View updateButton;

	private TextView nameText;
	private TextView idPosText;
	private TextView addressText;
	private TextView phoneText;
	private TextView headerText;
	private View headerLayout;
	private ImageView backButton;

	private View rootView;

	private TextView reportButton;

	/**
	 * Store taken once in onAttach; name, currency and phone are read from this copy, while the
	 * address comes from the store fetched on each bind.
	 */
	private PosStore storeInfo;
	private DataLogDatabase recordDb;

	/**
	 * Kept so the same receiver instance can be unregistered later.
	 */
	private InfoBroadcast infoBroadcast;
	private TextView timeUpdateText;
	private TextView deviceNameText;
	private TextView localIpText;
	private View reloadButton;

	private DeviceConfig deviceProfile;

	private View versionButton;

	private void showReportDialog() {
		// The fragment's simple class name from BaseFragment is used as the dialog's tag.
		VersionDialog.newInstance().show(activity.getSupportFragmentManager(), tag);
	}

	/**
	 * Any intent matching the filter triggers a full rebind of the screen; the intent's contents
	 * are ignored.
	 */
	public class InfoBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			bindStoreInfo();
		}

	}

	private void unregisterBroadcast() {
		DebugLog.logWarning(tag, "UNRegister broad cast");
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(infoBroadcast);
	}

	// "reload all" is allowed at most once a minute
	private void updateReloadButton() {
		// A stored value of 0 means no reload has happened yet, so the delta is huge and the
		// button is enabled. Example: reloading at time T and checking 30,000 ms later gives
		// 30,000, which is not above 60,000, so the button stays disabled. The state is only
		// re-evaluated when this method runs, which happens in onCreateView and after a click, not
		// on a timer.
		long lastTime = prefs.getLong("TIME_RELOAD_ALL", 0);
		long delta = System.currentTimeMillis() - lastTime;

		if (delta > 1000 * 60) {
			reloadButton.setAlpha(1);
			reloadButton.setEnabled(true);
		} else {
			reloadButton.setAlpha(0.5f);
			reloadButton.setEnabled(false);
		}
	}

	/**
	 * Captures the whole window that v belongs to, not just v. The cache is copied into a new
	 * bitmap so the result stays valid after caching is switched off and the cache is dropped.
	 */
	public static Bitmap captureView(View v) {
		View screen = v.getRootView();
		screen.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(screen.getDrawingCache());
		screen.setDrawingCacheEnabled(false);
		return bitmap;
	}

	private void bindStoreInfo() {

		// The store is fetched fresh on every bind, so broadcasts pick up a new address and new
		// settings.
		PosStore store = App.getInstance().getDataStore();
		StoreSettings settings = store.getExtraData();

//		 header
		headerText.setText(activity.getString(R.string.store_info));
		// Header colours, gravity and the back icon change only when this flag is set; otherwise
		// the layout's defaults remain.
		if (App.getInstance().isEnabled()) {
			headerLayout.setBackgroundColor(getResources().getColor(R.color.bg_home_bar));
			headerText.setTextColor(getResources().getColor(R.color.white));
			headerText.setGravity(Gravity.CENTER);
			backButton.setImageResource(R.drawable.back_white);
		}

		backButton.setOnClickListener(this::onBackClicked);
		// nameText
		String sName = storeInfo.getStoreName();
		// A buffet flag of exactly 1 appends " - " and the buffet label to the store name.
		if (settings.getRunBuffetFlag() == 1)
			sName = sName + " - " + activity.getString(R.string.buffet_res);
		nameText.setText(sName);

		// currency
		idPosText.setText(activity.getString(R.string.currency_tt) + ": " + storeInfo.getCurrency());

		// sync info
		int logCount = recordDb.countLogs();
		// Every "?" in the record string is replaced by the pending-log count; for example, a
		// count of 3 turns "? records" into "3 records".
		String status = activity.getString(R.string.record).replace("?", "" + logCount);
		syncInfoText.setText(activity.getString(R.string.trang_thai_dongbo) + " " + status);
		// The button is disabled when no logs are pending and enabled otherwise.
		if (logCount == 0) {
			synButton.setEnabled(false);
			synButton.setAlpha(0.5f);
		} else {
			synButton.setEnabled(true);
			synButton.setAlpha(1);
		}

		addressText.setText(activity.getString(R.string.dia_chi) + ": " + store.getAddress());
		DeviceInfo info = App.getInstance().getDevice();

		// phone
		phoneText.setText(storeInfo.getPhoneNumber());

		// device id
		deviceIdText.setText(getString(R.string.device_code_pos) + Utilities.getDeviceCode());

		deviceNameText.setText(getString(R.string.device_name) + ": " + info.getDeviceName());

		// local ip
		String ip = getString(R.string.ip_local) + NetworkUtils.getLocalAddresses(true) + " - Pos Server " + "(" + info.getExtraData().getIpAddress() + ")";
		localIpText.setText(ip);

		osVersionText.setText(getOsInfo());

		// If no update time was ever saved, the current time is shown.
		long updateTime = prefs.getLong("TIME_UPDATE_DATA", System.currentTimeMillis());
		timeUpdateText.setText(activity.getString(R.string.cap_nhap_du_lieu) + " " + DateUtils.DATE_TIME_FORMAT.format(Long.valueOf(updateTime)));

		// A missing token reads back as the "" default, so it is treated like an empty token and
		// shown as not connected.
		if ("".equals(prefs.getString("KEY_PUSH_TOKEN", ""))) {
			pushIdText.setText(activity.getString(R.string.push_gcm) + " " + activity.getString(R.string.gcm_not_connect));
		} else {
			pushIdText.setText(activity.getString(R.string.push_gcm) + " " + activity.getString(R.string.gcm_connect));
		}

		try {
			String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			versionText.setText(activity.getString(R.string.version)
					+ ": " + version + " " + getBuildType());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	private void registerBroadcast() {
		// Unregisters any earlier receiver first, so repeated calls leave exactly one receiver
		// registered.
		if (infoBroadcast != null) {
			unregisterBroadcast();
		}
		infoBroadcast = new InfoBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.ACTION_INFO_CHANGED);
		LocalBroadcastManager.getInstance(activity).registerReceiver(infoBroadcast, filter);
	}

	private void setClickListeners() {
		// The reload button is wired in onCreateView and the back button in bindStoreInfo, so
		// neither is set here.
		updateButton.setOnClickListener(this::onUpdateClicked);
		synButton.setOnClickListener(this::onSynClicked);
		reportButton.setOnClickListener(this::onReportClicked);
		versionButton.setOnClickListener(this::onVersionClicked);
	}

	private void onBackClicked(View v) {
		activity.onBackPressed();
	}

	private void onUpdateClicked(View v) {
		String url = VersionInfo.load(activity).getUpdateUrl();
		// An empty update URL falls back to the app store listing; otherwise the configured URL is
		// opened.
		if ("".equals(url)) {
			Utilities.openAppStore(activity);
		} else {
			Utilities.openUrl(activity, url);
		}
	}

	private void onSynClicked(View v) {
		ToastUtils.showResourceToast(App.getInstance(), R.string.syncing);
		Utilities.startSyncService(activity);
	}

	private void onReportClicked(View v) {
		sendErrorReport();
	}

	private void onVersionClicked(View v) {
		showReportDialog();
	}

	private void onReloadAllClicked(View v) {
		SynService.sendRefreshRequest();
		// The click time is saved before updateReloadButton runs, so the button disables itself at
		// once for the next minute.
		prefs.putLong("TIME_RELOAD_ALL", System.currentTimeMillis());
		ToastUtils.showToast(R.string.loading);
		updateReloadButton();
	}

	public static InfoFragment newInstance() {
		return new InfoFragment();
	}

	private void sendErrorReport() {
		try {
			// Spaces and colons in the timestamp become underscores to make a file name; for
			// example, "A B:C" becomes "A_B_C".
			String timeStamp = DateUtils.currentTimestamp().replace(" ", "_").replace(":", "_");
			String name = "Err_pos_mobile" + timeStamp + ".png";

			Bitmap bitmap = captureView(rootView);
			File imageFile = saveBitmap(bitmap, name);
			// The authority must match a FileProvider declared as package name + ".fileprovider".
			// If the file lies outside that provider's configured paths, this throws, and the
			// catch below ends the report.
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imageFile);

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("image/*");
			// The read grant lets the receiving app open the content URI.
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.btn_bao_loi) + " "
					+ activity.getString(R.string.app_name));
			String aEmailList[] = {"error.reports@mail.example"};
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
			// saveBitmap returns the File even after a failed write, so the image is attached only
			// if the file actually exists.
			if (imageFile.exists()) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			ArrayList<SyncChange> logs;

			// Pending sync logs are serialized with Gson as the message body; a null list leaves
			// the body empty.
			logs = recordDb.getPendingLogs();
			if (logs != null) {
				String errorLog = new Gson().toJson(logs);
				emailIntent.putExtra(Intent.EXTRA_TEXT, errorLog);
			}

			startActivity(Intent.createChooser(emailIntent, "Send Mail"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes into a Screenshots folder at the root of external storage. It returns the target File
	 * even when writing failed, after deleting any partial file. PNG is lossless, so
	 * Bitmap.compress ignores the quality value 85.
	 */
	public File saveBitmap(Bitmap bitmap, String name) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		FileOutputStream fout = null;
		File imageFile = new File(path, name);

		try {
			fout = new FileOutputStream(imageFile);
			// A false return from compress is turned into an IOException, so it takes the same
			// cleanup path as a write error.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 85, fout)) {
				throw new IOException("Bitmap compress failed");
			}
			fout.flush();

		} catch (Exception e) {
			e.printStackTrace();
			// The stream is closed and set to null before deleting the partial file, so the
			// finally block does not close it a second time.
			closeQuietly(fout);
			fout = null;
			imageFile.delete();
		} finally {
			closeQuietly(fout);
		}

		return imageFile;
	}

	private static void closeQuietly(FileOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The parent inflates the layout returned by getLayoutId, phone or not.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		backButton = (ImageView) v.findViewById(R.id.btn_icon1);

		headerText = (TextView) v.findViewById(R.id.header_text);
		headerLayout = v.findViewById(R.id.headerLayout);

		nameText = (TextView) v.findViewById(R.id.name_res);
		idPosText = (TextView) v.findViewById(R.id.id_pos);
		addressText = (TextView) v.findViewById(R.id.address);
		phoneText = (TextView) v.findViewById(R.id.phone);
		versionText = (TextView) v.findViewById(R.id.version);
		modelText = (TextView) v.findViewById(R.id.model);
		timeUpdateText = (TextView) v.findViewById(R.id.time_update);
		osVersionText = (TextView) v.findViewById(R.id.osversion);
		deviceIdText = (TextView) v.findViewById(R.id.deviceid);
		pushIdText = (TextView) v.findViewById(R.id.push_id);
		syncInfoText = (TextView) v.findViewById(R.id.syn_info);
		reportButton = (TextView) v.findViewById(R.id.btn_report);
		rootView = v.findViewById(R.id.root);
		updateButton = v.findViewById(R.id.btn_update);
		synButton = v.findViewById(R.id.btn_syn);

		deviceNameText = (TextView) v.findViewById(R.id.device_name);
		localIpText = (TextView) v.findViewById(R.id.myiplocal);

		reloadButton = v.findViewById(R.id.btn_reload_all);

		versionButton = v.findViewById(R.id.btn_version);
		// The back button is shown only in the phone UI.
		backButton.setVisibility(App.getInstance().getDevice().getExtraData().isEnableUiPhone() ? View.VISIBLE : View.GONE);
		reloadButton.setOnClickListener(this::onReloadAllClicked);

		// Sets the initial enabled state of the reload button from the last saved reload time.
		updateReloadButton();

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerBroadcast in onActivityCreated, so the receiver stays active for the
		// whole life of the fragment, not just the life of its view.
		unregisterBroadcast();
	}

	@Override
	protected int getLayoutId() {
		// The profile is read again here because getLayoutId is called from the parent's
		// onCreateView.
		deviceProfile = App.getInstance().getDevice().getExtraData();
		return deviceProfile.isEnableUiPhone() ? R.layout.fragment_info_phone : R.layout.fragment_info;
	}

	public String getOsInfo() {
		String version = android.os.Build.VERSION.RELEASE;
		int sdkVersion = android.os.Build.VERSION.SDK_INT;

		// For example, SDK 30 with release "11" gives "Android OS : 30 (11)".
		String sOSName = "Android OS : " + sdkVersion + " (" + version + ")";

		return sOSName;
	}

	public String getBuildType() {
		return "Release";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerBroadcast();
		bindStoreInfo();
		setClickListeners();
		// Runs after the screen is bound, each time onActivityCreated is called.
		Utilities.requestFullSync(activity);
	}

	@Override
	public void onAttach(Activity activity) {
		// super.onAttach must run first because it sets this.activity, which the database lookup
		// below uses.
		super.onAttach(activity);

		recordDb = DataLogDatabase.getInstance(this.activity);
		storeInfo = App.getInstance().getDataStore();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceProfile = App.getInstance().getDevice().getExtraData();
	}

}
