package ru.bellevio.android.iptv.common.player.compat;

import android.os.Build;

/**
 * What the platform supports, from its SDK level.
 */
public class PlatformSupport {

    /** Layout direction (right-to-left) support came with API 17. */
    public static final boolean RTL_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
}
