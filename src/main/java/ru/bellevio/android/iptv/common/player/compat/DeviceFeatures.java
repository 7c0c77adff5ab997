package ru.bellevio.android.iptv.common.player.compat;

import android.os.Build;

/**
 * The system UI flags the device supports, from its SDK level.
 */
public class DeviceFeatures {

    /** Hide and low-profile flags (API 14). */
    public static final boolean APPLY_HIDE_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /** Stable and fullscreen layout flags (API 16). */
    public static final boolean SUPPORTS_SYSTEM_UI_LAYOUT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /** Immersive mode (API 19). */
    public static final boolean SUPPORTS_IMMERSIVE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /** Hide the navigation bar on every device once a swipe brings it back (immersive). */
    public static final boolean FORCE_HIDE_NAVIGATION = SUPPORTS_IMMERSIVE;
}
