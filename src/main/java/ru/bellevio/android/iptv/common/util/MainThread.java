/*
 * Queues a runnable on the main looper; it runs later, even when posted from the main thread.
 */
package ru.bellevio.android.iptv.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread.
 */
public class MainThread {

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
