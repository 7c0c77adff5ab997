/*
 * Immutable record of one play request. The stream URL, channel key, channel id and playlist id
 * are all read through the held Channel rather than stored separately, so they always agree with
 * it.
 */
package ru.bellevio.android.iptv.common.player.media;

import ru.bellevio.android.iptv.common.player.channel.Channel;

/**
 * What the user asked to play: a channel of a playlist (or a bare stream), from a position, with
 * the channel's video settings and the list it was picked from.
 */
public class PlaybackRequest {

    private final Channel channel;
    private final long position;
    private final DecoderMode decoderMode;
    private final String category;
    private final boolean favoritesOnly;

    public PlaybackRequest(Channel channel, long position, DecoderMode decoderMode, String category,
                           boolean favoritesOnly) {
        this.channel = channel;
        this.position = position;
        this.decoderMode = decoderMode;
        this.category = category;
        this.favoritesOnly = favoritesOnly;
    }

    public Channel getChannel() {
        return channel;
    }

    /** The stream URL. */
    public String getSource() {
        return channel.getUrl();
    }

    /** The start position in ms, -1 for none. */
    public long getPosition() {
        return position;
    }

    public DecoderMode getDecoderMode() {
        return decoderMode;
    }

    /** The key of the channel's row in video_preferences: its URL. */
    public String getChannelKey() {
        return channel.getUrl();
    }

    public long getChannelId() {
        return channel.getId();
    }

    public long getPlaylistId() {
        return channel.getPlaylistId();
    }

    public String getCategory() {
        return category;
    }

    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    /**
     * Two requests count as the same channel only when both the channel id and the URL match; a
     * null argument gives false. Bare streams made from intents all have id -1, so they differ by
     * URL alone.
     */
    public boolean isSameChannel(PlaybackRequest other) {
        return other != null && other.getChannelId() == getChannelId()
                && getSource().equals(other.getSource());
    }
}
