/*
 * Called when the toggle becomes unchecked. Without a bound service the press does nothing;
 * otherwise the player gets a PLAY event. The value is ignored.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * The play button: asks the player to play.
 */
public class PlayControlListener implements ControlsHelper.ControlListener {

    private final VideoActivity activity;

    public PlayControlListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onControl(int value) {
        if (activity.playbackService != null)
            activity.playbackService.getPlayer().perform(PlayerAction.PlaybackEvent.PLAY);
    }
}
