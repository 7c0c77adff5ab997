/*
 * Keeps one settings object per application, reading and writing the PIN in the default shared
 * preferences while the enabled flag lives only in memory.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Parental control: the PIN, kept in the settings, and whether locked channels are locked now.
 * Control is on in each run of the app until the PIN turns it off.
 */
public class ParentalControlSettings {

    /**
     * Weak keys let an entry go if its application context is ever collected.
     */
    private static final Map<Context, ParentalControlSettings> instances = new WeakHashMap<>();

    private final SharedPreferences preferences;
    /**
     * Not saved anywhere, so a new process starts with control on.
     */
    private boolean enabled = true;

    private ParentalControlSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** One instance per application. */
    public static synchronized ParentalControlSettings get(Context context) {
        // Keyed by the application context, so every activity gets the same instance and the same
        // flag.
        Context app = context.getApplicationContext();
        ParentalControlSettings settings = instances.get(app);
        if (settings == null) instances.put(app, settings = new ParentalControlSettings(app));
        return settings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasPin() {
        return preferences.getString("parental_control_pin", null) != null;
    }

    /** True only for the stored PIN; with none stored, no PIN passes. */
    public boolean checkPin(String pin) {
        // A null pin is refused before the lookup; a stored one must match exactly, case and all.
        return pin != null && pin.equals(preferences.getString("parental_control_pin", null));
    }

    public void setPin(String pin) {
        preferences.edit().putString("parental_control_pin", pin).apply();
    }
}
