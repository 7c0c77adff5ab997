/*
 * Runs as a queued player task. If a player exists and isPlayerOutdated says it no longer fits,
 * releasePlayer is called with acquirePlayer as its follow-up; otherwise acquirePlayer runs
 * directly.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import ru.bellevio.android.iptv.common.player.PlayerAction;
import ru.bellevio.android.iptv.common.player.PlayerTaskQueue.PlayerTaskCallback;

/**
 * Starts the current media: on the player if it is still fresh, else on a new one once the old
 * one is released.
 */
class AcquireAndStartTask implements PlayerTaskCallback {

    private final LibVlcPlayer lp;

    AcquireAndStartTask(LibVlcPlayer lp) {
        this.lp = lp;
    }

    @Override
    public void execute(PlayerAction action) {
        if (lp.playerRef.get() != null && lp.isPlayerOutdated()) lp.releasePlayer(lp::acquirePlayer);
        else lp.acquirePlayer();
    }
}
