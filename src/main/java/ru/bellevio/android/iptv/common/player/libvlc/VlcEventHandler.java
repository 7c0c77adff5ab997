/*
 * Listens to the LibVLC media player and turns each of its events into a PlayerState posted on the
 * shared PlayerController, which updates the playback state and tells its listeners. Two volatile
 * flags steer the translation, and their setters may be called from other threads. mediaChanged
 * lets one MediaChanged event through after a caller arms it. stopExpected turns the next Stopped
 * event into Paused and then clears itself. On Playing and TimeChanged the handler also feeds the
 * ProgressTracker: the length comes from the player held in playerRef, and the time comes from the
 * event.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;

import org.videolan.libvlc.MediaPlayer;

import java.util.concurrent.atomic.AtomicReference;

import ru.bellevio.android.iptv.common.player.state.PlayerController;
import ru.bellevio.android.iptv.common.player.state.PlayerState;

/**
 * Turns the LibVLC player's events into player states. A stop that a pause of a live stream
 * asked for is posted as a pause.
 */
class VlcEventHandler implements MediaPlayer.EventListener {

    private final PlayerController controller;
    private final ProgressTracker progress;
    private final AtomicReference<MediaPlayer> playerRef;
    /**
     * Armed by setMediaChanged(true); any MediaChanged event that arrives while it is false is
     * dropped without posting.
     */
    private volatile boolean mediaChanged;
    /**
     * Read and cleared on the next Stopped event, so one setStopExpected(true) covers exactly one
     * stop.
     */
    private volatile boolean stopExpected;

    VlcEventHandler(Context context, VoutCallback voutCallback, PlayerController controller,
                    ProgressTracker progress, AtomicReference<MediaPlayer> playerRef) {
        this.controller = controller;
        this.progress = progress;
        this.playerRef = playerRef;
    }

    void setMediaChanged(boolean changed) {
        mediaChanged = changed;
    }

    void setStopExpected(boolean expected) {
        stopExpected = expected;
    }

    boolean isStopExpected() {
        return stopExpected;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                // The flag is consumed before posting, so a repeated MediaChanged posts nothing;
                // progress is reset before listeners see the new media.
                if (!mediaChanged) return;
                mediaChanged = false;
                progress.reset();
                controller.postEvent(PlayerState.MediaChanged);
                break;
            case MediaPlayer.Event.Opening: controller.postEvent(PlayerState.Opening); break;
            case MediaPlayer.Event.ESAdded: controller.postEvent(PlayerState.TracksChanged); break;
            case MediaPlayer.Event.ESSelected: controller.postEvent(PlayerState.TrackSelected); break;
            case MediaPlayer.Event.Buffering: controller.postEvent(PlayerState.Buffering); break;
            case MediaPlayer.Event.Playing:
                MediaPlayer player = playerRef.get();
                // A negative length is clamped to 0, which ProgressProvider treats as a live
                // stream. With no player held, the old length stays.
                if (player != null) progress.setLength(Math.max(0, player.getLength()));
                controller.postEvent(PlayerState.Playing);
                break;
            case MediaPlayer.Event.Paused: controller.postEvent(PlayerState.Paused); break;
            case MediaPlayer.Event.Stopped:
                // Example: setStopExpected(true) and then Stopped posts Paused and clears the
                // flag; a second Stopped then posts Stopped.
                controller.postEvent(stopExpected ? PlayerState.Paused : PlayerState.Stopped);
                stopExpected = false;
                break;
            case MediaPlayer.Event.TimeChanged:
                progress.setTime(event.getTimeChanged());
                controller.postEvent(PlayerState.TimeChanged);
                break;
            case MediaPlayer.Event.SeekableChanged: controller.postEvent(PlayerState.SeekableChanged); break;
            case MediaPlayer.Event.PausableChanged: controller.postEvent(PlayerState.PausableChanged); break;
            case MediaPlayer.Event.Vout:
                // A vout count of 0 means no video output remains, so the video is reported
                // hidden.
                controller.postEvent(event.getVoutCount() > 0 ? PlayerState.VideoShown : PlayerState.VideoHidden);
                break;
            default: break;
        }
    }
}
