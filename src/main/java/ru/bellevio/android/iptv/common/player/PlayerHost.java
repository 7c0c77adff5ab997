/*
 * Implemented by each screen that can show the video; PlaybackService keeps a stack of them and
 * attaches the player to the newest. Besides surfaces, a host offers status and dialog callbacks.
 * Two default methods map the status and surface calls onto the host's own methods, so an
 * implementer only has to write those.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.util.Consumer;

import java.util.List;

import ru.bellevio.android.iptv.common.IptvActivity;
import ru.bellevio.android.iptv.common.player.libvlc.AttachViewsTask;
import ru.bellevio.android.iptv.common.player.media.Decoder;
import ru.bellevio.android.iptv.common.player.media.MediaSource;

/**
 * The screen that shows the player: it lends surfaces for the video and shows the player's status.
 */
public interface PlayerHost {

    /** What the host shows of the player's status. */
    interface Status {
        void setVolume(int percent);

        void setDecoderType(Decoder.DecoderType type);

        void setRendering(boolean rendering);
    }

    /** The host as the player's dialogs and controls reach it: track choices and key actions. */
    interface DialogHost extends IptvActivity {
        void onAudioSelected(String track);

        void onSubtitleSelected(String track);

        boolean onKeyAction(int id);
    }

    DialogHost getDialogHost();

    void onPlaybackRequested(MediaSource media);

    void stopPlayback();

    void seekTo(long position);

    long getCurrentPosition();

    boolean isLive();

    boolean isSeekable();

    void setEpgProgram(long until, int percent, String title);

    void setTrackList(List tracks);

    void setCastMode(boolean castMode);

    SurfaceView getSubtitlesSurface();

    TextView getSubtitlesText();

    SurfaceView getSurfaceView();

    void dismissDialogs();

    /** Adds a video surface; the listener gets it each time it is created. Returns its id. */
    int addSurface(SurfaceHolder.Callback callback, Consumer listener);

    void removeSurface(int id, SurfaceHolder.Callback callback);

    void showVolume(int volume);

    void onDecoderSelected(Decoder.DecoderType type);

    default Status getStatus() {
        // Returns a new adapter on each call: volume goes to showVolume and the decoder type to
        // onDecoderSelected, while rendering changes are dropped.
        return new Status() {
            @Override
            public void setVolume(int percent) {
                showVolume(percent);
            }

            @Override
            public void setDecoderType(Decoder.DecoderType type) {
                onDecoderSelected(type);
            }

            @Override
            public void setRendering(boolean rendering) {
            }
        };
    }

    /** With a task, adds a surface that runs it and returns the surface's id; without, removes id. */
    default int setSurfaceCallback(Integer id, AttachViewsTask task) {
        // id is only read in this branch: the surface is removed with a null callback and the same
        // id is returned.
        if (task == null) {
            removeSurface(id, null);
            return id;
        }
        // The task is passed as the listener with no holder callback, so it is handed each new
        // surface.
        return addSurface(null, task);
    }
}
