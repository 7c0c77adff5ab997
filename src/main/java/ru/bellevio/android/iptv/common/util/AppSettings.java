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

    // Channel list: sort modes, reload flag and the list switches it reads.

    /** The orders a channel list can be sorted in; Manual is the favourites' own order. */
    public enum SortMode { Manual, Number, Name, Url }

    /** The sort mode saved for the favourites list or the full list; only favourites sort manually. */
    public SortMode getSortMode(boolean favoritesOnly) {
        String name = preferences.getString(favoritesOnly ? "sort_mode_favorites" : "sort_mode", null);
        SortMode mode = name != null ? SortMode.valueOf(name)
                : favoritesOnly ? SortMode.Manual : SortMode.Number;
        return mode == SortMode.Manual && !favoritesOnly ? SortMode.Number : mode;
    }

    public void saveSortMode(SortMode mode, boolean favoritesOnly) {
        preferences.edit().putString(favoritesOnly ? "sort_mode_favorites" : "sort_mode", mode.name()).apply();
    }

    /** Set when the channel rows changed without a provider notification, so lists query again. */
    public boolean isChannelsReloadRequired() {
        return preferences.getBoolean("channels_reload_required", false);
    }

    public boolean isHideParentalLockChannels() {
        return preferences.getBoolean("hide_parental_lock_channels", false);
    }

    public boolean isTvMode() {
        return preferences.getBoolean("tv_mode", false);
    }
}
