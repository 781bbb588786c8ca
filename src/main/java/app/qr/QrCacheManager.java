/*
 * Caches PaymentTransaction objects as Gson JSON in a PrefsHelper store named QR_CACHE, keyed by
 * tranId followed by paymentId. Each construction first wipes the store when the day of year has
 * changed since LAST_RESET. create and getInstance each build a new manager; find and save forward
 * to getQr and cacheQr.
 */
package app.qr;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.paymentmethold.PaymentTransaction;
import com.norrevik.fabipda.util.PrefsHelper;

import java.util.Calendar;

public class QrCacheManager {

    private PrefsHelper cache;

    public QrCacheManager() {
        cache = new PrefsHelper(App.getInstance(), "QR_CACHE");
        resetDailyIfNeeded();
    }

    public static QrCacheManager create() {
        return new QrCacheManager();
    }

    private void resetDailyIfNeeded() {
        long currentTimeInMillis = System.currentTimeMillis();
        // With no stored reset time, 0 is read, which Calendar treats as the epoch instant.
        long lastResetDateTimeInMillis = cache.getLong("LAST_RESET", 0);

        Calendar lastResetDate = Calendar.getInstance();
        lastResetDate.setTimeInMillis(lastResetDateTimeInMillis);

        Calendar currentDate = Calendar.getInstance();

        int currentDayOfYear = currentDate.get(Calendar.DAY_OF_YEAR);
        int lastResetDayOfYear = lastResetDate.get(Calendar.DAY_OF_YEAR);

        // Only day of year is compared, so 45 against 46 clears; LAST_RESET is written after the
        // clear so it survives it.
        if (currentDayOfYear != lastResetDayOfYear) {
            cache.clearAll();  // Clear the cache
            cache.putLong("LAST_RESET", currentTimeInMillis);  // Update the reset time
        }
    }

    public PaymentTransaction cacheQr(PaymentTransaction result) {
        // The key is plain concatenation: tranId T1 with paymentId P9 gives T1P9, matching the key
        // getQr builds.
        cache.putString(result.getTranId() + result.getPaymentId(), App.getInstance().getGson().toJson(result));
        return result;
    }

    public PaymentTransaction getQr(String tranId, String paymentId) {
        return PaymentTransaction.fromJson(cache.getString(tranId + paymentId, ""));
    }

    public static QrCacheManager getInstance() {
        return create();
    }

    public PaymentTransaction find(String tranId, String paymentId) {
        return getQr(tranId, paymentId);
    }

    public PaymentTransaction save(PaymentTransaction result) {
        return cacheQr(result);
    }
}
