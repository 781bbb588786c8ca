/*
 * A long-running Android foreground service that keeps a point-of-sale device's local data in step
 * with a server and sends local changes upward. Pending change records are loaded from the local
 * log table into an in-memory queue and sent one at a time, with growing retry delays. Per-table
 * revision numbers are fetched and compared, and only tables whose local and server numbers differ
 * are reloaded, each reload writing its own repository and revision row. The service also
 * re-registers the device, refreshes or re-creates the session token, and forwards data to a local
 * sender and a PDA link. Work is started from onCreate, from integer codes in onStartCommand
 * intents, and from a handler runnable that re-arms itself every 150 seconds; in-progress flags
 * and timestamps in fields keep these paths from issuing overlapping requests.
 */
package com.norrevik.fabipda.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.SplashActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.BackgroundTaskRunner;
import com.norrevik.fabipda.bussiness.LocalLogSyncManager;
import com.norrevik.fabipda.database.AreaDataSource;
import com.norrevik.fabipda.database.CityDataSource;
import com.norrevik.fabipda.database.CustomizationDataSource;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.database.DiscountDatabase;
import com.norrevik.fabipda.database.DiscountMemberDao;
import com.norrevik.fabipda.database.DiscountPaymentDao;
import com.norrevik.fabipda.database.DatabaseHelper;
import com.norrevik.fabipda.database.ItemClassDao;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.database.ItemTypeDao;
import com.norrevik.fabipda.database.PackageDataSource;
import com.norrevik.fabipda.database.PaymentMethodDao;
import com.norrevik.fabipda.database.PositionPrinterDao;
import com.norrevik.fabipda.database.PrinterDao;
import com.norrevik.fabipda.database.PromotionDao;
import com.norrevik.fabipda.database.RevisionDao;
import com.norrevik.fabipda.database.ServiceChargeDao;
import com.norrevik.fabipda.database.ShiftDao;
import com.norrevik.fabipda.database.SourceDao;
import com.norrevik.fabipda.database.TableDao;
import com.norrevik.fabipda.database.UnitDao;
import com.norrevik.fabipda.model.SyncChange;
import com.norrevik.fabipda.model.SyncRecord;
import com.norrevik.fabipda.model.item.DmItemType;
import com.norrevik.fabipda.model.item.DmSectionItemType;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.promotion.PromotionRecord;
import com.norrevik.fabipda.model.sale.SaleChange;
import com.norrevik.fabipda.model.sale.SaleChangeLog;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PosClientApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.service.pdanet.MyPdaLinkManager;
import network.KdsWebSocketClient;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.NetworkUtils;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.Utilities;

import broadcast.BroadcastActions;
import app.device.DeviceConfig;
import app.device.DeviceInfo;
import app.device.SyncState;
import network.LocalServiceSender;
import app.order.model.OrderDocument;
import app.response.DmChangeSaleLogResponse;
import app.response.DmPaymentMethodListResponse;
import app.response.DmRemoveSaleResponse;
import app.response.DmRevisionCResponse;
import app.response.DmRevisionCustomizationResponse;
import app.response.DmRevisionHListResponse;
import app.response.DmRevisionIResponse;
import app.response.DmRevisionListResponse;
import app.response.DmRevisionObjectsAltResponse;
import app.response.DmRevisionPrinterListResponse;
import app.response.DmRevisionPromotionListResponse;
import app.response.DmRevisionPromotionResponse;
import app.response.DmRevisionTableItemResponse;
import app.response.DmRevisionTableResponse;
import app.response.RestAllDmItemBResponse;
import app.response.RestAllDmItemClassListResponse;
import app.response.RestAllDmItemTypeListResponse;
import app.response.RestAllDmSourceGResponse;
import app.response.PromotionRecordListResponse;
import app.response.RestAllDmSourcePromotionResponse;
import app.response.RestAllDmSourceResponse;
import app.response.RestDmItemPromotionResponse;
import app.response.RestDmItemResponse;
import app.response.RestDmItemStatResponse;
import app.response.RestDmItemStoreResponse;
import app.response.RestDmPrinterDeviceListResponse;
import app.response.RestDmSaleResponse;
import app.response.RestStringResponse;
import salemodel.SaleSource;
import app.session.Session;
import app.session.User;
import shift.Shift;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

public class FabiPdaService extends Service {

    /**
     * Built in both enableForeground and initComponents; used for the queue sends, the revision
     * fetch and the per-table loads, while login, registration and open-order sends go through the
     * App's own API objects instead.
     */
    private PosClientApi apiService;
    private PromotionDao promotionRepository;
    private DiscountDatabase discountRepository;
    private DiscountPaymentDao discountPaymentRepository;
    private DiscountMemberDao discountMembershipRepository;
    private ServiceChargeDao serviceChargeRepository;
    private ShiftDao shiftRepository;
    private TableDao tableRepository;
    private AreaDataSource areaRepository;
    private ItemDatabase itemRepository;
    private ItemTypeDao itemTypeRepository;
    private ItemClassDao itemClassRepository;
    private CityDataSource cityRepository;
    private UnitDao unitRepository;
    private PackageDataSource comboRepository;
    private CustomizationDataSource customizationRepository;
    private PositionPrinterDao printerPositionRepository;
    private PrinterDao printerRepository;
    private PaymentMethodDao paymentRepository;
    private SourceDao sourceRepository;
    private RevisionDao revisionRepository;
    private DataLogDatabase syncRecordRepository;
    private PrefsHelper prefs;
    /**
     * In-memory copy of the pending change logs. Only the element at index 0 is ever sent; it
     * leaves the list on success or when its data is empty, and the whole list is cleared once
     * retryCount reaches maxRetry.
     */
    private ArrayList pendingSyncs = new ArrayList();
    /**
     * retryCount counts failed sends and is compared with maxRetry (15) in runSyn. Only
     * resetAndSync and the empty-data skip in sendToServer set it back to 0; onSynSuccess leaves
     * it as it is, so failures keep adding up across records until the queue is reloaded.
     */
    private int retryCount = 0, maxRetry = 15, batchIndex = 0;
    private int intervalSeconds = 60;
    /**
     * Counts auto-sync ticks that were skipped because the App was not initialized; once it
     * reaches maxAutoSynCount, scheduleAutoSyn forces a run anyway. runScheduledTasks sets it back
     * to 0 on every run.
     */
    private int autoSynCounter = 0;
    private int maxAutoSynCount = 10;
    /**
     * Created in initComponents, so nothing may post to it before onCreate has run that method;
     * onDestroy clears every callback posted on it.
     */
    private Handler handler;
    /**
     * Set by sendToServer and cleared by every success, error and empty-data path, so at most one
     * queue record is in flight; runSyn returns at once while it is set.
     */
    private boolean synInProgress = false;
    /**
     * Receives raw JSON strings from intent code 5; its host is taken from appConfig in
     * refreshPdaNet and again after each successful device registration.
     */
    private LocalServiceSender syncManager;
    private DeviceConfig appConfig;
    private LocalLogSyncManager syncScheduler;
    /**
     * Stays null until refreshPdaNet finds Utilities.isConfigured() true; while it is null, intent
     * code 19 events are dropped.
     */
    private MyPdaLinkManager mainServer;
    /**
     * Assigned in the constructor so it exists before onCreate calls scheduleAutoSyn, which
     * removes and posts this same object.
     */
    private Runnable autoSynRunnable;
    /**
     * Time of the last activation request; registerDevice waits at least 3 minutes (180000 ms)
     * after it before sending again.
     */
    private long lastRegisterTime = 0L;
    /**
     * Time of the last revision fetch; fetchRevision waits 150000 ms (150 s) after it. Intent code
     * 1 sets it to 0 so the next fetch is not throttled.
     */
    private long lastRevisionTime = 0L;
    private boolean registerInProgress = false, revisionInProgress;
    /**
     * Failure count for open-order sends in onSyncSendError, allowing up to 5 retries;
     * onUpdateSuccess sets it back to 0.
     */
    private int errorRetryCount = 0;
    /**
     * Set when a session is saved and when a login fails with a status other than 521 or 523;
     * checkHourlyReload reloads the store session once more than an hour has passed since this
     * time. It starts at 0, so the first check always reloads.
     */
    private long lastErrorTime = 0;

    /**
     * Puts the service in the foreground with an ongoing notification that opens SplashActivity
     * when tapped, and also builds apiService.
     */
    private void enableForeground() {
        Intent splashIntent = new Intent(this, SplashActivity.class);
        apiService = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);

        // The request code comes from the clock cast to int, so each call gets a different code;
        // FLAG_UPDATE_CURRENT plus whatever flags Utilities adds for the running Android version
        // are passed as the flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                splashIntent,
                Utilities.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        String notificationCategory = "service";
        String channelId = Utilities.getAppPackageName(this);
        final String notificationChannelId = channelId;
        String channelName = getString(R.string.default_notification_channel_id);
        NotificationChannel chan;
        final androidx.core.app.NotificationCompat.Builder builder;

        // Notification channels exist only from Android 8.0 (API 26); older versions build the
        // notification without registering a channel, and the channel id passed to the builder is
        // then ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is constructed with IMPORTANCE_NONE but its importance is changed to
            // IMPORTANCE_DEFAULT before it is registered, so the registered channel has default
            // importance.
            chan = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_NONE);
            chan.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            builder = new androidx.core.app.NotificationCompat.Builder(this, notificationChannelId);
        } else {

            builder = new androidx.core.app.NotificationCompat.Builder(this, channelId);
        }
        Notification notification = builder.setOngoing(true)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(getString(R.string.pos_running))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(notificationCategory)
                .setContentIntent(pendingIntent)
                .build();

        // Android requires a non-zero id for a foreground notification; 2 is also the id under
        // which this notification can later be updated or removed.
        startForeground(2, notification);
    }

    protected static final String TAG = SynService.class.getSimpleName();

    /**
     * Returns null, so clients cannot bind; the service is driven only through started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.logDebug(TAG, "onBind ");
        return null;
    }

    /**
     * initComponents must come before scheduleAutoSyn and checkSyncState, because both use the
     * handler and the repositories it creates. scheduleAutoSyn(true) runs the scheduled tasks at
     * once, which already calls checkSyncState; the explicit call after it finds the queue either
     * still empty or already in flight, and the in-progress guard in runSyn stops a second send.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        enableForeground();
        initComponents();
        DebugLog.logDebug(TAG, "ONCREATE");
        scheduleAutoSyn(true);
        checkSyncState();
        // Seeds revision rows for the known table names after the first scheduled run has started,
        // so later comparisons in processRevisions have a row for each of them.
        initSyncRevisions();
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending post: the auto-sync runnable, queue retries and
        // open-order retries. API requests already in flight are not cancelled and may still call
        // back into this object.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        DebugLog.logDebug(TAG, "Ondestroy service");
    }

    /**
     * Each start command re-checks the queue, handles the intent code, makes sure the PDA link is
     * running and runs pending background tasks, so repeated startService calls also act as a
     * "wake up and sync" signal.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug(TAG, "onStartCommand " + pendingSyncs.size());
        checkSyncState();
        handleStartCommand(intent);
        refreshPdaNet();
        BackgroundTaskRunner.runPending();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Drops the foreground state and its notification (true) before delegating to the base Context
     * method.
     */
    @Override
    public boolean stopService(Intent intent) {
        DebugLog.logDebug(TAG, "StopService");
        stopForeground(true);
        return super.stopService(intent);
    }

    /**
     * Dispatches on the integer extra ACTION_SERVICE_SYN, which defaults to 0 and then matches no
     * branch. Codes 4, 6 and 7 are accepted and do nothing; codes not listed are ignored.
     */
    private void handleStartCommand(Intent intent) {
        // The system can deliver a null intent when it restarts the service on its own, so there
        // is no code to read.
        if(intent == null){
            return;
        }
        int intentValue = intent.getIntExtra("ACTION_SERVICE_SYN",/**/ 0);
        DebugLog.logDebug(TAG, "onStartCommand intent " + intentValue);
        // Clears both throttles that code 1 can clear: autoSynCounter and lastRevisionTime.
        // registerDevice is still subject to its own 3-minute throttle and in-progress flag, so it
        // may return without sending.
        if (intentValue == 1) { // start sync
            autoSynCounter = 0;
            lastRevisionTime = 0L;
            registerDevice();
            scheduleAutoSyn(true);
        } else if (intentValue == 2) { // cancel auto sync
            // Only removes the pending tick. Any later scheduleAutoSyn call, for example from code
            // 1 or a tick already running, posts it again.
            handler.removeCallbacks(autoSynRunnable);


        } else if (intentValue == 3) { // rebuild item sections
            loadAllSections();
        }else if (intentValue == 4 || intentValue == 7) {
        } else if (intentValue == 5) { // forward data to the local sender
            // The KEY_DATA string is handed to the local sender as is, including when the extra is
            // absent and the value is null.
            String jsonData = intent.getStringExtra("KEY_DATA");
            syncManager.enqueue(jsonData);
        }else if (intentValue == 6) {
        } else if (intentValue == 8) { // send open records
            handleSyncData(intent);
        } else if (intentValue == 20) { // reset local revisions and reload
            // Resets the stored local revisions first so that processRevisions, which reloads any
            // table whose local and server revisions differ, sees the tables after the reset.
            revisionRepository.resetLocalRevisions();
            processRevisions();
        }
        else if (intentValue == 19) { // forward event to the PDA link
            // Both strings are read from the intent only when the link exists; with no link
            // configured the event is dropped without a log.
            String key = intent.getStringExtra("TYPE");

            if (mainServer != null) {
                mainServer.sendEvent(intent.getStringExtra("KEY_DATA"),key);
            }
        }

    }

    /**
     * With an empty in-memory queue, the queue is rebuilt from the database before sending;
     * otherwise sending continues from the current head. Either way the local log manager then
     * syncs its own pending logs.
     */
    private void checkSyncState() {

        if (pendingSyncs.size() == 0) {
            resetAndSync();
        } else {

            runSyn();
        }
        syncScheduler.syncPendingLogs();

    }

    /**
     * Replaces the in-memory queue with the database's pending logs and resets retryCount. Records
     * dropped from memory after 15 failures are still in the database, so they get a fresh set of
     * 15 attempts the next time this runs.
     */
    public void resetAndSync() {

        DebugLog.logDebug(TAG, "reSynData ");
        ArrayList dbLogDTOS = syncRecordRepository.getPendingLogs();

        pendingSyncs.clear();
        // A null result from the database leaves the queue empty, and runSyn then broadcasts the
        // "done" status.
        if (dbLogDTOS != null) {
            pendingSyncs.addAll(dbLogDTOS);
        }
        retryCount = 0;

        runSyn();
    }

    /**
     * Every repository is a process-wide instance obtained with this service as the context. The
     * Handler is tied to the looper of the calling thread, which is the main thread when onCreate
     * calls this method.
     */
    private void initComponents() {
        unitRepository = UnitDao.getInstance(this);
        syncRecordRepository = DataLogDatabase.getInstance(this);
        itemRepository = ItemDatabase.getInstance(this);
        itemTypeRepository = ItemTypeDao.getInstance(this);
        shiftRepository = ShiftDao.getInstance(this);
        paymentRepository = PaymentMethodDao.getInstance(this);
        cityRepository = CityDataSource.getInstance(this);
        discountRepository = DiscountDatabase.getInstance(this);
        revisionRepository = RevisionDao.getInstance(this);
        promotionRepository = PromotionDao.getInstance(this);
        sourceRepository = SourceDao.getInstance(this);
        discountMembershipRepository = DiscountMemberDao.getInstance(this);
        discountPaymentRepository = DiscountPaymentDao.getInstance(this);
        serviceChargeRepository = ServiceChargeDao.getInstance(this);
        areaRepository = AreaDataSource.getInstance(this);
        tableRepository = TableDao.getInstance(this);
        customizationRepository = CustomizationDataSource.getInstance(this);
        comboRepository = PackageDataSource.getInstance(this);
        printerPositionRepository = PositionPrinterDao.getInstance(this);
        printerRepository = PrinterDao.getInstance(this);
        itemClassRepository = ItemClassDao.getInstance(this);
        apiService = RetrofitClients.getPosApiRetrofit().create(PosClientApi.class);
        appConfig = DeviceConfig.getInstance();
        syncManager = new LocalServiceSender();
        prefs = new PrefsHelper(this);
        handler = new Handler();
        autoSynCounter = 0;
        syncScheduler = new LocalLogSyncManager();
    }

    /**
     * Used as the retry target in onSyncSendError, so a retry sends the same list object again.
     */
    private void sendPendingRecords(final ArrayList dbLogDTOS) {
        sendOpenRecords(dbLogDTOS);
    }

    /*
     * Build the item type sections for the item list
     */
    private void buildSectionItems(String companyUid,
                                   ArrayList<DmItemType> itemTypeRecords) {
        ArrayList<MenuItem2> itemRecords;

        if (TextUtils.isEmpty(companyUid)) {
            itemRecords = itemRepository.getAllItems(appConfig
                    .isConfigOrderTimeframe());
        } else {
            itemRecords = itemRepository.queryItems(appConfig.isConfigOrderTimeframe(), companyUid);
        }

        ArrayList<DmSectionItemType> parsedSections = new ArrayList<>();

        // map item type id -> item type
        Map<String, DmItemType> companyMap = new HashMap<>();

        // Lookup from item type id to type, so each section name comes from a map read instead of
        // a list scan.
        for (DmItemType type : itemTypeRecords) {
            companyMap.put(type.getItemTypeId(), type);
        }

        for (int i = 0; i < itemRecords.size(); i++) {
            MenuItem2 dmItem = itemRecords.get(i);

            // Build section
            DmSectionItemType section = null;

            // The first item always opens a section at index 0, whatever its type.
            if (parsedSections.size() == 0) { // is first item
                section = new DmSectionItemType();
                section.setIndex(0);
                section.setItemTypeId(dmItem.getItemTypeId());

                DmItemType dmItemTypeV4 = companyMap.get(dmItem.getItemTypeId());
                section = resolveSectionName(dmItemTypeV4, section);
            } else {
                // A new section starts only when the type differs from the last section's type;
                // items of the same type that follow on add nothing.
                if (!parsedSections.get(parsedSections.size() - 1).getItemTypeId().equals(dmItem.getItemTypeId())) {

                    section = new DmSectionItemType();
                    section.setIndex(i);
                    section.setItemTypeId(dmItem.getItemTypeId());

                    DmItemType dmItemTypeV4 = companyMap.get(dmItem.getItemTypeId());

                    // resolveSectionName then sets the name again, so the name that counts is the
                    // type's name or the combos/other label, not the raw id set here.
                    if (dmItemTypeV4 != null) {
                        section.setName(dmItemTypeV4.getItemTypeName());
                    } else {
                        section.setName(dmItem.getItemTypeId());
                    }

                    section = resolveSectionName(dmItemTypeV4, section);
                }
            }
            // section stays null when the item continues the current run, so nothing is added for
            // it.
            if (section != null) {
                parsedSections.add(section);
            }
        }

        DebugLog.logWarning(TAG, "List SectionTopping All: " + parsedSections.size());
        DmSectionItemType.saveSections(this, parsedSections, companyUid);
    }

    /**
     * Builds one SyncRecord per table name, with only the name set, and hands the list to
     * insertMissing so that each name has a row in the revision table. processRevisions dispatches
     * on these same names.
     */
    private void initSyncRevisions() {
        ArrayList<SyncRecord> syncRecordList = new ArrayList<SyncRecord>();
        SyncRecord recordV4;

        recordV4 = new SyncRecord();
        recordV4.setTableName("item");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("item_type");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("city");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("unit");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("promotion");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("source");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("discount");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("discount_payment");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("service_charge");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("package");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("payment_method");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("customization");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("payment_method");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("table");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("area");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("store");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("printer_position");
        syncRecordList.add(recordV4);

        recordV4 = new SyncRecord();
        recordV4.setTableName("printer");
        syncRecordList.add(recordV4);

        revisionRepository.insertMissing(syncRecordList);
    }

    /**
     * A successful open-order send resets the retry budget, so the next failure again gets up to 5
     * retries.
     */
    private void onUpdateSuccess(DmRevisionObjectsAltResponse response) {
        DebugLog.logDebug(TAG, "Update sucesss");
        errorRetryCount = 0;// reset retry
    }

    /**
     * Rebuilds the default section list (empty id) first, then one list per sale source. The
     * per-source lists are built only when the App's data store already has data, and the item
     * types are read once and reused for all of them.
     */
    private void loadAllSections() {
        ArrayList<DmItemType> itemTypeRecords = itemTypeRepository.getItemTypes();
        buildSectionItems("", itemTypeRecords);

        if (!App.getInstance().getDataStore().hasData()) {
            return;
        }

        ArrayList<SaleSource> sources = SourceDao.getInstance(this).getAllSources();

        for (SaleSource source : sources) {
            buildSectionItems(source.getSourceId(), itemTypeRecords);
        }
    }

    /**
     * The type name is used when the type is known. Otherwise the label is the combos string for
     * MenuItem2.COMBOS_ID and the "other" string for anything else.
     */
    private DmSectionItemType resolveSectionName(DmItemType itemType, DmSectionItemType section) {
        String sectionName;
        if (itemType != null) {
            sectionName = itemType.getItemTypeName();
        } else {
            DebugLog.logWarning(TAG, "ItemtypeID: "
                    + section.getItemTypeId());
            if (MenuItem2.COMBOS_ID.equals(section.getItemTypeId())) {
                sectionName = App.getInstance()
                        .getResourceText(R.string.combos);
            } else {
                sectionName = App.getInstance().getResourceText(
                        R.string.other);
            }
        }

        // Sets the name on the object it was given and returns that same object, so callers can
        // keep using their own reference.
        section.setName(sectionName);
        return section;
    }

    private void scheduleRunSyn() {
        runSyn();
    }

    /**
     * Retries the open-order send 1 second later until errorRetryCount passes 5. For example, the
     * first failure makes the count 1 and schedules a retry, while the sixth makes it 6 and the
     * list is not sent again; the count is shared by all lists until a send succeeds.
     */
    private void onSyncSendError(final ArrayList dbLogDTOS, ApiException error) {

        if(++errorRetryCount <= 5){
            handler.postDelayed(() -> sendPendingRecords(dbLogDTOS), 1000); // 1 seconds == 1000ms
        }
    }

    private void scheduleRunSynOnSave() {
        runSyn();
    }

    /**
     * A null session does nothing, which makes the error paths that pass null no-ops. Otherwise
     * the stored password and token are copied onto the new session before it is saved, so saving
     * keeps them, and the App then reloads its config.
     */
    private void saveDeviceInfo(Session restResults) {
        if (restResults != null) {
            // Stamping the time here delays the next hourly session reload by a full hour.
            lastErrorTime = System.currentTimeMillis();
            Session savedSession = App.getInstance().getConfigManager();

            restResults.setUserPassword(savedSession.getUserPassword());
            restResults.setToken(savedSession.getToken());
            restResults.save(this);
            App.getInstance().initConfig();
        }
    }

    /**
     * Sends only the head of the queue and returns right away; the next record is sent from the
     * success or error callback. Without a network connection it returns without changing
     * retryCount, leaving the queue for the next tick or start command.
     */
    private void runSyn() {
        DebugLog.logDebug(TAG, "runSyn " + synInProgress + " / " + pendingSyncs.size() + "/ " + retryCount);

        if (synInProgress) {
            return;
        }
        if (pendingSyncs.size() != 0) {
            if (!NetworkUtils.isNetworkConnected(this)) {
                DebugLog.logDebug(TAG, "Loi mang");
                return;
            }
            // Once retryCount reaches maxRetry the status is broadcast and the in-memory queue is
            // cleared. The records stay in the database, and the next checkSyncState reloads them
            // because the list is then empty.
            if (retryCount < maxRetry) {
                SyncChange dbLog = (SyncChange) pendingSyncs
                        .get(0);
                sendToServer(dbLog);
            } else {
                Intent intent1 = new Intent();
                intent1.setAction(BroadcastActions.ACTION_SYNC_STATUS);
                intent1.putExtra("KEY_ACTION", BroadcastActions.KEY_STATUS_BROADCAST);
                App.getInstance().dispatchLocalIntent(intent1);
                DebugLog.logDebug(TAG, "Error load MAX " + retryCount + "/ " + maxRetry);
                pendingSyncs.clear();
            }
        } else {
            DebugLog.logDebug(TAG, "SYN DONE< BROAST CAST");
            Intent intent = new Intent();
            intent.setAction(BroadcastActions.ACTION_SYNC_STATUS);
            intent.putExtra("KEY_ACTION", BroadcastActions.KEY_STATUS_BROADCAST);
            App.getInstance().dispatchLocalIntent(intent);
        }
    }

    /**
     * Sends one queue record, choosing the API call and result handler from its table name. The
     * flag is set before the data check so runSyn cannot start another send in between.
     */
    private void sendToServer(SyncChange dbLog) {
        DebugLog.logDebug(TAG, "systoServer");
        synInProgress = true;
        // Data that is null, empty or the literal text "null" cannot be sent, so the record is
        // deleted from the database and the queue and the next record is tried at once, with
        // retryCount reset.
        if (dbLog.getData() == null || dbLog.getData().equals("")
                || dbLog.getData().equals("null")) {
            retryCount = 0;
            syncRecordRepository.deleteLog(dbLog
                    .getChangeId());
            pendingSyncs.remove(dbLog);
            synInProgress = false;
            runSyn();
            return;
        }
        DebugLog.logDebug(TAG, "Dmlogc " + dbLog.getTableName() + "/ " + dbLog.getData());
        ApiRequest apiRequest;
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;


        // Each branch parses the stored JSON into the type the endpoint expects; the success
        // lambda casts the response to that endpoint's type and the error lambda passes the same
        // record on.
        if ("PM_SALE".equals(dbLog.getTableName())) {
            apiRequest = new ApiRequest();
            SaleOrder dmStoreSalesOrder = (SaleOrder) App.getInstance().fromJson(dbLog.getData(), SaleOrder.class);
            call = apiService.createSale(dmStoreSalesOrder);
            successCallback = response -> onPmSaleSuccess(dbLog, (RestDmSaleResponse) response);
            errorCallback = error -> onPmSaleError(dbLog, error);
            apiRequest.execute(call, successCallback, errorCallback);
        } else if ("PM_SHIFT".equals(dbLog.getTableName())) {
            apiRequest = new ApiRequest();
            Shift shift = (Shift) App.getInstance().fromJson(dbLog.getData(), Shift.class);
            call = apiService.createShift(shift);
            successCallback = response -> onPmShiftSuccess(dbLog, (RestDmItemStatResponse) response);
            errorCallback = error -> onPmShiftError(dbLog, error);
            apiRequest.execute(call, successCallback, errorCallback);
        } else if ("LOG_SALE".equals(dbLog.getTableName())) {
            apiRequest = new ApiRequest();
            SaleChange saleChange = (SaleChange) App.getInstance().fromJson(dbLog.getData(), SaleChange.class);
            call = apiService.postSaleChangeLog(saleChange);
            successCallback = response -> onLogSaleSuccess(dbLog, (DmChangeSaleLogResponse) response);
            errorCallback = error -> onLogSaleError(dbLog, error);
            apiRequest.execute(call, successCallback, errorCallback);
        } else if ("SALE_CHANGE_PRINT".equals(dbLog.getTableName())) {
            apiRequest = new ApiRequest();
            SaleChangeLog saleChangeLog = (SaleChangeLog) App.getInstance().fromJson(dbLog.getData(), SaleChangeLog.class);
            call = apiService.getSaleChangeAfterPrintCheckList(saleChangeLog);
            successCallback = response -> onSaleChangePrintSuccess(dbLog, (DmRemoveSaleResponse) response);
            errorCallback = error -> onSaleChangePrintError(dbLog, error);
            apiRequest.execute(call, successCallback, errorCallback);
        } else if ("DM_PROMOTION".equals(dbLog.getTableName())) {
            apiRequest = new ApiRequest();
            PromotionRecord promotionRecord = (PromotionRecord) App.getInstance().fromJson(dbLog.getData(), PromotionRecord.class);
            call = apiService.submitPromotion(promotionRecord);
            successCallback = response -> onDmPromotionSuccess(dbLog, (RestDmItemPromotionResponse) response);
            errorCallback = error -> onDmPromotionError(dbLog, error);
            apiRequest.execute(call, successCallback, errorCallback);
        } else {
            onSynRequestError(dbLog, new ApiException(new Throwable("")));
        }
    }

    private void onPmSaleSuccess(SyncChange record, RestDmSaleResponse saleDto) {
        onSynSuccess(record);
    }

    private void onLogSaleSuccess(SyncChange record, DmChangeSaleLogResponse changeLogDto) {
        onSynSuccess(record);
    }

    /**
     * The server's copy of the shift replaces the local one before the log record is removed.
     */
    private void onPmShiftSuccess(SyncChange record, RestDmItemStatResponse restShiftResult) {
        DebugLog.logDebug(TAG, "Syn shift success");

        shiftRepository.updateShift(restShiftResult.getData());

        onSynSuccess(record);
    }

    private void onDmPromotionSuccess(SyncChange record, RestDmItemPromotionResponse dmPromotionResponse) {
        onSynSuccess(record);
    }

    private void onSaleChangePrintSuccess(SyncChange record, DmRemoveSaleResponse dmRemoveSaleResponse) {
        onSynSuccess(record);
    }

    /**
     * Removes the record from both the database and the queue and clears the in-progress flag,
     * then waits 1 second before sending the next record. retryCount is not reset here.
     */
    private void onSynSuccess(SyncChange record) {
        DebugLog.logDebug(TAG, "Syn Succes");
        syncRecordRepository.deleteLog(record.getChangeId());
        pendingSyncs.remove(record);
        synInProgress = false;

        handler.postDelayed(() -> scheduleRunSynOnSave(), 1000);
    }

    private void onPmSaleError(SyncChange record, ApiException error) {
        onSynRequestError(record, error);
    }

    private void onPmShiftError(SyncChange record, ApiException error) {
        onSynRequestError(record, error);
    }

    private void onLogSaleError(SyncChange record, ApiException error) {
        onSynRequestError(record, error);
    }

    private void onSaleChangePrintError(SyncChange record, ApiException error) {
        onSynRequestError(record, error);
    }

    private void onDmPromotionError(SyncChange record, ApiException error) {
        onSynRequestError(record, error);
    }

    /**
     * The record stays at the head and in the database. The delay grows by one second per failure:
     * the third failure waits 3000 ms and the fifteenth waits 15000 ms, after which runSyn finds
     * retryCount equal to maxRetry and clears the queue.
     */
    private void onSynRequestError(SyncChange record, ApiException error) {
        retryCount++;
        synInProgress = false;

        // retry later, waiting longer after each failure
        handler.postDelayed(() -> scheduleRunSyn(), retryCount * 1000);
        DebugLog.logDebug(TAG, "Error=> " + error.getMessage());
    }

    private static void logPromotionError(ApiException error) {
        DebugLog.logDebug(TAG, "Error ItemType=>" + error.getMessage());
    }

    /**
     * Logs in again with the saved email and stored password, using the device's store and brand.
     * It returns true as soon as the request is issued, not when the login succeeds, and false
     * when no password is stored, so callers can log out instead.
     */
    private boolean sendStoredLogin() {

        Session configManager = App.getInstance().getConfigManager();
        User user = configManager.getUser();
        String accessTokenV2 = configManager.getUserPassword();
        if (!TextUtils.isEmpty(accessTokenV2)) {
            DeviceInfo deviceInfo = App.getInstance().getDevice();
            User dmUser = new User();
            dmUser.setEmail(user.getEmail());
            dmUser.setPassword(configManager.getUserPassword());
            dmUser.setActive(1);
            dmUser.setStoreUid(
                    deviceInfo.getStoreUid());
            dmUser.setBrandUid(deviceInfo.getBrandUid());
            PosClientApi apiService2
                    = App.getInstance().getCustomerApi();
            ApiRequest.SuccessCallback successCallback;
            ApiRequest.ErrorCallback errorCallback;
            Call call;

            ApiRequest apiRequest = new ApiRequest();
            call = apiService2.login(dmUser);
            // A successful login goes through saveDeviceInfo, which keeps the stored password and
            // token on the returned session.
            successCallback = dmStoreResponse -> handleSaveResponseRetry((DmRemoveSaleResponse) dmStoreResponse);
            errorCallback = error -> onLoginError(user, error);
            apiRequest.execute(call, successCallback, errorCallback);

            return true;
        }
        return false;
    }

    /**
     * Status 521 or 523 removes the user's "US-" preference entry and logs the session out. Any
     * other status only stamps lastErrorTime, which delays the next hourly reload.
     * saveDeviceInfo(null) does nothing.
     */
    private void onLoginError(User user, ApiException error) {
        error.printStackTrace();
        if (error.getStatusCode() != 521 && error.getStatusCode() != 523) {
            lastErrorTime = System.currentTimeMillis();
        } else {
            prefs.remove("US-" + user.getEmail());
            Session.logout(App.getInstance());
        }
        DebugLog.logDebug(TAG, "Error " + error.getErrorMessage());
        saveDeviceInfo(null);
    }

    /**
     * Requests the server's revision list and, on success, reloads the tables whose revisions
     * differ. It does not run while a fetch is in progress, before the device has a code, or
     * within 150000 ms (150 s) of the previous fetch.
     */
    private void fetchRevision() {
        if (revisionInProgress) {
            return;
        }
        DebugLog.logDebug(TAG, "getRevision");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        String storeUid = deviceInfo.getStoreUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        if (TextUtils.isEmpty(deviceInfo.getDeviceCode())) {
            return;
        }

        long currentReloaded = System.currentTimeMillis();
        if (currentReloaded - lastRevisionTime < 150000L) {
            DebugLog.logDebug(TAG, "Revision moi reload");
            return;
        }
        // The time and the flag are set before the request, so a failed fetch still makes the next
        // one wait the full 150 s.
        lastRevisionTime = currentReloaded;
        revisionInProgress = true;
        call = apiService.getRevisions(brandUid, companyUid, storeUid, 2000);
        successCallback = response -> onRevisionResponse((DmRevisionHListResponse) response);
        errorCallback = error -> onRevisionError(error);
        apiRequest.execute(call, successCallback, errorCallback);

    }

    private void onRevisionResponse(DmRevisionHListResponse revisionResponse) {
        revisionInProgress = false;
        DebugLog.logDebug(TAG, "response revision ");
        onRevisionLoaded(revisionResponse);
    }

    /**
     * Server revisions are stored first so that processRevisions compares against the new values.
     * A null response or null data leaves everything as it was.
     */
    private void onRevisionLoaded(DmRevisionHListResponse dmRevisionHListResponse) {
        if (dmRevisionHListResponse != null && dmRevisionHListResponse.getData() != null) {
            revisionRepository.upsertAll(dmRevisionHListResponse.getData());
            processRevisions();
        }
    }

    /**
     * Saves the returned device codes to preferences and stamps TIME_UPDATE_DATA. It then saves
     * the device, takes appConfig from the device's extra data, re-initialises the App's device
     * and points the local sender at the new host. A null data field only clears the in-progress
     * flag.
     */
    private void onRegisterDeviceSuccess(RestDmItemResponse response) {
        registerInProgress = false;

        if (response.getData() != null) {
            DeviceInfo saleDevice = response.getData();
            PrefsHelper pref = App.getInstance().getPreferences();
            pref.putString("DEVICE_CODE", saleDevice.getDeviceCode());
            pref.putString("KEY_BRAND", saleDevice.getBrandId());
            pref.putString("KEY_STOREID", saleDevice.getStoreId());
            pref.putString("KEY_COMPANY", saleDevice.getCompanyUid());
            pref.putLong("TIME_UPDATE_DATA", System.currentTimeMillis());
            saleDevice.save(this);
            // The replaced appConfig is what runScheduledTasks checks for O2O and what
            // buildSectionItems uses for the order-timeframe filter.
            appConfig = saleDevice.getExtraData();
            App.getInstance().initDevice();
            syncManager.setHost(appConfig);
        }
    }

    private void handleSaveResponse(RestStringResponse saleDtos) {
        saveStoreInfo(saleDtos.getData());
    }

    private void handleSaveResponseRetry(DmRemoveSaleResponse loginResponse) {
        saveDeviceInfo(loginResponse.getData());
    }

    /**
     * A null token is ignored. Otherwise the token is saved and then used to fetch fresh session
     * info.
     */
    private void saveStoreInfo(String token) {
        if (token != null) {
            Session configManager = App.getInstance().getConfigManager();
            configManager.setToken(token);
            configManager.save(this);
            reloadSessionInfo();
        }
    }

    private void reloadSessionInfo() {
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = App.getInstance().getCustomerApi().getSessionInfo();
        successCallback = response -> onSessionInfoLoaded((DmRemoveSaleResponse) response);
        errorCallback = error -> onSessionInfoError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void onSessionInfoLoaded(DmRemoveSaleResponse response) {
        saveDeviceInfo(response.getData());
    }

    /**
     * Status 521 or 523 tries a stored-password login and logs out when no password is stored;
     * other statuses leave the session as it is. saveDeviceInfo(null) does nothing.
     */
    private void onSessionInfoError(ApiException throwable) {
        throwable.printStackTrace();
        if (throwable.getStatusCode() == 521) {
            if (!sendStoredLogin()) {
                Session.logout(App.getInstance());
            }
        } else if (throwable.getStatusCode() == 523) {
            if (!sendStoredLogin()) {
                Session.logout(App.getInstance());
            }
        }
        new StringBuilder().append("Error ").append(throwable.getErrorMessage());
        saveDeviceInfo(null);
    }

    /**
     * Replaces all units, then records the "unit" row through updateLocalRevision. Lowercasing a
     * literal that is already lowercase leaves it unchanged.
     */
    private void onUnitLoaded(DmRevisionListResponse units) {
        DebugLog.logDebug(TAG, "Load Units " + units.getData());
        unitRepository.replaceAll(units.getData());

        revisionRepository.updateLocalRevision("unit".toLowerCase());
    }

    private static void logUnitsError(ApiException error) {
        DebugLog.logDebug(TAG, "Error Units=>" + error.getMessage());
    }

    private void loadUnits() {
        DebugLog.logDebug(TAG, "Load Units");
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getUnits(2000);
        successCallback = response -> onUnitLoaded((DmRevisionListResponse) response);
        errorCallback = error -> logUnitsError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void online2() {
    }

    private void clearTempState() {
    }

    /**
     * An empty token, or the "POS_AUTO_LOGIN" value, goes straight to a stored-password login
     * instead of a refresh; a null session does nothing.
     */
    private void reloadStoreInfo() {
        Session configManager = App.getInstance().getConfigManager();
        if (configManager == null) {
            return;
        }
        String tokenV2 = configManager.getToken();
        if (TextUtils.isEmpty(tokenV2)
                || "POS_AUTO_LOGIN".equals(tokenV2)) {
            sendStoredLogin();
            return;
        }
        ApiRequest apiRequest = new ApiRequest();

        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        // On success the new token is saved and the session info reloaded through
        // handleSaveResponse.
        call = apiService.refreshToken();
        successCallback = response -> handleSaveResponse((RestStringResponse) response);
        errorCallback = error -> onRefreshTokenError(error);
        apiRequest.execute(call, successCallback, errorCallback);

    }

    /**
     * Same handling as onSessionInfoError: 521 or 523 tries a stored-password login, or logs out
     * when none is possible; other statuses are ignored.
     */
    private void onRefreshTokenError(ApiException throwable) {
        if (throwable.getStatusCode() == 521) {
            if (!sendStoredLogin()) {
                Session.logout(App.getInstance());
            }
        } else if (throwable.getStatusCode() == 523) {
            if (!sendStoredLogin()) {
                Session.logout(App.getInstance());
            }
        }
    }

    /**
     * Only the flag is cleared. lastRevisionTime keeps its new value, so the next fetch still
     * waits 150 s.
     */
    private void onRevisionError(ApiException throwable) {
        revisionInProgress = false;
        DebugLog.logWarning(TAG, "Error revision " + throwable.getMessage());
        throwable.printStackTrace();
    }

    private void loadAreas() {
        DebugLog.logDebug(TAG, "Load Area");
        DeviceInfo deviceInfo = App.getInstance().getDevice();

        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        String storeUid = deviceInfo.getStoreUid();
        ApiRequest apiRequest = new ApiRequest();

        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getAreas(companyUid, brandUid, storeUid, 2000);
        successCallback = response -> onAreaLoaded((DmRevisionTableItemResponse) response);
        errorCallback = error -> logAreaError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    /**
     * The area revision is recorded and listeners notified only when insertAll reports success, so
     * a failed write is retried on the next revision check.
     */
    private void onAreaLoaded(DmRevisionTableItemResponse areas) {
        DebugLog.logDebug(TAG, "Load Area " + areas.getData());

        if (areaRepository.insertAll(areas.getData())) {
            revisionRepository.updateLocalRevision("area".toLowerCase());
            BroadcastSender.sendAreaChanged();
        }
    }

    private static void logAreaError(ApiException error) {
        DebugLog.logDebug(TAG, "Error Area=>" + error.getMessage());
    }

    private void loadStores() {
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        String cityUid = deviceInfo.getCityUid();
        String storeUid = deviceInfo.getStoreUid();
        DebugLog.logDebug(TAG, "Device code: "
                + deviceInfo.getDeviceCode());
        ApiRequest apiRequest = new ApiRequest();

        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getStores(storeUid, brandUid, companyUid, cityUid, 2000);
        successCallback = response -> onStoreLoaded((RestDmItemStoreResponse) response);
        errorCallback = error -> logStoreError(error);
        apiRequest.execute(call, successCallback, errorCallback);

    }

    /**
     * Saving the store and re-initialising the App's data store also decides whether
     * loadAllSections builds the per-source sections.
     */
    private void onStoreLoaded(RestDmItemStoreResponse dataStoreList) {
        DebugLog.logDebug(TAG, "Response store: " + dataStoreList.getData());
        dataStoreList.getData().save(this);
        App.getInstance().initDataStore();
        revisionRepository.updateLocalRevision("store".toLowerCase());
    }

    private static void logStoreError(ApiException error) {
        DebugLog.logDebug(TAG, "Error => " + error.getMessage());
    }

    private void loadTables() {
        DebugLog.logDebug(TAG, "Load Table");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        String storeUid = deviceInfo.getStoreUid();
        ApiRequest apiRequest = new ApiRequest();

        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getTables(companyUid, brandUid, storeUid, 2000);
        successCallback = response -> onTableLoaded((DmRevisionTableResponse) response);
        errorCallback = error -> logTableError(error);
        apiRequest.execute(call, successCallback, errorCallback);

    }

    /**
     * As with areas, the revision and the table-changed broadcast depend on replaceAll succeeding.
     */
    private void onTableLoaded(DmRevisionTableResponse tables) {
        DebugLog.logDebug(TAG, "Load Table " + tables.getData());

        if (tableRepository.replaceAll(tables.getData())) {
            revisionRepository.updateLocalRevision("table".toLowerCase());

            Utilities.broadcastTableChanged();
        }
    }

    private static void logTableError(ApiException error) {
        DebugLog.logDebug(TAG, "Error Table=>" + error.getMessage());

    }

    /**
     * Reads a serialized list from KEY_DATA; a missing or empty list sends nothing.
     */
    private void handleSyncData(Intent intent) {
        ArrayList syncedRecords = (ArrayList) intent.getSerializableExtra("KEY_DATA");
        if (syncedRecords == null || syncedRecords.size() == 0) {
            return;
        }
        sendOpenRecords(syncedRecords);
    }

    /**
     * Marks every record "open" in place, so the caller's list is changed, then wraps the list in
     * a response object that serves as the request body. Each element is cast to OrderDocument,
     * and on failure the same, already marked list is retried.
     */
    private void sendOpenRecords(ArrayList syncedRecords) {
        for (OrderDocument r : (ArrayList<OrderDocument>) syncedRecords) {
            r.setOrderState("open");
        }
        DmRevisionObjectsAltResponse response = new DmRevisionObjectsAltResponse();
        response.setData(syncedRecords);
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = App.getInstance().getPosApi().submitDeviceOrderList(response);
        successCallback = responseb -> onUpdateSuccess((DmRevisionObjectsAltResponse) responseb);
        errorCallback = error -> onSyncSendError(syncedRecords, error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    /**
     * One auto-sync tick. When the App is not yet initialized only the counter is raised, and
     * after 10 such ticks scheduleAutoSyn runs the tasks anyway. The tick always re-arms itself,
     * so the cycle goes on until code 2 or onDestroy removes it.
     */
    private void onAutoSyncTick() {

        DebugLog.logDebug(TAG, "Auto GetALL data");

        if (App.isInitialized()) {
            runScheduledTasks();
        } else {
            autoSynCounter += 1;
        }

        scheduleAutoSyn(false);
    }

    /**
     * The order matters in places: the revision fetch goes before registration, and the queue
     * check before the hourly and daily checks. Each request step guards and throttles itself, so
     * calling this often costs little; the counter is reset at the end.
     */
    private void runScheduledTasks() {
        DebugLog.logDebug(TAG, "Check schedule");
        clearTempState();
        fetchRevision();
        registerDevice();
        online2();
        checkSyncState();
        checkHourlyReload();
        cleanupOldDataDaily();
        if (appConfig.isEnableO2o()) {
            BroadcastSender.sendPrimaryAction();
        }

        autoSynCounter = 0;
    }

    /**
     * Removing the pending runnable first keeps at most one tick scheduled. true runs the tasks
     * now; a counter at or above 10 also forces a run. The next tick is then posted 150000 ms (2.5
     * minutes) later.
     */
    private void scheduleAutoSyn(boolean isRunAutoSyn) {
        handler.removeCallbacks(autoSynRunnable);
        if (isRunAutoSyn) runScheduledTasks();
        DebugLog.logDebug(TAG, "Auto SYN " + autoSynCounter + "/ " + maxAutoSynCount);
        if (autoSynCounter >= maxAutoSynCount) {
            DebugLog.logDebug(TAG, "Reload AUTO SYN 10times");
            runScheduledTasks();
        }
        handler.postDelayed(autoSynRunnable, 150000L);
    }

    /**
     * Acts at most once every 24 hours (86400000 ms), measured from the CHECKONEDAY preference,
     * which starts at 0 so the first call acts. Apart from stamping the time it only logs.
     */
    private void cleanupOldDataDaily() {
        long currentTime = System.currentTimeMillis();
        long checkInterval = prefs.getLong("CHECKONEDAY", 0L);
        long diff = currentTime - checkInterval;
        if (diff < 24 * 60 * 60 * 1000L) {
            return;
        }
        prefs.putLong("CHECKONEDAY", currentTime);
        DebugLog.logDebug(TAG, "Run Delete perday");
    }

    /**
     * Reloads the store session when more than 3600000 ms (one hour) has passed since
     * lastErrorTime.
     */
    private void checkHourlyReload() {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastErrorTime;

        if (diff > 1 * 60 * 60 * 1000L) {

            reloadStoreInfo();
        }
    }

    /**
     * Status 521 or 524 drops every local table, clears the saved device and logs out; any other
     * status only clears the in-progress flag and logs.
     */
    private void onRegisterError(ApiException error) {

        registerInProgress = false;
        if (error.getStatusCode() == 521 || error.getStatusCode() == 524) {
            DatabaseHelper.dropAllTables();
            DeviceInfo.clearSavedDevice();
            Session.logout(this);
        }
        DebugLog.logDebug(TAG, "Error device " + error.getMessage());
    }

    /**
     * Sends the device's id, code and a SyncState snapshot to the activation endpoint. It does
     * nothing without a device code, while a request is in flight, or within 3 minutes (180000 ms)
     * of the last attempt.
     */
    private void registerDevice() {

        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String deviceCode = deviceInfo.getDeviceCode();
        DebugLog.logDebug(TAG, "Register device " + deviceCode);
        if (TextUtils.isEmpty(deviceCode)) {
            return;
        }
        if (registerInProgress) {
            return;
        }

        long currentTimes = System.currentTimeMillis();
        long diff = currentTimes - lastRegisterTime;

        if (diff < 3 * 60 * 1000) {
            DebugLog.logDebug(TAG, "last request");
            return;
        }

        deviceInfo.setDeviceId(Utilities.getDeviceId(this));
        deviceInfo.setDeviceCode(deviceCode);
        deviceInfo.setActive(1);
        SyncState syncState = new SyncState();
        // The snapshot carries the pending-log count and the first pending log as JSON, or "empty"
        // when there is none.
        int dataToSync = syncRecordRepository.countPendingLogs();
        ArrayList lastDate = syncRecordRepository.getPendingLogs();

        String firstRecord = "empty";
        if (lastDate != null && lastDate.size() > 0) {
            firstRecord = App.getInstance().getGson().toJson(lastDate.get(0));
        }
        syncState.setLastSyncFail(firstRecord);
        syncState.setDataNotSync(dataToSync);
        // TIME_UPDATE_DATA falls back to 1000 when it has never been set, that is, before the
        // first successful registration.
        syncState.setTimeDelaySync(prefs.getLong("TIME_UPDATE_DATA", 1000L));
        syncState.setRevisions(revisionRepository.getAll());

        deviceInfo.setExtraInfo(syncState);

        ApiRequest apiRequest = new ApiRequest();
        PosClientApi posClientApi = App.getInstance().getCustomerApi();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        // The flag and the time are set before the request, so a failed registration also makes
        // the next attempt wait 3 minutes.
        registerInProgress = true;
        lastRegisterTime = currentTimes;
        call = posClientApi.activateDevice(deviceInfo);
        successCallback = response -> onRegisterDeviceSuccess((RestDmItemResponse) response);
        errorCallback = error -> onRegisterError(error);
        apiRequest.execute(call, successCallback, errorCallback);


    }

    /**
     * Points the local sender at the current appConfig host on every start command. The PDA link
     * is created once, when Utilities reports the device as configured, and started again whenever
     * the websocket client is not connected.
     */
    private void refreshPdaNet() {
        syncManager.setHost(appConfig);
        if (Utilities.isConfigured() && mainServer == null) {
            mainServer = new MyPdaLinkManager();
        }

        if (mainServer != null && !KdsWebSocketClient.isConnected()) {
            mainServer.start();
        }
    }

    public FabiPdaService() {

        autoSynRunnable = () -> onAutoSyncTick();
    }

    private void loadItemTypes() {
        DebugLog.logDebug(TAG, "Load ItemType");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String storeUid = deviceInfo.getStoreUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;

        call = apiService.getItemTypes(brandUid, storeUid, companyUid, 2000);
        successCallback = response -> onItemTypeLoaded((RestAllDmItemTypeListResponse) response);
        errorCallback = error -> logItemTypeError(error);
        apiRequest.execute(call, successCallback, errorCallback);

    }

    /**
     * Only a successful replaceAll rebuilds the item sections, records the item revision and
     * broadcasts the data change; on failure the revision still differs and the items are loaded
     * again on a later check.
     */
    private void onItemsLoaded(RestAllDmItemBResponse response) {
        boolean success = itemRepository.replaceAllItems(response.getData());
        DebugLog.logDebug(TAG, "loadItems " + response.getData().size()
                + "/ " + success);
        if (success) {
            loadAllSections();
            revisionRepository.updateLocalRevision("item"
                    .toLowerCase());
            Utilities.broadcastActionData(-1, "");
        }

    }

    private static void logItemsError(ApiException error) {
        DebugLog.logDebug(TAG, "Error items=>" + error.getMessage());
    }

    private static void logPrinterPositionError(ApiException error) {
        DebugLog.logDebug(TAG, "Error Position Printer=>" + error.getMessage());
    }

    private void onPrinterLoaded(RestDmPrinterDeviceListResponse printers) {
        printerRepository.replaceAll(printers.getData());
        revisionRepository
                .updateLocalRevision("printer".toLowerCase());
    }

    private static void logPrinterError(ApiException error) {
        DebugLog.logDebug(TAG, "Error Printer=>" + error.getMessage());
    }

    private void loadItems() {
        DebugLog.logDebug(TAG, "Load Items");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        String storeUid = deviceInfo.getStoreUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;

        // The "STORE_OVERWRITE_BRAND" value is passed to the items endpoint unchanged, along with
        // the same trailing argument 2000 used by the other loads.
        call = apiService.getItems(brandUid, storeUid, companyUid, "STORE_OVERWRITE_BRAND", 2000);
        successCallback = response -> onItemsLoaded((RestAllDmItemBResponse) response);
        errorCallback = error -> logItemsError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void loadCombos() {
        DebugLog.logDebug(TAG, "Load Combo");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUuid = deviceInfo.getBrandUid();
        String companyUuid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;

        call = apiService.getPackages(companyUuid, storeUid, brandUuid, 2000);
        successCallback = response -> onComboLoaded((DmRevisionIResponse) response);
        errorCallback = error -> logComboError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    /**
     * Unlike items or areas, the package revision is recorded whatever insertAll returns.
     */
    private void onComboLoaded(DmRevisionIResponse combos) {
        DebugLog.logDebug(TAG, "Load Combo " + combos.getData());
        comboRepository.insertAll(combos.getData());
        revisionRepository.updateLocalRevision("package"
                .toLowerCase());
    }

    private static void logComboError(ApiException error) {
        DebugLog.logDebug(TAG, "Error Combo=>" + error.getMessage());
    }

    private void loadCustomizations() {
        DebugLog.logDebug(TAG, "Load Customization");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String companyUd = deviceInfo.getCompanyUid();
        String storeUid = deviceInfo.getStoreUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;

        call = apiService.getCustomizations(companyUd, brandUid, storeUid, 2000);
        successCallback = response -> onCustomizationLoaded((DmRevisionCustomizationResponse) response);
        errorCallback = error -> logCustomizationError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void onCustomizationLoaded(DmRevisionCustomizationResponse customizations) {
        DebugLog.logDebug(TAG, "Load Customization "
                + customizations.getData());
        customizationRepository.insertAll(customizations.getData());
        revisionRepository.updateLocalRevision("customization");
    }

    private static void logCustomizationError(ApiException error) {
        DebugLog.logDebug(TAG, "Error customization=>" + error.getMessage());
    }

    private void loadCities() {
        DebugLog.logDebug(TAG, "Load Citys");
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;

        call = apiService.getCities(1, 2000);
        successCallback = response -> onCityLoaded((DmRevisionCResponse) response);
        errorCallback = error -> logCityError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void onCityLoaded(DmRevisionCResponse citys) {
        DebugLog.logDebug(TAG, "loadCity " + citys.getData());
        cityRepository.insertAll(citys.getData());
        revisionRepository.updateLocalRevision("city"
                .toLowerCase());
    }

    private static void logCityError(ApiException error) {
        DebugLog.logDebug(TAG, "Error Citys=>" + error.getMessage());
    }

    private void loadDiscounts() {
        DebugLog.logDebug(TAG, "Load loadDiscount");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getDiscounts(companyUid, brandUid, storeUid, 2000);
        successCallback = response -> onDiscountLoaded((DmRevisionPromotionResponse) response);
        errorCallback = error -> logDiscountError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void loadPayments() {
        DebugLog.logDebug(TAG, "Load loadPayment");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;

        call = apiService.getPaymentMethods(brandUid, storeUid, companyUid, 2000);
        successCallback = response -> onPaymentLoaded((DmPaymentMethodListResponse) response);
        errorCallback = error -> logPaymentError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void onPaymentLoaded(DmPaymentMethodListResponse paymentMethods) {
        DebugLog.logDebug(TAG, "loadPayment " + paymentMethods.getData());
        paymentRepository.replaceAll(paymentMethods.getData());
        revisionRepository
                .updateLocalRevision("payment_method".toLowerCase());
    }

    private static void logPaymentError(ApiException error) {
        DebugLog.logDebug(TAG, "Error payment => " + error.getMessage());
    }

    private void loadPromotions() {
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getPromotions(storeUid, brandUid, companyUid, 2000);
        successCallback = response -> onPromotionLoaded((PromotionRecordListResponse) response);
        errorCallback = error -> logPromotionError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    /**
     * The promotion revision is recorded only when replaceAll succeeds.
     */
    private void onPromotionLoaded(PromotionRecordListResponse promotions) {
        if (promotionRepository.replaceAll(promotions.getData())) {
            revisionRepository
                    .updateLocalRevision("promotion".toLowerCase());
        }
    }

    private void loadSources() {
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        String storeUid = deviceInfo.getStoreUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getSources(companyUid, brandUid, storeUid, 2000);
        successCallback = response -> onSourceLoaded((RestAllDmSourceResponse) response);
        errorCallback = error -> logSourceError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    /**
     * A successful source replace also makes the App reload its option groups before the source
     * revision is recorded.
     */
    private void onSourceLoaded(RestAllDmSourceResponse sources) {
        if (sourceRepository.replaceAll(sources.getData())) {
            App.getInstance().getNetBussiness().reloadOptionGroups();
            revisionRepository
                    .updateLocalRevision("source".toLowerCase());
        }
    }

    private static void logSourceError(ApiException error) {
        DebugLog.logDebug(TAG, "Error loadSource=>" + error.getMessage());
    }

    private void loadServiceCharges() {
        DebugLog.logDebug(TAG, "Load loadServiceCharge");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getServiceCharges(companyUid, brandUid, storeUid, 2000);
        successCallback = response -> onServiceChargeLoaded((RestAllDmSourceGResponse) response);
        errorCallback = error -> logServiceChargeError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void onServiceChargeLoaded(RestAllDmSourceGResponse serviceCharges) {
        DebugLog.logDebug(TAG, "loadServiceCharge =>" + serviceCharges.getData());
        serviceChargeRepository.saveAll(serviceCharges.getData());
        revisionRepository.updateLocalRevision("service_charge"
                .toLowerCase());
    }

    private static void logServiceChargeError(ApiException error) {
        DebugLog.logDebug(TAG, "Error loadServiceCharge=> " + error.getMessage());
    }

    private void onDiscountPaymentLoaded(RestAllDmSourcePromotionResponse discountPayments) {
        DebugLog.logDebug(TAG, "loadDiscountPayment =>" + discountPayments.getData());
        discountPaymentRepository.saveAll(discountPayments.getData());
        revisionRepository.updateLocalRevision("discount_payment"
                .toLowerCase());
    }

    private static void logDiscountPaymentError(ApiException error) {
        DebugLog.logDebug(TAG, "Error loadDiscountPayment=> " + error.getMessage());
    }

    private void loadDiscountPayments() {
        DebugLog.logDebug(TAG, "Load loadDiscountPayment");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getDiscountPayments(companyUid, brandUid, storeUid, 2000);
        successCallback = response -> onDiscountPaymentLoaded((RestAllDmSourcePromotionResponse) response);
        errorCallback = error -> logDiscountPaymentError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void onDiscountLoaded(DmRevisionPromotionResponse discounts) {
        DebugLog.logDebug(TAG, "loadDiscount =>" + discounts.getData());
        discountRepository.saveAll(discounts.getData());
        revisionRepository
                .updateLocalRevision("discount".toLowerCase());
    }

    private static void logDiscountError(ApiException error) {
        DebugLog.logDebug(TAG, "Error discount=> " + error.getMessage());
    }

    private void loadDiscountMemberships() {
        DebugLog.logDebug(TAG, "Load loadDiscountMember");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getDiscountMemberships(companyUid, brandUid, storeUid, 2000);
        successCallback = response -> onDiscountMembershipLoaded((DmRevisionPromotionListResponse) response);
        errorCallback = error -> logDiscountMembershipError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    /**
     * Records the "discount_membership" row, the name that processRevisions matches to reload
     * memberships.
     */
    private void onDiscountMembershipLoaded(DmRevisionPromotionListResponse discountMemberships) {
        DebugLog.logDebug(TAG, "loadDiscountMember =>" + discountMemberships.getData());
        discountMembershipRepository.saveAll(discountMemberships.getData());
        revisionRepository.updateLocalRevision("discount_membership"
                .toLowerCase());
    }

    private static void logDiscountMembershipError(ApiException error) {
        DebugLog.logDebug(TAG, "Error discount=> " + error.getMessage());
    }

    private void loadPrinters() {
        DebugLog.logDebug(TAG, "Load Printer");
        ApiRequest apiRequest = new ApiRequest();
        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getPrinters();
        successCallback = response -> onPrinterLoaded((RestDmPrinterDeviceListResponse) response);
        errorCallback = error -> logPrinterError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void loadPrinterPositions() {
        DebugLog.logDebug(TAG, "Load Position Printer");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        String storeUid = deviceInfo.getStoreUid();
        ApiRequest apiRequest = new ApiRequest();

        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getPrinterPositions(companyUid, storeUid, brandUid, 2000);
        successCallback = response -> onPrinterPositionLoaded((DmRevisionPrinterListResponse) response);
        errorCallback = error -> logPrinterPositionError(error);
        apiRequest.execute(call, successCallback, errorCallback);
    }

    private void onPrinterPositionLoaded(DmRevisionPrinterListResponse response) {
        DebugLog.logDebug(TAG, "Load Position Printer " + response.getData());

        printerPositionRepository.replaceAll(response.getData());
        revisionRepository.updateLocalRevision("printer_position".toLowerCase());
    }

    private void loadItemClasses() {

        DebugLog.logDebug(TAG, "Load loadItemClass");
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String storeUid = deviceInfo.getStoreUid();
        String brandUid = deviceInfo.getBrandUid();
        String companyUid = deviceInfo.getCompanyUid();
        ApiRequest apiRequest = new ApiRequest();

        Call call;
        ApiRequest.SuccessCallback successCallback;
        ApiRequest.ErrorCallback errorCallback;
        call = apiService.getItemClasses(companyUid, storeUid, brandUid, 2000);
        successCallback = response -> onItemClassLoaded((RestAllDmItemClassListResponse) response);
        errorCallback = error -> logItemClassError(error);
        apiRequest.execute(call, successCallback, errorCallback);

    }

    private static void logItemClassError(ApiException error) {
        DebugLog.logDebug(TAG, "Error item class=> " + error.getMessage());
    }

    /**
     * Records the "item_class" row, which is the branch processRevisions matches for item classes.
     */
    private void onItemClassLoaded(RestAllDmItemClassListResponse response) {
        itemClassRepository.replaceAll(response.getData());
        revisionRepository.updateLocalRevision("item_class".toLowerCase());
    }

    /**
     * The item type names label the sections, so a successful replace rebuilds them before the
     * item_type revision is recorded.
     */
    private void onItemTypeLoaded(RestAllDmItemTypeListResponse response) {
        boolean result = itemTypeRepository.replaceAll(response.getData());
        DebugLog.logDebug(TAG, "ItemType " + response.getData() + "/ "
                + result);
        if (result) {
            loadAllSections();
            revisionRepository.updateLocalRevision("item_type"
                    .toLowerCase());
        }
    }

    private static void logItemTypeError(ApiException error) {
        DebugLog.logDebug(TAG, "Error ItemType=>" + error.getMessage());
    }

    /**
     * Walks every revision row and starts the loader for each table whose local revision is not
     * equal to its server revision; a lower or a higher local value both trigger a reload. Loads
     * run asynchronously and may overlap, and each records its own revision when it finishes. Rows
     * with names not listed here are skipped.
     */
    private void processRevisions() {
        ArrayList<SyncRecord> revisionList = revisionRepository.getAllFull();
        for (SyncRecord iRevision : revisionList) {
            long localRevision = iRevision.getLocalRevision();

            if ("item".equals(iRevision.getTableName())
                    && localRevision != iRevision.getServerRevision()) {
                loadItems();
            } else if ("item_type".equals(iRevision.getTableName())
                    && localRevision != iRevision.getServerRevision()) {
                loadItemTypes();
            } else if ("store".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadStores();
            } else if ("city".equals(iRevision.getTableName())
                    && localRevision != iRevision.getServerRevision()) {
                loadCities();
            } else if ("unit".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadUnits();
            } else if ("promotion".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadPromotions();
            } else if ("source".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadSources();
            } else if ("discount".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadDiscounts();
            } else if ("discount_payment".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadDiscountPayments();
            } else if ("service_charge".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadServiceCharges();
            } else if ("area".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadAreas();
            } else if ("table".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadTables();
            } else if ("customization".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                // Customization changes also reload all items.
                loadCustomizations();
                loadItems();
            } else if ("package".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadCombos();
            } else if ("payment_method".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadPayments();
            } else if ("printer_position".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                // Printer-position changes also reload item types, which in turn rebuild the
                // sections.
                loadPrinterPositions();
                loadItemTypes();
            } else if ("printer".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                // Stores the current local printer revision under REVPRINTER before the printers
                // are reloaded.
                prefs.putLong("REVPRINTER", localRevision);
                loadPrinters();
            } else if ("discount_membership".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadDiscountMemberships();
            } else if ("item_class".equals(iRevision.getTableName()) && localRevision != iRevision.getServerRevision()) {
                loadItemClasses();
            }
        }
    }
}
