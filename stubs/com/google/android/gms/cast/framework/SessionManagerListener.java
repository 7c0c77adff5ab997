/* Stand-in of the Cast SDK (play-services-cast-framework): the session listener. */
package com.google.android.gms.cast.framework;

/**
 * Told when a cast session starts and ends.
 */
public interface SessionManagerListener<T> {
    /**
     * The real listener also declares starting, resuming, suspended and failure callbacks.
     */
    void onSessionStarted(T session, String sessionId);

    void onSessionEnded(T session, int error);
}
