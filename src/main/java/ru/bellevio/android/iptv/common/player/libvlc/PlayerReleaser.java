/*
 * Runs the release steps in order: stop playback, clear the media through lp.setMedia, release the
 * player, then set LibVlcPlayer.releaseThread back to null.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import org.videolan.libvlc.MediaPlayer;

/**
 * Stops a player, frees its media and the player itself, off the main thread.
 */
class PlayerReleaser implements Runnable {

    private final LibVlcPlayer lp;
    private final MediaPlayer player;

    PlayerReleaser(LibVlcPlayer lp, MediaPlayer player) {
        this.lp = lp;
        this.player = player;
    }

    @Override
    public void run() {
        player.stop();
        lp.setMedia(player, null);
        player.release();
        LibVlcPlayer.releaseThread = null;
    }
}
