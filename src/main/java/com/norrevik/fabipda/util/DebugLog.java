/*
 * Static logging entry points that take a tag and a message; info forwards to logInfo, while debug
 * and log both forward to logDebug, so the three aliases share those two methods' bodies.
 */
package com.norrevik.fabipda.util;

public class DebugLog {
    public static void logError(String TAG, String message) {
    }

    public static void logWarning(String TAG, String message) {
    }

    public static void logDebug(String TAG, String message) {
    }

    public static void logInfo(String TAG, String message) {
    }

    public static void info(String TAG, String message) {
        logInfo(TAG, message);
    }

    public static void debug(String TAG, String message) {
        logDebug(TAG, message);
    }

    public static void log(String TAG, String message) {
        logDebug(TAG, message);
    }
}
