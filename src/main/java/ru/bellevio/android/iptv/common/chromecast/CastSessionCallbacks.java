/*
 * Empty session start and end handlers, so a listener overrides only the events it cares about.
 */
package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * A cast session listener that ignores what it does not override.
 */
public class CastSessionCallbacks implements SessionManagerListener<CastSession> {
    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
    }
}
