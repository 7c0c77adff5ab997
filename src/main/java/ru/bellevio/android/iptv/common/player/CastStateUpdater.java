/*
 * Serves as a callback that receives the bound playback service. It reads the channel logo of the
 * current media and, only while the cast connection is up, shows it as the overlay background.
 * When there is no media or no logo, the background image is cleared.
 */
package ru.bellevio.android.iptv.common.player;

import android.net.Uri;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.media.MediaSource;

/**
 * Keeps the cast overlay in step with the service: while casting, its background shows the logo of
 * the channel being cast.
 */
public class CastStateUpdater implements Consumer<PlaybackService> {

    private final VideoActivity activity;

    public CastStateUpdater(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService service) {
        MediaSource media = service.getCurrentMedia();
        String logo = media == null ? null : media.getChannel().getLogo();
        if (activity.chromecastService != null && activity.chromecastService.isConnected())
            activity.overlayBackgroundImage.setImageURI(logo == null ? null : Uri.parse(logo));
    }
}
