/* Stand-in of the Cast SDK (play-services-cast-framework): its precondition checks. */
package com.google.android.gms.cast.framework;

import android.os.Looper;

/**
 * Checks that a call comes from the main thread.
 */
public class h {
    public static void a(String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException(message);
    }
}
