package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.provider.ChannelSettingsProvider;

/**
 * A subtitles track picked from the menu: the player takes it and the channel keeps it for next time.
 */
public class SubtitlesControlListener implements ControlsHelper.ControlListener {

    private final VideoActivity activity;

    public SubtitlesControlListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onControl(int index) {
        PlaybackService service = activity.playbackService;
        MediaSource media = service == null ? null : service.getCurrentMedia();
        if (media == null)
            return;
        PlayerController player = service.getPlayer();
        player.setSubtitleTrack(index);
        new ChannelSettingsProvider(activity).update(media.getRequest().getChannelKey(), "subtitles_track", index);
        activity.onSubtitleSelected(String.valueOf(player.getSubtitleTracks().get(index)));
    }
}
