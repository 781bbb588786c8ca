/*
 * Picks the default random source. It uses NewApiRandom when the runtime SDK level is 34 or
 * higher, or when that level cannot be determined, and the base provider's choice otherwise.
 */
package app.compat;

import kotlin.random.c_2;

import platform.BaseRandomProvider;
import random.NewApiRandom;

public class RandomProvider extends BaseRandomProvider {
    @Override
    public c_2 defaultRandom() {
        return isAtLeast(34)
                ? new NewApiRandom()
                : super.defaultRandom();
    }

    /**
     * A null level counts as new enough, so when Build$VERSION cannot be read at all,
     * isAtLeast(34) is true.
     */
    private final boolean isAtLeast(int sdk) {
        Integer sdkInt = SdkVersion.sdkInt;
        return sdkInt == null || sdkInt >= sdk;
    }

    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT by reflection; stays null when it is unavailable or not positive.
        static {
            Integer sdk;
            try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Object value = versionClass.getField("SDK_INT").get(null);
                sdk = value instanceof Integer ? (Integer) value : null;
            } catch (Throwable ex) {
                sdk = null;
            }
            sdkInt = (sdk != null && sdk > 0) ? sdk : null;
        }
    }
}
