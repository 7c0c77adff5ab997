/* Stand-in of the Cast SDK (play-services-cast-framework): the cast session and its manager. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A session with a cast device. None is connected until a caller starts one.
 */
public class CastSession {

    private static volatile CastSession current;
    private static final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();

    private final String deviceName;
    private final RemoteMediaClient client = new RemoteMediaClient();

    public CastSession(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * In the Cast SDK the current session comes from SessionManager, not from a static here. In
     * this stub it stays null until start() is called.
     */
    public static CastSession getCurrentSession() {
        return current;
    }

    public static void addListener(SessionManagerListener<CastSession> listener) {
        listeners.add(listener);
    }

    public static void removeListener(SessionManagerListener<CastSession> listener) {
        listeners.remove(listener);
    }

    public void start() {
        current = this;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(this, getSessionId());
    }

    public void end(int error) {
        current = null;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(this, error);
    }

    /**
     * In this stub the id is the object's identity hash in hex.
     */
    public String getSessionId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public String getDeviceName() {
        return deviceName;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }
}
