package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences under the keys its screens use.
 */
public class AppSettings {

    private final SharedPreferences preferences;

    private AppSettings(final Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppSettings get(final Context context) {
        return new AppSettings(context);
    }

    public boolean useProxy() {
        return preferences.getBoolean("proxy_use", false);
    }

    /** Favourites and sort order are kept by channel name, else by channel URL. */
    public boolean isChannelPreferencesByName() {
        return preferences.getBoolean("match_favorites", true);
    }
}
