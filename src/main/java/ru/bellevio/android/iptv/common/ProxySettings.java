package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The UDP proxy settings.
 */
public class ProxySettings {

    /** The id of the chosen row of udp_proxies, or -1 when none is chosen. */
    public static long getProxyId(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("proxy_id", -1);
    }

    public static boolean areEqual(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }
}
