/* Stand-in of the Cast SDK (play-services-cast-framework): the cast session and its manager. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.d_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session with a cast device. None is connected until a caller starts one.
 */
public class j {

    private static volatile j current;
    private static final List<l> listeners = new CopyOnWriteArrayList<>();

    private final String deviceName;
    private final d_2 client = new d_2();

    public j(String deviceName) {
        this.deviceName = deviceName;
    }

    public static j getCurrentSession() {
        return current;
    }

    public static void addListener(l listener) {
        listeners.add(listener);
    }

    public static void removeListener(l listener) {
        listeners.remove(listener);
    }

    public void start() {
        current = this;
        for (l listener : listeners) listener.a(this, getSessionId());
    }

    public void end(int error) {
        current = null;
        for (l listener : listeners) listener.c(this, error);
    }

    public String getSessionId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public String getDeviceName() {
        return deviceName;
    }

    public d_2 getRemoteMediaClient() {
        return client;
    }
}
