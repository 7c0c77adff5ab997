package ru.bellevio.android.iptv.common.provider;

import android.net.Uri;

/**
 * The provider's URIs, built from the authority that IptvProvider is registered under.
 */
public class IptvContract {

    /** Set by IptvProvider.attachInfo. */
    public static Uris uris;

    public static class Uris {
        private final Uri base;

        public Uris(final String authority) {
            base = Uri.parse("content://" + authority);
        }

        public Uri channelsUri() {
            return Uri.withAppendedPath(base, "channels");
        }

        public Uri channelPreferencesUri() {
            return Uri.withAppendedPath(base, "channel_preferences");
        }

        public Uri importExportUri() {
            return Uri.withAppendedPath(base, "channel_preferences_import_export");
        }

        public Uri videoPreferencesUri() {
            return Uri.withAppendedPath(base, "video_preferences");
        }

        public Uri tvgUri() {
            return Uri.withAppendedPath(base, "tvg_sources");
        }
    }

    /** The rows of the preferences URI: the app settings as id, key and value. */
    public static class UserPreferences {
        public static final String[] COLUMNS = {"_id", "key", "value"};
    }
}
