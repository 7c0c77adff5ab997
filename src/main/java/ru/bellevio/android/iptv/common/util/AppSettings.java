package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences under the keys its screens use.
 */
public class AppSettings {

    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences preferences;

    private AppSettings(final Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** One instance for the application, so values kept in memory are shared by every caller. */
    public static synchronized AppSettings get(final Context context) {
        final Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppSettings(app);
        }
        return instance;
    }

    public boolean useProxy() {
        return preferences.getBoolean("proxy_use", false);
    }

    /** Favourites and sort order are kept by channel name, else by channel URL. */
    public boolean isChannelPreferencesByName() {
        return preferences.getBoolean("match_favorites", true);
    }
}
