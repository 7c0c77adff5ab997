/*
 * A chosen track index is first applied to the current player, then saved under the channel's key
 * in the channel settings, then reported to the activity by name. The audio flag selects the audio
 * or the subtitle call at every one of these steps.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.provider.ChannelSettingsProvider;

/**
 * An audio or subtitle track picked from the menu: the player takes it and the channel keeps it for
 * next time.
 */
abstract class TrackControlListener implements ControlsHelper.ControlListener {

    private final VideoActivity activity;
    private final boolean audio;

    TrackControlListener(VideoActivity activity, boolean audio) {
        this.activity = activity;
        this.audio = audio;
    }

    @Override
    public void onControl(int index) {
        PlaybackService service = activity.playbackService;
        // With no bound service or no current media there is nothing to apply or save, so the pick
        // is ignored.
        MediaSource media = service == null ? null : service.getCurrentMedia();
        if (media == null)
            return;
        PlayerController player = service.getPlayer();
        if (audio)
            player.setAudioTrack(index);
        else
            player.setSubtitleTrack(index);
        // The column names are the same ones Channel.fromCursor reads into TrackSettings, so a
        // later read of the channel's row carries this index back.
        new ChannelSettingsProvider(activity).update(media.getRequest().getChannelKey(),
                audio ? "audio_track" : "subtitles_track", index);
        // The name is the list entry at the chosen index, converted to text; String.valueOf turns
        // a null entry into the word null.
        String name = String.valueOf((audio ? player.getAudioTracks() : player.getSubtitleTracks()).get(index));
        if (audio)
            activity.onAudioSelected(name);
        else
            activity.onSubtitleSelected(name);
    }
}
