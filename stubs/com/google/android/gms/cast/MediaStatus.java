/* Stand-in of the Cast SDK (play-services-cast): a remote player's status. */
package com.google.android.gms.cast;

import java.util.List;

/**
 * The device's queue and its current item ({@code m}); {@code b} finds an item by id.
 */
public class MediaStatus {

    private final int currentItemId;
    private final List<MediaQueueItem> items;

    public MediaStatus(int currentItemId, List<MediaQueueItem> items) {
        this.currentItemId = currentItemId;
        this.items = items;
    }

    public MediaQueueItem b(int itemId) {
        for (MediaQueueItem item : items) if (item.id == itemId) return item;
        return null;
    }

    public int m() {
        return currentItemId;
    }
}
