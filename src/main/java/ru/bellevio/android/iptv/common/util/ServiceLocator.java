/*
 * Keeps a static map from a class to one object. register replaces any earlier object for the same
 * class, get casts the stored value to the requested type, and unregister removes the object from
 * every key. All three synchronize on the class, so they can be called from any thread.
 */
package ru.bellevio.android.iptv.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands objects from the one who owns them to those who need them, keyed by type.
 */
public class ServiceLocator {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    /** Removes every registration of this object. */
    public static synchronized void unregister(Object service) {
        Iterator<Object> it = services.values().iterator();
        while (it.hasNext()) {
            // Compared by identity, so an equal but distinct object stays registered.
            if (it.next() == service)
                it.remove();
        }
    }

    /** The object registered under the type, or null. */
    public static synchronized <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
