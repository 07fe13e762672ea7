/*
 * Static wrappers that pass tag and message straight to android.util.Log: d, debug, log and print
 * write at debug level, info at info level, and e, error and logException at error level.
 */
package app.base.util;

import android.util.Log;

/**
 * Logging over android.util.Log. The callers use several names for the same levels.
 */
public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void print(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Log.e appends the throwable's stack trace to the entry, so pass the caught exception rather
     * than only its message.
     */
    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void logException(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
