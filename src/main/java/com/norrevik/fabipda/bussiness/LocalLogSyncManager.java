/*
 * Works through a queue of locally stored log records one at a time. It sends each record's JSON
 * payload to the local server, and deletes the record from the log database once it is sent, found
 * empty, or given up on. syncPendingLogs is the entry point, and it reloads the queue from the
 * database only when the in-memory queue is empty. The syncing flag keeps one send in flight:
 * every finished record clears it and calls syncNext, which starts the head of the queue. One
 * retry counter is shared by all records and is reset on success or when a record is dropped.
 */
package com.norrevik.fabipda.bussiness;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.database.DataLogDatabase;
import com.norrevik.fabipda.model.SyncChange;
import com.norrevik.fabipda.model.message.DmMessageLocalService;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.service.localserver.api.LocalApiManager;
import com.norrevik.fabipda.util.BroadcastSender;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

public class LocalLogSyncManager {
    private static final String LOG_TAG = "com.norrevik.fabipda.bussiness.y";
    private boolean syncing;
    private ArrayList pendingRecords = new ArrayList();
    private int retryCount = 0;
    private int maxRetries = 15;
    private DataLogDatabase logDao = DataLogDatabase.getInstance(App.getInstance());

    private void syncRecordToLocalServer(final SyncChange syncChange) {
        // When the local server is switched off, the record counts as sent: it is deleted from the
        // database without any request being made.
        if (!App.getInstance().getDevice().getSetting().isLocalServerEnabled()) {
            this.onSyncSuccess(syncChange);
            return;
        }

        LocalApiManager localServerApi = App.getInstance().getLocalServerApi();
        System.out.println("Call api local " + this.retryCount);
        // The stored data is parsed back into a DmMessageLocalService before sending, and the
        // callback decides the next step of the queue.
        localServerApi.send((DmMessageLocalService) App.getInstance().fromJson(syncChange.getData(), DmMessageLocalService.class), new LocalApiManager.ResponseCallback() {
            @Override
            public void onError(ApiException ex) {
                // A transport error and a reply whose success flag is false both count as one
                // failed attempt. onSyncError then runs syncNext, which picks the same record
                // again because it is still at the head of the queue.
                handleRetryExceeded(syncChange);
                onSyncError(syncChange, new ApiException(ex));
            }

            @Override
            public void onSuccess(DmMessageLocalService messageService) {
                if (messageService.isSuccess()) {
                    retryCount = 0;
                    onSyncSuccess(syncChange);
                } else {
                    handleRetryExceeded(syncChange);
                    onSyncError(syncChange, new ApiException(new Throwable(((DmMessageLocalService) messageService.getData()).toString())));
                }
            }
        });
    }

    // Drops the record after too many failed attempts and notifies the user.
    private void handleRetryExceeded(SyncChange syncChange) {
        // The counter is pre-incremented, so with maxRetries 15 and a count starting at 0, a
        // record is dropped on its 16th consecutive failure.
        if (++this.retryCount > this.maxRetries) {
            this.pendingRecords.remove(syncChange);
            this.logDao.deleteLog(syncChange.getChangeId());
            // For table names other than the two checked below, the broadcast text stays empty.
            String message = "";
            if (DmMessageLocalService.PRINT_ORDER.equals(syncChange.getTableName())) {
                message = App.getInstance().getResourceText(R.string.send_local_mess_order_fail).replace("#name", "");
            } else if ("KDS_SEND_REQ_DEL_FROM_CLIENT".equals(syncChange.getTableName())) {
                message = App.getInstance().getResourceText(R.string.send_local_mess_kds_fail).replace("#name", "");
            }
            BroadcastSender.sendMessageNoNotification(message);
            this.retryCount = 0;
        }
    }

    private void onSyncError(final SyncChange syncChange, final ApiException apiException) {
        this.syncing = false;
        this.syncNext();
        DebugLog.logDebug(LocalLogSyncManager.LOG_TAG, "Error=> " + apiException.getMessage());
    }

    private void onSyncSuccess(final SyncChange syncChange) {
        DebugLog.logDebug(LocalLogSyncManager.LOG_TAG, "Syn Succes");
        this.logDao.deleteLog(syncChange.getChangeId());
        this.pendingRecords.remove(syncChange);
        this.syncing = false;
        this.syncNext();
    }

    private void reloadPendingRecords() {
        DebugLog.logDebug(LocalLogSyncManager.LOG_TAG, "resynLogTrakingData ");
        final ArrayList allLogs = this.logDao.getAllLogs();
        this.pendingRecords.clear();
        if (allLogs != null) {
            this.pendingRecords.addAll(allLogs);
        }
        this.syncNext();
    }

    private void syncNext() {
        DebugLog.logDebug(LocalLogSyncManager.LOG_TAG, "runSyn " + this.syncing + " / " + this.pendingRecords.size() + "/ ");
        if (this.syncing) {
            return;
        }
        if (this.pendingRecords.size() == 0) {
            return;
        }
        // Always takes the head of the list. Records leave the list only through success, the
        // empty-data path or being dropped after too many failures.
        this.syncRecord((SyncChange) this.pendingRecords.get(0));
    }

    private void syncRecord(final SyncChange syncChange) {
        // Set before the data check so that a reentrant syncNext call returns at once while this
        // record is being handled.
        this.syncing = true;
        // A null, empty or literal "null" payload has nothing to send, so the record is deleted
        // and the queue moves on within the same call chain.
        if (syncChange.getData() == null || syncChange.getData().equals("") || syncChange.getData().equals("null")) {
            this.logDao.deleteLog(syncChange.getChangeId());
            this.pendingRecords.remove(syncChange);
            this.syncing = false;
            this.syncNext();
            return;
        }
        this.syncRecordToLocalServer(syncChange);
    }

    public void syncPendingLogs() {
        // The database is read only when the in-memory queue has run dry. Otherwise the remaining
        // records continue without a reload, so logs written in the meantime wait until the queue
        // empties.
        if (this.pendingRecords.size() == 0) {
            this.reloadPendingRecords();
        } else {
            this.syncNext();
        }
    }
}
