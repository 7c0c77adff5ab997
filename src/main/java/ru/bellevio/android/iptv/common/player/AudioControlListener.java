package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.provider.ChannelSettingsProvider;

/**
 * A audio track picked from the menu: the player takes it and the channel keeps it for next time.
 */
public class AudioControlListener implements ControlsHelper.ControlListener {

    private final VideoActivity activity;

    public AudioControlListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onControl(int index) {
        PlaybackService service = activity.playbackService;
        MediaSource media = service == null ? null : service.getCurrentMedia();
        if (media == null)
            return;
        PlayerController player = service.getPlayer();
        player.setAudioTrack(index);
        new ChannelSettingsProvider(activity).update(media.getRequest().getChannelKey(), "audio_track", index);
        activity.onAudioSelected(String.valueOf(player.getAudioTracks().get(index)));
    }
}
