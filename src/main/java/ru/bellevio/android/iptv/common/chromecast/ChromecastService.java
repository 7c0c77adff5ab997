/*
 * Wraps the current cast session behind one shared instance: connection and device name are read
 * from the session at each call, and listeners are registered with CastSession so they hear
 * sessions start and end.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * The app's view of the cast session: whether one is connected, to which device, and who hears of
 * it starting and ending.
 */
public class ChromecastService {

    private static final ChromecastService instance = new ChromecastService();

    /**
     * The context is not used; every caller gets the same instance.
     */
    public static ChromecastService getInstance(Context context) {
        return instance;
    }

    public boolean isConnected() {
        return CastSession.getCurrentSession() != null;
    }

    public String getDeviceName() {
        CastSession session = CastSession.getCurrentSession();
        return session == null ? null : session.getDeviceName();
    }

    /** With notifyConnected, a listener added during a session hears of it at once. */
    public void addSessionListener(SessionManagerListener<CastSession> listener, boolean notifyConnected) {
        CastSession.addListener(listener);
        CastSession session = CastSession.getCurrentSession();
        // A listener added mid-session thus starts from the same event as one added earlier.
        if (notifyConnected && session != null) listener.onSessionStarted(session, session.getSessionId());
    }

    public void removeSessionListener(SessionManagerListener<CastSession> listener) {
        CastSession.removeListener(listener);
    }
}
