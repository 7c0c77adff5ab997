/* Stand-in of the Cast SDK (play-services-cast-framework): the remote media client. */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaStatus;

/**
 * The device's player: its status and player state.
 */
public class RemoteMediaClient {

    private MediaStatus status;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private Runnable listener;

    public MediaStatus getMediaStatus() {
        return status;
    }

    public int getPlayerState() {
        return playerState;
    }

    public void play() {
        // Takes effect at once here, whereas the real client sends a request and returns a
        // PendingResult.
        setStatus(status, MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        setStatus(status, MediaStatus.PLAYER_STATE_PAUSED);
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
