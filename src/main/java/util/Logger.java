/*
 * Every method is static and writes through android.util.Log under the caller's tag. log behaves
 * like info, and d, i and e only forward to debug, info and error, so they obey the same switch.
 * Each message passes through String.valueOf, so a null message is written as "null".
 */
package util;

import android.util.Log;

/**
 * The SDK's log. Debug and info lines are written only after setDebug(true); warnings and errors
 * always.
 */
public class Logger {

    private static boolean debug = false;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String tag, String msg) {
        if (debug) Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        if (debug) Log.i(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        if (debug) Log.i(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
