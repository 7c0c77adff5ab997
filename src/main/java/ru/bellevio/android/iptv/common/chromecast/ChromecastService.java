package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.j;
import com.google.android.gms.cast.framework.l;

/**
 * The app's view of the cast session: whether one is connected, to which device, and who hears of
 * it starting and ending.
 */
public class ChromecastService {

    private static final ChromecastService instance = new ChromecastService();

    public static ChromecastService getInstance(Context context) {
        return instance;
    }

    public boolean isConnected() {
        return j.getCurrentSession() != null;
    }

    public String getDeviceName() {
        j session = j.getCurrentSession();
        return session == null ? null : session.getDeviceName();
    }

    /** With notifyConnected, a listener added during a session hears of it at once. */
    public void addSessionListener(l listener, boolean notifyConnected) {
        j.addListener(listener);
        j session = j.getCurrentSession();
        if (notifyConnected && session != null) listener.a(session, session.getSessionId());
    }

    public void removeSessionListener(l listener) {
        j.removeListener(listener);
    }
}
