/*
 * A queued player task that passes a player to releaseInBackground, then runs the follow-up as
 * soon as that call returns, on the queue's thread.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlayerAction;
import ru.bellevio.android.iptv.common.player.PlayerTaskQueue.PlayerTaskCallback;

/**
 * Releases a detached player, then runs what was to follow.
 */
class ReleaseTask implements PlayerTaskCallback {

    private final LibVlcPlayer lp;
    private final MediaPlayer player;
    private final Runnable then;

    ReleaseTask(LibVlcPlayer lp, MediaPlayer player, Runnable then) {
        this.lp = lp;
        this.player = player;
        this.then = then;
    }

    @Override
    public void execute(PlayerAction action) {
        lp.releaseInBackground(player);
        // A null follow-up is allowed and is simply skipped.
        if (then != null) then.run();
    }
}
