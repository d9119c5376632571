/*
 * Static logging over android.util.Log. Each public method maps to a level (0 debug, 1 info, 2
 * warn, 3 error, 4 verbose), and nothing is written unless debug is true.
 */
package com.fc.share.util;

import android.util.Log;

/**
 * Logger 日志打印工具类
 */
public class Logger {

    public static boolean debug = false;

    public static void logDebug(String tag, String msg) {
        log(tag, msg, 0);
    }

    private static void log(String tag, String msg, int level) {
        if (debug) {
            if (msg.length() > 800) {
                logLong(tag, msg, level);
                return;
            }
            logWithLevel(tag, msg, level);
        }
    }

    public static void logError(String tag, String msg) {
        log(tag, msg, 3);
    }

    /**
     * Splits the message into 800-character pieces, in order, each with the same tag and level.
     * Example: 1700 characters log as 0–800, 800–1600 and 1600–1700.
     */
    private static void logLong(String tag, String msg, int level) {
        int start = 0;
        while (start < msg.length() - 1) {
            int end = start + 800;
            if (end >= msg.length() - 1) {
                end = msg.length();
            }
            logWithLevel(tag, msg.substring(start, end), level);
            start = end;
        }
    }

    public static void logInfo(String tag, String msg) {
        log(tag, msg, 1);
    }

    private static void logWithLevel(String tag, String msg, int level) {
        if (level == 0) {
            Log.d(tag, msg);
        } else if (level == 1) {
            Log.i(tag, msg);
        } else if (level == 2) {
            Log.w(tag, msg);
        } else if (level == 3) {
            Log.e(tag, msg);
        } else if (level == 4) {
            Log.v(tag, msg);
        } else {
            // Unknown levels fall back to debug.
            Log.d(tag, msg);
        }

    }

    public static void logVerbose(String tag, String msg) {
        log(tag, msg, 4);
    }

    public static void logWarn(String tag, String msg) {
        log(tag, msg, 2);
    }
}
