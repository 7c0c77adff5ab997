/*
 * Clears custom channel logos with a single provider update over the channel preferences URI.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentValues;
import android.content.Context;

/**
 * The channels' custom logos (logo_uri of the channel preferences), changed through IptvProvider.
 */
public class CustomIconsRepository {

    private final Context context;

    public CustomIconsRepository(final Context context) {
        this.context = context;
    }

    /** Drops every custom logo, so that the channels show their playlist logos again. */
    public void clearCustomIcons() {
        final ContentValues values = new ContentValues();
        // Only rows that have a logo are touched, and only logo_uri is written, so their other
        // preferences, such as favorites, are kept.
        values.putNull("logo_uri");
        context.getContentResolver().update(IptvContract.uris.channelPreferencesUri(), values,
                "logo_uri IS NOT NULL", null);
    }
}
