/*
 * The coarse state that PlayerController derives from posted PlayerStates; isPlaying is true only
 * for Playing, not for Loading or Paused.
 */
package ru.bellevio.android.iptv.common.player.state;

/**
 * Where the player is between load and stop, as the posted states leave it.
 */
public enum PlaybackState {
    Idle, Loading, Playing, Paused;

    public boolean isPlaying() {
        return this == Playing;
    }
}
