/*
 * When run, it shows the text through showInfo in vertical-bar mode, with the other arguments
 * fixed. It then sets the activity's progress bar to the value and makes the bar visible.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * Shows a value the user changed (volume, brightness) as the player's overlay text.
 */
public class OverlayTextRunnable implements Runnable {

    private final VideoActivity activity;
    private final String text;
    private final int value;

    public OverlayTextRunnable(VideoActivity activity, String text, int value) {
        this.activity = activity;
        this.text = text;
        this.value = value;
    }

    @Override
    public void run() {
        activity.showInfo(text, 1000, 36, VideoActivity.OverlayMode.VERTICAL_BAR);
        activity.progressBar.setProgress(value);
        activity.progressBar.setVisibility(android.view.View.VISIBLE);
    }
}
