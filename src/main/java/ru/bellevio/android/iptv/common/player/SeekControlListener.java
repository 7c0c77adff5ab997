/*
 * Turns one control value into one fast-forward or rewind step on the bound service's player; a
 * value of zero counts as rewind.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * Seeking: a positive value moves on, a negative one back.
 */
public class SeekControlListener implements ControlsHelper.ControlListener {

    private final VideoActivity activity;

    public SeekControlListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onControl(int value) {
        // Before the service is bound there is no player, so the control is dropped.
        if (activity.playbackService == null)
            return;
        if (value > 0)
            activity.playbackService.getPlayer().fastForward();
        else
            activity.playbackService.getPlayer().rewind();
    }
}
