/*
 * Names the engines a player can use; LIBVLC is the only one.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

/**
 * The engine a player plays with.
 */
public enum CastPlayerType {
    LIBVLC
}
