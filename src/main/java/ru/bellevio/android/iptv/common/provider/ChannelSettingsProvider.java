/*
 * Stores one video preference column per call for a channel, writing through the content resolver
 * to the video_preferences URI. Both update overloads put that single column into ContentValues
 * and share one write path. The write updates the row whose url matches and inserts a new row when
 * none did.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Writes a channel's video preferences: its row of video_preferences, keyed by the channel's URL.
 */
public class ChannelSettingsProvider {

    private final ContentResolver resolver;

    public ChannelSettingsProvider(Context context) {
        resolver = context.getContentResolver();
    }

    public void update(String channelKey, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        write(channelKey, values);
    }

    public void update(String channelKey, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        write(channelKey, values);
    }

    /** Updates the channel's row, else inserts one. */
    private void write(String url, ContentValues values) {
        Uri uri = IptvContract.uris.videoPreferencesUri();
        if (resolver.update(uri, values, "url=?", new String[]{url}) == 0) {
            // The url is added only for the insert, which needs it to key the new row. Example:
            // the first scale change for a channel updates 0 rows and inserts scale and url; later
            // changes update that row.
            values.put("url", url);
            resolver.insert(uri, values);
        }
    }
}
