/*
 * Reads and writes the app's settings in the default SharedPreferences, from player options and
 * list sort modes to the record of the current and last channel. Callers get the one instance
 * through get, which rebuilds it only when a different application context is passed, so every
 * getter reads the same preferences object. Getters read the stored value on each call and fall
 * back to fixed defaults. Enum settings are stored by constant name and parsed by getEnum.
 * setLastRequest and setLastPlayed keep the player screen's state, and setListener keeps one
 * change listener in a static field shared by every instance.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;

/**
 * The app's settings, kept in the default SharedPreferences under the keys its screens use.
 */
public class AppSettings {

    /**
     * The shared instance, replaced when get is handed a different application context.
     */
    private static AppSettings instance;

    /**
     * Always an application context, because get passes getApplicationContext; get compares it by
     * identity to decide whether to rebuild.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private AppSettings(final Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** One instance for the application, so values kept in memory are shared by every caller. */
    public static synchronized AppSettings get(final Context context) {
        // Comparing application contexts rather than the caller's own context keeps one instance
        // for every activity and service of the application.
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

    // Player settings, under the keys of res/xml/player_settings.xml.

    /** The player's clock: none, in the app bar while the controls show, or always. */
    public enum ClockMode { NONE, APPBAR, ALWAYS }

    /** The player's screen orientation; SYSTEM leaves it to the system. */
    public enum Orientation { LANDSCAPE, SENSOR, SYSTEM }

    /** The pair of keys that switch to the next and the previous channel. */
    public enum ChannelSwitchMode {
        /**
         * -1 for both keys, so isNext matches neither key for any real key event and answers null.
         */
        DISABLED(-1, -1),
        CHANNEL_KEYS(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN),
        UP_NEXT(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN),
        DOWN_NEXT(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP);

        private final int next;
        private final int previous;

        ChannelSwitchMode(final int next, final int previous) {
            this.next = next;
            this.previous = previous;
        }

        /** True for the next-channel key, false for the previous-channel key, null for others. */
        public Boolean isNext(final int keyCode) {
            // Example: for UP_NEXT, KEYCODE_DPAD_UP gives TRUE, KEYCODE_DPAD_DOWN gives FALSE and
            // any other key gives null; DOWN_NEXT swaps the two answers.
            return keyCode == next ? Boolean.TRUE : keyCode == previous ? Boolean.FALSE : null;
        }
    }

    public ClockMode getClockMode() {
        return getEnum("clock", ClockMode.NONE);
    }

    public ChannelSwitchMode getChannelSwitchMode() {
        return getEnum("channel_switch", ChannelSwitchMode.CHANNEL_KEYS);
    }

    public boolean isAutoHideChannels() {
        return preferences.getBoolean("auto_hide_channels", true);
    }

    /** In milliseconds, set in seconds; 0 keeps the controls up. */
    public long getControllerTimeout() {
        // The long literal makes the product a long; a stored 5 gives 5000 and a stored 0 gives 0.
        return preferences.getInt("controller_timeout", 5) * 1000L;
    }

    public Orientation getOrientation() {
        return getEnum("orientation", Orientation.LANDSCAPE);
    }

    /** From 0.01 to 1, set in percent; -1 when set to 0, which keeps the system brightness. */
    public float getBrightness() {
        final int percent = preferences.getInt("brightness", 0);
        // Example: a stored 40 gives 0.4f and 100 gives 1.0f; 0 or any negative percent gives -1.
        return percent > 0 ? percent / 100f : -1;
    }

    // Channel list: sort modes, reload flag and the list switches it reads.

    /** The orders a channel list can be sorted in; Manual is the favourites' own order. */
    public enum SortMode { Manual, Number, Name, Url }

    /** The sort mode saved for the favourites list or the full list; only favourites sort manually. */
    public SortMode getSortMode(boolean favoritesOnly) {
        String name = preferences.getString(favoritesOnly ? "sort_mode_favorites" : "sort_mode", null);
        // A saved name is parsed with SortMode.valueOf; with nothing saved, favourites default to
        // Manual and the full list to Number.
        SortMode mode = name != null ? SortMode.valueOf(name)
                : favoritesOnly ? SortMode.Manual : SortMode.Number;
        // Manual is turned into Number for the full list even when it was saved for it, so only
        // the favourites list can come out Manual.
        return mode == SortMode.Manual && !favoritesOnly ? SortMode.Number : mode;
    }

    public void saveSortMode(SortMode mode, boolean favoritesOnly) {
        // Each list has its own key, so saving the full list's mode leaves the favourites' mode as
        // it was.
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

    private <E extends Enum<E>> E getEnum(final String key, final E defaultValue) {
        // The enum class comes from the default's declaring class, so one helper serves ClockMode,
        // Orientation and ChannelSwitchMode; an absent key yields the default's own name and so
        // the default.
        return Enum.valueOf(defaultValue.getDeclaringClass(),
                preferences.getString(key, defaultValue.name()));
    }

    // Player engine (PlaybackService, LibVlcPlayer)

    /** Decode video in hardware where the device can. */
    public boolean isHardwareAcceleration() {
        return preferences.getBoolean("hardware_acceleration", true);
    }

    // The player screen's own state.

    private static Listener listener;

    /**
     * Saves the request being played. The one saved before, when of another channel, becomes the
     * last channel (what the last-channel key goes back to).
     */
    public void setLastRequest(PlaybackRequest request) {
        // Example: with playlist 2 channel 5 current, a request for playlist 2 channel 7 stores
        // 2/5 as the last channel and 2/7 as current; replaying 2/5 keeps the last channel
        // unchanged.
        long playlist = request.getPlaylistId();
        int channel = request.getChannel().getNumber();
        SharedPreferences.Editor editor = preferences.edit();
        // Without a current channel yet, nothing is moved, so the first request leaves the last
        // channel at -1.
        if (preferences.contains("current_channel") && (playlist != preferences.getLong("current_channel_playlist", -1)
                || channel != preferences.getInt("current_channel", -1))) {
            editor.putLong("last_channel_playlist", preferences.getLong("current_channel_playlist", -1))
                    .putInt("last_channel", preferences.getInt("current_channel", -1));
        }
        // One editor carries both the last and current pairs, so apply writes them together.
        editor.putLong("current_channel_playlist", playlist).putInt("current_channel", channel).apply();
    }

    /** The stream played before the current one and the position its request started at. */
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
        // The previous listener is unregistered first, so setting a new one does not leave the old
        // one still receiving changes.
        if (listener != null)
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
        listener = l;
        // With null nothing is registered afterwards, and getCurrentListener returns null.
        if (l != null)
            preferences.registerOnSharedPreferenceChangeListener(l);
    }

    public Listener getCurrentListener() {
        return listener;
    }
}
