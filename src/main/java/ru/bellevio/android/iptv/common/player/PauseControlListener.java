/*
 * Called when the toggle becomes checked. Without a bound service the press does nothing;
 * otherwise the player gets a PAUSE event. The value is ignored.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * The pause button: asks the player to pause.
 */
public class PauseControlListener implements ControlsHelper.ControlListener {

    private final VideoActivity activity;

    public PauseControlListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onControl(int value) {
        if (activity.playbackService != null)
            activity.playbackService.getPlayer().perform(PlayerAction.PlaybackEvent.PAUSE);
    }
}
