/*
 * Prepares a MediaSource for opening by making sure its channel carries a user agent, copying the
 * channel and request when it has none.
 */
package ru.bellevio.android.iptv.common.source;

import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;
import ru.bellevio.android.iptv.common.util.AppSettings;

/**
 * Makes the media a player opens from the media asked for.
 */
public class MediaSourceFactory {

    /**
     * The same stream, opened with the channel's own user agent or, lacking one, the system's. A
     * cast device is reached by the same stream, so cast changes nothing here.
     */
    public static MediaSource create(MediaSource source, AppSettings options, boolean cast) {
        Channel channel = source.getChannel();
        // A channel with its own user agent is returned as the same instance, unchanged.
        if (channel.getUserAgent() != null) return source;
        // Otherwise the channel is copied with every field kept except the user agent, which comes
        // from the http.agent system property.
        Channel opened = new Channel(channel.getId(), channel.getPlaylistId(), channel.getNumber(),
                channel.getName(), channel.getUrl(), channel.getLogo(), System.getProperty("http.agent", ""),
                channel.getTrackSettings());
        // The referer is not a constructor argument, so it has to be copied separately or the
        // opened stream would lose it.
        opened.setHttpReferer(channel.getHttpReferer());
        PlaybackRequest request = source.getRequest();
        // The request is rebuilt around the copy with the same position, video settings, category
        // and favorites flag, and the URI is kept.
        return new MediaSource(source.getUri(), new PlaybackRequest(opened, request.getPosition(),
                request.getDecoderMode(), request.getCategory(), request.isFavoritesOnly()));
    }
}
