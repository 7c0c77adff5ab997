/*
 * Two values that VoutCallback sets on the player: Showing when video appears, and Hidden when it
 * ends or the surfaces go.
 */
package ru.bellevio.android.iptv.common.player.state;

/**
 * Whether the player's video is on screen.
 */
public enum DisplayState {
    Hidden, Showing
}
