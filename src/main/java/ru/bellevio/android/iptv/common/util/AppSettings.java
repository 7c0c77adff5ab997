package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;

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

    // The player screen's own state.

    private static Listener listener;

    /**
     * Saves the request being played. The one saved before, when of another channel, becomes the
     * last channel (what the last-channel key goes back to).
     */
    public void setLastRequest(PlaybackRequest request) {
        long playlist = request.getPlaylist();
        int channel = request.getChannel().getNumber();
        SharedPreferences.Editor editor = preferences.edit();
        if (preferences.contains("current_channel") && (playlist != preferences.getLong("current_channel_playlist", -1)
                || channel != preferences.getInt("current_channel", -1))) {
            editor.putLong("last_channel_playlist", preferences.getLong("current_channel_playlist", -1))
                    .putInt("last_channel", preferences.getInt("current_channel", -1));
        }
        editor.putLong("current_channel_playlist", playlist).putInt("current_channel", channel).apply();
    }

    /** The stream played before the current one and where it was left. */
    public void setLastPlayed(String source, long position) {
        preferences.edit().putString("last_played", source).putLong("last_played_position", position).apply();
    }

    /** The playlist of the last channel, -1 for none. */
    public long getLastChannelPlaylist() {
        return preferences.getLong("last_channel_playlist", -1);
    }

    /** The number of the last channel, -1 for none. */
    public int getLastChannel() {
        return preferences.getInt("last_channel", -1);
    }

    /** Told of every change of the settings; one at a time. */
    public interface Listener extends SharedPreferences.OnSharedPreferenceChangeListener {
    }

    /** Replaces the current listener; null removes it. */
    public void setListener(Listener l) {
        if (listener != null)
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
        listener = l;
        if (l != null)
            preferences.registerOnSharedPreferenceChangeListener(l);
    }

    public Listener getCurrentListener() {
        return listener;
    }
}
