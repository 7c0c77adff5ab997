/*
 * Reacts to posted player states and to LibVLC video-output callbacks. It fits the video to the
 * SurfaceView, sets the LibVlcPlayer's display state and media info, and reports the decoder type
 * once video is shown. All of this goes through the wrapped LibVlcPlayer, reading and writing its
 * geometry and the player it holds in playerRef. Host, surface view and decoder listener are set
 * separately and may be null; release clears all three, and each use checks for null.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.player.PlayerAction.GeometryParams;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.media.Decoder;
import ru.bellevio.android.iptv.common.player.state.DisplayState;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerState;

/**
 * Follows the player's video output: fits the video to the surface, marks the display shown or
 * hidden, and tells the host and the decoder listener which decoder the shown video uses.
 */
class VoutCallback implements PlayerListener, IVLCVout.Callback {

    private final LibVlcPlayer lp;
    private PlayerHost host;
    private SurfaceView surfaceView;
    private Decoder.DecoderListener decoderListener;
    /**
     * Holds the last requested state, so a repeated call does not touch the video track again.
     */
    private boolean suspended;

    VoutCallback(LibVlcPlayer lp) {
        this.lp = lp;
    }

    void setScale(float scale) {
        // Read, change, write back: only the scale changes, and the width and height in the
        // geometry are kept.
        GeometryParams geometry = lp.getGeometry();
        geometry.scale = scale;
        lp.setGeometry(geometry);
    }

    /** A suspended output shows no video; resuming turns it back on. */
    void setSuspended(boolean suspended) {
        if (this.suspended == suspended) return;
        this.suspended = suspended;
        setVideoEnabled(!suspended);
    }

    void release() {
        host = null;
        surfaceView = null;
        decoderListener = null;
    }

    void setHost(PlayerHost host) {
        this.host = host;
    }

    void setSurfaceView(SurfaceView view) {
        surfaceView = view;
    }

    void setVideoEnabled(boolean enabled) {
        MediaPlayer player = lp.playerRef.get();
        // Does nothing when no player is held or it has been released, so calls before setup or
        // after teardown are harmless.
        if (player != null && !player.isReleased()) player.setVideoTrackEnabled(enabled);
    }

    void setDecoderListener(Decoder.DecoderListener listener) {
        decoderListener = listener;
    }

    @Override
    public void onStateChanged(PlayerState state) {
        switch (state) {
            case Playing:
                fit();
                break;
            case VideoShown:
                fit();
                Media.VideoTrack track = lp.getVideoTrack();
                // Media info is the video size as width x height, e.g. 1920x1080, or null when no
                // video track is known.
                lp.setMediaInfo(track == null ? null : track.width + "x" + track.height);
                lp.setDisplayState(DisplayState.Showing);
                Decoder.DecoderType type = lp.getDecoderType();
                if (host != null) host.getStatus().setDecoderType(type);
                if (decoderListener != null) decoderListener.onDecoderChanged(type);
                break;
            // Each of these ends the picture, so the display is marked hidden.
            case VideoHidden: case Stopped: case EndReached: case Error:
                lp.setDisplayState(DisplayState.Hidden);
                break;
            default: break;
        }
    }

    private void fit() {
        GeometryParams geometry = lp.getGeometry();
        // Without a surface view, the stored width and height stay and the geometry is only
        // reapplied.
        if (surfaceView != null) {
            geometry.width = surfaceView.getWidth();
            geometry.height = surfaceView.getHeight();
        }
        lp.setGeometry(geometry);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
        // Losing the surfaces hides the display. Creating them does nothing, because VideoShown is
        // what marks the display showing.
        lp.setDisplayState(DisplayState.Hidden);
    }
}
