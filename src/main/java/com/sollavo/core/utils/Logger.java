/*
 * Sends each message to Android's log under one tag and also appends it to an in-memory log that
 * getAppLog returns. Each appended line holds a millisecond timestamp, a level letter and the
 * message.
 */
package com.sollavo.core.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Sollavo";
    private static final int MAX_LOG_CHARS = 100000;
    private static final StringBuilder appLog = new StringBuilder();

    public static void logD(String message) {
        Log.d(TAG, message);
        append("D", message);
    }

    public static void logE(String message) {
        Log.e(TAG, message);
        append("E", message);
    }

    public static void logE(String message, Throwable t) {
        Log.e(TAG, message, t);
        append("E", message + " " + Log.getStackTraceString(t));
    }

    // The app log kept in memory, sent with a problem report
    public static synchronized String getAppLog() {
        return appLog.toString();
    }

    /**
     * Synchronized together with getAppLog, so a reader never sees the buffer between an append
     * and its trim.
     */
    private static synchronized void append(String level, String message) {
        appLog.append(System.currentTimeMillis()).append(' ').append(level).append(' ').append(message).append('\n');
        // The trim keeps only the newest 100000 characters. At 100050 characters the first 50 are
        // deleted, which can cut the oldest kept line short.
        if (appLog.length() > MAX_LOG_CHARS) {
            appLog.delete(0, appLog.length() - MAX_LOG_CHARS);
        }
    }
}
