/*
 * Reads the chosen UDP proxy from the default shared preferences and relays a fragment's hidden
 * state to its child fragments.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

/**
 * The UDP proxy settings.
 */
public class ProxySettings {

    /** The id of the chosen row of udp_proxies, or -1 when none is chosen. */
    public static long getProxyId(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("proxy_id", -1);
    }

    /**
     * Passes a fragment's hidden state on to its child fragments as their user-visible hint, which
     * a channel list checks before it acts on menu items.
     */
    public static void onHiddenStateChanged(final Fragment fragment, final boolean hidden) {
        // Only direct children are told; hiding the fragment marks them not user-visible, and
        // showing it marks them visible again.
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            child.setUserVisibleHint(!hidden);
        }
    }
}
