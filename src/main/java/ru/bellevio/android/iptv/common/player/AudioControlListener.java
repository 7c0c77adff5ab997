/*
 * A track listener for the audio group of the options menu, built with its flag set to true.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * An audio track picked from the menu.
 */
public class AudioControlListener extends TrackControlListener {

    public AudioControlListener(VideoActivity activity) {
        super(activity, true);
    }
}
