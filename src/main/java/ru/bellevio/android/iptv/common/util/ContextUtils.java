/*
 * Returns a context with the given configuration, creating a configuration context only when the
 * configuration is non-null and differs from the context's current resources configuration.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Context helpers.
 */
public class ContextUtils {

    /** The context with the given configuration; the context itself when it already has it. */
    public static Context wrap(Context context, Configuration config) {
        if (config == null || config.equals(context.getResources().getConfiguration()))
            return context;
        return context.createConfigurationContext(config);
    }
}
