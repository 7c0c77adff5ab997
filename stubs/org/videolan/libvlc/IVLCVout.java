/* Stand-in of LibVLC (org.videolan.libvlc): a player's video output. */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The video output of one player: the view it draws on once attached.
 */
public class IVLCVout {

    public interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    private final MediaPlayer player;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private SurfaceView view;
    private boolean attached;

    IVLCVout(MediaPlayer player) {
        this.player = player;
    }

    public void setVideoView(SurfaceView view) {
        this.view = view;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void attachViews() {
        if (view == null) throw new IllegalStateException("no video view");
        attached = true;
        // Called at once here, whereas LibVLC reports surfaces only once the view's surface
        // exists.
        for (Callback callback : callbacks) callback.onSurfacesCreated(this);
        player.onVout();
    }

    public void detachViews() {
        if (!attached) return;
        attached = false;
        for (Callback callback : callbacks) callback.onSurfacesDestroyed(this);
        player.onVout();
    }

    public boolean areViewsAttached() {
        return attached;
    }

    /**
     * Ignored here, whereas LibVLC uses the size to lay out its video output.
     */
    public void setWindowSize(int width, int height) {
    }
}
