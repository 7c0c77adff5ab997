/*
 * Binds TrackControlListener to subtitles by passing false as its audio flag.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * A subtitle track picked from the menu.
 */
public class SubtitlesControlListener extends TrackControlListener {

    public SubtitlesControlListener(VideoActivity activity) {
        super(activity, false);
    }
}
