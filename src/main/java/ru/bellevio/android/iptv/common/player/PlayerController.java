/*
 * Lists the player operations that screens and controls call: volume, fitting the video, stepping
 * back and forward, play and pause, and track choice. The track lists are untyped, and the indices
 * passed to setAudioTrack and setSubtitleTrack are positions in those lists.
 */
package ru.bellevio.android.iptv.common.player;

import java.util.List;

import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.player.state.DisplayState;

/**
 * The player as the screens drive it.
 */
public interface PlayerController {

    interface Display {
        DisplayState getState();
    }

    void volumeUp();

    void volumeDown();

    boolean isVolumeControlEnabled();

    /** The window changed size: the video is fitted again. */
    void onDisplayChanged();

    void setScale(float scale);

    void setAspectRatio(DecoderMode.DecoderListener ratio);

    Display getDisplay();

    /** The video's size and decoder as text, or null before video shows. */
    String getMediaInfo();

    void rewind();

    void fastForward();

    void perform(PlayerAction.PlaybackEvent event);

    PlayerTaskQueue getTaskQueue();

    List getAudioTracks();

    List getSubtitleTracks();

    void setAudioTrack(int index);

    void setSubtitleTrack(int index);
}
