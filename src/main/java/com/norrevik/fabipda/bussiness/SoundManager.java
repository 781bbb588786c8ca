/*
 * Plays order and alert sounds from a shared SoundPool and repeats the order notification every 10
 * seconds until stopped. loadSounds must run first: it registers each raw resource, stores the
 * sample id SoundPool returns in that resource's entry and marks entries loaded as load callbacks
 * arrive. The play methods then stop the current stream, start the chosen sample and keep its
 * stream id, which stopSound and the replay timer rely on. Access goes through the lazily created
 * instance from getInstance.
 */
package com.norrevik.fabipda.bussiness;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import callback.SoundCallback;
import app.device.DeviceConfig;

public class SoundManager {

    private static final String TAG = "b0";
    private static SoundManager instance;
    private HashMap soundEntries;
    private SoundPool soundPool;
    private boolean enabled = true;
    /**
     * Stream id from the last play call, which stopSound uses; 0 before anything has played.
     */
    private int currentStreamId = 0;
    private int pendingCount = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so
     * replays run on that thread and construction needs a thread with a Looper.
     */
    private Handler handler = new Handler();
    private Runnable replayTask = () -> replayOrderSound();
    private List soundIds;

    private class SoundEntry {

        private boolean loaded;
        /**
         * Despite its name, it holds the sample id returned by SoundPool.load, which is what play
         * and the load listener take.
         */
        private int streamId;

        //get stream of current load
        public int getStreamId() {
            return streamId;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public void setStreamId(int streamId) {
            this.streamId = streamId;
        }

        public SoundEntry(int streamId, boolean loaded) {
            this.loaded = loaded;
            this.streamId = streamId;
        }
    }


    private static void ensureInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
    }

    /**
     * find entry by stream id
     *
     * @param streamId
     * @return null if not found
     */
    private SoundEntry findEntryByStreamId(int streamId) {
        // Linear scan over the few registered sounds; it returns null when no entry holds that
        // sample id.
        for (Map.Entry<Integer, SoundEntry> entry : (Set<Map.Entry<Integer, SoundEntry>>) soundEntries.entrySet()) {
            SoundEntry e = entry.getValue();
            if (e.getStreamId() == streamId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the shared sound manager, creating it on first use.
     */
    public synchronized static SoundManager getInstance() {
        ensureInstance();
        return instance;
    }

    /**
     * Marks the matching entry loaded only when status is 0. The callback fires once the sample
     * with the highest stored id reports, whatever its status.
     */
    private void onSoundLoaded(SoundCallback callback, SoundPool pool, int sampleId, int status) {
        SoundEntry entry = findEntryByStreamId(sampleId);
        if (entry != null) {
            entry.setLoaded(status == 0);
        }

        // notify that all sound loaded
        if (sampleId == getMaxStreamId()) {
            callback.onSuccess();
        }

    }

    private void replayOrderSound() {
        playNotification();
        DebugLog.logDebug(TAG, "Replay orer");
    }

    /**
     * Highest sample id among the entries, or 0 when none has been assigned yet.
     */
    private int getMaxStreamId() {
        int maxIndex = 0;
        for (Map.Entry<Integer, SoundEntry> entry : (Set<Map.Entry<Integer, SoundEntry>>) soundEntries.entrySet()) {
            SoundEntry se = entry.getValue();
            if (se.getStreamId() > maxIndex) {
                maxIndex = se.getStreamId();
            }
        }
        return maxIndex;
    }

    // Restart the 10 second replay timer, cancelling any pending replay
    private void scheduleReplay() {
        DebugLog.logDebug(TAG, " notifyOrderNow Replay orer");
        // Removing first keeps at most one replay pending, so back-to-back notifications do not
        // stack timers.
        handler.removeCallbacks(replayTask);
        handler.postDelayed(replayTask, 10 * 1000);
    }

    public SoundManager() {
        soundIds = new ArrayList();
        soundIds.add(R.raw.sound_03_cuckooc_clock);
        soundIds.add(R.raw.flutterby);
        soundIds.add(R.raw.hotline);
        soundIds.add(R.raw.yeucau);
        soundIds.add(R.raw.order_success);
    }

    /**
     * The pool allows two streams at once. The third argument to load is the load priority, which
     * here is the entry's position in the map's iteration order.
     */
    public void loadSounds(Context context, SoundCallback callback) throws Exception {
        if (soundIds == null || soundIds.size() == 0) {
            throw new Exception("Sounds not set");
        }

        final SoundManager soundManager = this;

        soundPool = new SoundPool.Builder().setMaxStreams(2).build();
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> soundManager.onSoundLoaded(callback, pool, sampleId, status));

        int soundCount = soundIds.size();
        soundEntries = new HashMap();

        for (int i = 0; i < soundCount; i++) {
            // Entries are keyed by resource id, so a resource listed twice shares one entry and is
            // loaded once.
            soundEntries.put((Integer) soundIds.get(i), new SoundEntry(0, false));
        }

        int count = 0;
        for (Map.Entry<Integer, SoundEntry> entry : (Set<Map.Entry<Integer, SoundEntry>>) soundEntries.entrySet()) {
            count++;
            SoundEntry e = entry.getValue();
            e.setStreamId(soundPool.load(context,
                    entry.getKey(), count));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void playHotline() {
        if (isEnabled()) {
            // Needs loadSounds to have run and the id to be registered, since the entry is used
            // without a null check. A sample that is not yet loaded, or failed to load, is
            // silently skipped.
            SoundEntry entry = (SoundEntry) soundEntries.get(R.raw.hotline);
            stopSound();
            // Clearing the flag lets a later startO2oAlert begin a fresh alert after this sound
            // took over the pool.
            o2oAlertRunning = false;
            if (entry.getStreamId() > 0 && entry.isLoaded()) {
                // Volume 0.99 on both channels, priority 1, loop 0 (play once) and normal rate.
                currentStreamId = soundPool.play(entry.getStreamId(), 0.99f, 0.99f, 1, 0, 1.0f);
                DebugLog.logDebug(TAG, "Stream id " + currentStreamId);
            }

        }
    }

    public void playSound(int id) {
        if (isEnabled()) {
            SoundEntry entry = (SoundEntry) soundEntries.get(id);
            stopSound();
            o2oAlertRunning = false;
            if (entry.getStreamId() > 0 && entry.isLoaded()) {
                currentStreamId = soundPool.play(entry.getStreamId(), 0.99f, 0.99f, 1, 0, 1.0f);
                DebugLog.logDebug(TAG, "Stream id " + currentStreamId);
            }
        }
    }


    public void playNotification() {
        if (isEnabled()) {

            final DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
            // Config 1 loops the clock sound without end (loop -1), config 0 plays the request
            // sound once, and any other value only stops playback. Both sounds schedule a replay,
            // and each replay calls this method again, so the notification repeats every 10
            // seconds until stopSound cancels the timer.
            if (deviceConfig.getConfigVoiceOrderO2o() == 1) {
                SoundEntry entry = (SoundEntry) soundEntries.get(R.raw.sound_03_cuckooc_clock);
                stopSound();
                if (entry.getStreamId() > 0 && entry.isLoaded()) {
                    currentStreamId = soundPool.play(entry.getStreamId(), 0.99f, 0.99f, 1, -1, 1.0f);
                    scheduleReplay();
                }
            } else if (deviceConfig.getConfigVoiceOrderO2o() == 0) {
                SoundEntry entry = (SoundEntry) soundEntries.get(R.raw.yeucau);
                stopSound();
                if (entry.getStreamId() > 0 && entry.isLoaded()) {
                    currentStreamId = soundPool.play(entry.getStreamId(), 0.99f, 0.99f, 1, 0, 1.0f);
                    scheduleReplay();
                }
            } else {
                stopSound();
            }
        }
    }

    public void stopSound() {
        // Cancelling the pending replay first ensures a stopped alert does not restart 10 seconds
        // later.
        handler.removeCallbacks(replayTask);
        if (soundPool != null) {
            DebugLog.logDebug(TAG, "STOP");
            soundPool.stop(currentStreamId);
        }
    }

    /**
     * True while the O2O order alert is repeating.
     */
    private boolean o2oAlertRunning = false;

    /**
     * Starts the repeating O2O order notification; a running alert is left as it is.
     */
    public void startO2oAlert() {
        // A running alert is not restarted, which keeps repeated triggers from restarting the
        // sound and timer each time.
        if (o2oAlertRunning) {
            return;
        }
        o2oAlertRunning = true;
        playNotification();
    }

    public void stopO2oAlert() {
        o2oAlertRunning = false;
        stopSound();
    }

    /**
     * An O2O order was handled elsewhere, so the alert stops until new orders come in.
     */
    public void reset() {
        stopO2oAlert();
    }

    /**
     * The O2O orders are on screen, so the alert is no longer needed.
     */
    public void refresh() {
        stopO2oAlert();
    }

    /**
     * A notification was opened; any sound still playing is stopped.
     */
    public void sync() {
        // Unlike stopO2oAlert, it stops playback first and clears the flag afterwards; the end
        // state is the same.
        stopSound();
        o2oAlertRunning = false;
    }

    public void onAlarmReceived() {
        playHotline();
    }
}
