/*
 * Two getters that a progress display can poll; a length of 0 means there is no end to measure the
 * time against.
 */
package ru.bellevio.android.iptv.common.player.progress;

/**
 * Where playback is: time and length in ms (length 0 for a live stream).
 */
public interface ProgressProvider {
    long getTime();

    long getLength();
}
