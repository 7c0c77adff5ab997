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

    // Player engine (PlaybackService, LibVlcPlayer)

    /** Decode video in hardware where the device can. */
    public boolean isHardwareAcceleration() {
        return preferences.getBoolean("hardware_acceleration", true);
    }

    /** The HTTP user agent for channels that name none; the system's by default. */
    public String getUserAgent() {
        String agent = preferences.getString("user_agent", "");
        return agent.isEmpty() ? System.getProperty("http.agent", "") : agent;
    }
}
