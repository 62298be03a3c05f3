package com.api.utils;

/**
 * android.util.Log for the library's errors. Callers often pass an exception's message, which can
 * be null; Android's Log rejects a null message, so it is logged as the text "null".
 */
public final class Log {

    private Log() {

    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * Same null handling as the two-argument form; the throwable is handed on unchanged.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(msg), throwable);
    }
}
