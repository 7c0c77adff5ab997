/* Stand-in of the Cast SDK (play-services-cast-framework): the remote media client. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaStatus;

/**
 * The device's player: its status ({@code i}) and player state ({@code e}: 1 idle, 2 playing,
 * 3 paused, 4 buffering).
 */
public class d_2 {

    private MediaStatus status;
    private int playerState = 1;
    private Runnable listener;

    public MediaStatus i() {
        return status;
    }

    public int e() {
        return playerState;
    }

    public void play() {
        setStatus(status, 2);
    }

    public void pause() {
        setStatus(status, 3);
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    /** The device reports a new status. */
    public void setStatus(MediaStatus status, int playerState) {
        this.status = status;
        this.playerState = playerState;
        if (listener != null) listener.run();
    }
}
