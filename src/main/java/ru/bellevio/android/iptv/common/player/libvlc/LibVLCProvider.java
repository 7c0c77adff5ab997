/*
 * Creates the shared instance lazily under the class lock, so concurrent first calls still make
 * only one. It is built from the application context rather than the caller's context.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;

import org.videolan.libvlc.LibVLC;

/**
 * The process's one LibVLC instance, made on first use.
 */
class LibVLCProvider {

    private static LibVLC libVLC;

    static synchronized LibVLC get(Context context) {
        if (libVLC == null) libVLC = new LibVLC(context.getApplicationContext());
        return libVLC;
    }
}
