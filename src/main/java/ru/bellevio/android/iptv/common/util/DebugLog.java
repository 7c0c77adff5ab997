/*
 * Writes a message at debug level to the Android log under a tag.
 */
package ru.bellevio.android.iptv.common.util;

import android.util.Log;

/**
 * Debug-level log lines.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
