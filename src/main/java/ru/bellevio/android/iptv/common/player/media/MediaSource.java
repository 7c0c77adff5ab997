/*
 * Pairs a stream URI with the PlaybackRequest it came from, and can build one from an incoming
 * intent. fromIntent looks the data URI up in the channels table through the provider. A matching
 * row supplies the channel and its video settings; otherwise a bare channel is made from the URI
 * itself. Channel, position and start time are all read through the held request.
 */
package ru.bellevio.android.iptv.common.player.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.provider.IptvContract;

/**
 * A playable stream: its URI and the request it was made for.
 */
public class MediaSource {

    private final Uri uri;
    private final PlaybackRequest request;

    public MediaSource(Uri uri, PlaybackRequest request) {
        this.uri = uri;
        this.request = request;
    }

    public MediaSource(PlaybackRequest request) {
        // The URI is parsed from the channel's URL, so the two stay the same string.
        this(Uri.parse(request.getSource()), request);
    }

    /**
     * The stream of the intent's data URI. Its channel, user agent, track and video settings come
     * from the channel database where a channel has that URL; extras "http_referer" and "position"
     * are taken as given.
     */
    public static MediaSource fromIntent(Intent intent, Context context) {
        Uri uri = intent == null ? null : intent.getData();
        // An intent without a data URI yields null rather than a source.
        if (uri == null) return null;
        Channel channel = null;
        DecoderMode mode = new DecoderMode(100, DecoderMode.DecoderListener.DEFAULT);
        // IptvContract.uris is null until the provider sets it; in that case the lookup is skipped
        // and the defaults stay.
        if (IptvContract.uris != null) {
            try (Cursor cursor = context.getContentResolver().query(IptvContract.uris.channelsUri(),
                    null, "channels.url=?", new String[]{uri.toString()}, null)) {
                // Only the first row is used when several channels share the URL.
                if (cursor != null && cursor.moveToFirst()) {
                    channel = Channel.fromCursor(cursor);
                    mode = DecoderMode.fromCursor(cursor);
                }
            }
        }
        if (channel == null) {
            // The fallback has id and playlist id -1, number 0 and track settings -1, -1, and
            // takes its name from the last path segment, e.g. news.m3u8 for .../live/news.m3u8.
            channel = new Channel(-1, -1, 0, uri.getLastPathSegment(), uri.toString(), null, null,
                    new Channel.TrackSettings(-1, -1));
        }
        channel.setHttpReferer(intent.getStringExtra("http_referer"));
        // The position defaults to -1, the stream's own start. An intent request has no category
        // and is not favorites-only.
        return new MediaSource(uri, new PlaybackRequest(channel, intent.getLongExtra("position", -1),
                mode, null, false));
    }

    public Uri getUri() {
        return uri;
    }

    public PlaybackRequest getRequest() {
        return request;
    }

    public Channel getChannel() {
        return request.getChannel();
    }

    /** Where playback starts, in ms; -1 for the stream's own start. */
    public long getStartTime() {
        return request.getPosition();
    }
}
