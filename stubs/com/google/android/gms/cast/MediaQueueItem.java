/* Stand-in of the Cast SDK (play-services-cast): an item of a remote queue. */
package com.google.android.gms.cast;

/**
 * An item of the device's queue.
 */
public class MediaQueueItem {

    public final int id;

    public MediaQueueItem(int id) {
        this.id = id;
    }
}
