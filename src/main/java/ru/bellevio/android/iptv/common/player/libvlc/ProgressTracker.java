/*
 * Keeps the player's last time and length in volatile fields, so a reader on another thread sees
 * the latest values; reset sets both to 0.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import ru.bellevio.android.iptv.common.player.progress.ProgressProvider;

/**
 * The time and length the player last reported.
 */
class ProgressTracker implements ProgressProvider {

    private volatile long time;
    private volatile long length;

    void reset() {
        time = 0;
        length = 0;
    }

    void setTime(long time) {
        this.time = time;
    }

    void setLength(long length) {
        this.length = length;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public long getLength() {
        return length;
    }
}
