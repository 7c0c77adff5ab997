/*
 * Wraps the activity's hideInfo in a Runnable so that it can be posted or scheduled.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * Hides the player's overlay text.
 */
public class HideOverlayRunnable implements Runnable {

    private final VideoActivity activity;

    public HideOverlayRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideInfo();
    }
}
