/*
 * Receives surface views from the host and wires each one into the current MediaPlayer's IVLCVout.
 * It then starts loading if the player holds no media yet.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.view.SurfaceView;

import androidx.core.util.Consumer;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlayerHost;

/**
 * Given the host's new video surface, attaches it to the player's video output and loads the
 * media if the player has none yet. A surface of a host that is no longer current is ignored.
 */
public class AttachViewsTask implements Consumer<SurfaceView> {

    private final LibVlcPlayer lp;
    private final PlayerHost host;

    AttachViewsTask(LibVlcPlayer lp, PlayerHost host) {
        this.lp = lp;
        this.host = host;
    }

    @Override
    public void accept(SurfaceView view) {
        MediaPlayer player = lp.playerRef.get();
        // A missing or released player, or a host that has been replaced since this task was made,
        // means the surface belongs to nothing current.
        if (player == null || player.isReleased() || lp.getHost() != host) return;
        IVLCVout vout = player.getVLCVout();
        // Views already attached are detached first, so the output is bound to only one surface at
        // a time.
        if (vout.areViewsAttached()) vout.detachViews();
        vout.setVideoView(view);
        vout.addCallback(lp.voutCallback);
        vout.attachViews();
        // The vout callback is also given the surface, after the views are attached.
        lp.voutCallback.setSurfaceView(view);
        // Loading runs only when the player has no media, so a surface change during playback
        // keeps the current media.
        if (!player.hasMedia()) lp.loadTask.run();
    }
}
