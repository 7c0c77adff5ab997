/*
 * The callback that PlayerController calls once for every state posted to it, whatever that state
 * is.
 */
package ru.bellevio.android.iptv.common.player.state;

/**
 * Told of each state the player posts.
 */
public interface PlayerListener {
    void onStateChanged(PlayerState state);
}
