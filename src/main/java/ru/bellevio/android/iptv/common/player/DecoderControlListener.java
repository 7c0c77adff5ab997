/*
 * Runs from the decoder menu item. It flips the hardware_acceleration preference, starting from
 * the value the service's options report, then replays the current media with start set so the new
 * setting is used.
 */
package ru.bellevio.android.iptv.common.player;

import android.preference.PreferenceManager;

/**
 * The decoder item: switches between hardware and software decoding and plays the stream again.
 */
public class DecoderControlListener implements ControlsHelper.ControlListener {

    private final VideoActivity activity;

    public DecoderControlListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onControl(int value) {
        PlaybackService service = activity.playbackService;
        // Without a bound service or current media there is nothing to replay, so the preference
        // stays as it is.
        if (service == null || service.getCurrentMedia() == null)
            return;
        boolean hardware = service.getOptions().isHardwareAcceleration();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("hardware_acceleration", !hardware).apply();
        service.play(service.getCurrentMedia(), true);
    }
}
