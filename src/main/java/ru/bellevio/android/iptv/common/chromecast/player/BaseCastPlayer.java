/*
 * Ties a playback-service player to the cast session: a listener registered at construction stores
 * the session's remote media client, routes its status changes to onRemoteStatusChanged, and drops
 * it when the session ends. While a client is held, play, pause and the state queries drive the
 * remote player; seeking, tracks, geometry and release are left to subclasses, and destroy must be
 * called to unregister the listener.
 */
package ru.bellevio.android.iptv.common.chromecast.player;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import ru.bellevio.android.iptv.common.chromecast.CastSessionCallbacks;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerAction;
import ru.bellevio.android.iptv.common.player.PlayerController;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.PlayerTaskQueue;
import ru.bellevio.android.iptv.common.player.media.Decoder;
import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.player.progress.ProgressProvider;
import ru.bellevio.android.iptv.common.player.state.DisplayState;

/**
 * A player of the playback service that also follows the cast session: while one is connected,
 * play, pause and the state queries go to the cast device's player.
 */
public abstract class BaseCastPlayer implements PlayerController {

    protected final Context context;
    protected final PlaybackService playerHost;
    /**
     * Set and cleared only by sessionListener; non-null exactly while a session is connected.
     */
    protected RemoteMediaClient mediaClient;

    private final ru.bellevio.android.iptv.common.player.state.PlayerController controller =
            new ru.bellevio.android.iptv.common.player.state.PlayerController();
    private final PlayerTaskQueue taskQueue = new PlayerTaskQueue();
    /**
     * One shared object that getGeometry refreshes and setAspectRatio edits in place, so callers
     * holding it see later changes.
     */
    private final PlayerAction.GeometryParams geometry = new PlayerAction.GeometryParams();
    /**
     * Volatile because the Display from getDisplay may read it on a thread other than the one that
     * sets it.
     */
    private volatile DisplayState displayState = DisplayState.Hidden;
    private volatile String mediaInfo;

    private final CastSessionCallbacks sessionListener = new CastSessionCallbacks() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // The client and its listener are set before onRemoteSessionStarted, so the subclass
            // hook can use mediaClient and status updates reach the player.
            mediaClient = session.getRemoteMediaClient();
            mediaClient.setListener(BaseCastPlayer.this::onRemoteStatusChanged);
            onRemoteSessionStarted();
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The listener is cleared before the client is dropped, so the ended session's client
            // no longer calls into this player.
            session.getRemoteMediaClient().setListener(null);
            mediaClient = null;
        }
    };

    protected BaseCastPlayer(PlaybackService service, CastPlayerType type) {
        context = service;
        playerHost = service;
        // Passing true runs onSessionStarted at once when a session is already connected, so
        // mediaClient is set here and onRemoteSessionStarted runs before the subclass constructor
        // has set its own fields.
        ChromecastService.getInstance(context).addSessionListener(sessionListener, true);
    }

    public ru.bellevio.android.iptv.common.player.state.PlayerController getController() {
        return controller;
    }

    @Override
    public PlayerTaskQueue getTaskQueue() {
        return taskQueue;
    }

    /** Runs the action with the service's current host, if a screen is attached. */
    protected void withHost(Consumer<PlayerHost> action) {
        PlayerHost host = getHost();
        if (host != null) action.accept(host);
    }

    public PlayerHost getHost() {
        return playerHost.getHost();
    }

    protected AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    protected boolean isCasting() {
        return mediaClient != null;
    }

    /** Ends playback on an error: the player goes, the media stays for a retry. */
    protected void abortPlayback() {
        releasePlayer(null);
    }

    protected void restart() {
        start();
    }

    /**
     * Stopping and aborting both end in releasePlayer; only stopPlayer passes a follow-up to run.
     */
    protected void stopPlayer(Runnable then) {
        releasePlayer(then);
    }

    /**
     * These drive the remote player through mediaClient, so they need a connected session, with
     * isCasting true.
     */
    protected void pause() {
        mediaClient.pause();
    }

    protected void play() {
        mediaClient.play();
    }

    /**
     * Idle covers every state ordered at or below PLAYER_STATE_IDLE, such as the unknown state.
     */
    public boolean isIdle() {
        return mediaClient.getPlayerState() <= MediaStatus.PLAYER_STATE_IDLE;
    }

    /**
     * Loading covers buffering and any state ordered above it, such as loading.
     */
    public boolean isLoading() {
        return mediaClient.getPlayerState() >= MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isPaused() {
        return mediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public boolean isPlaying() {
        return mediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public void destroy() {
        // The listener goes first, so no later session event reaches this player during or after
        // release.
        ChromecastService.getInstance(context).removeSessionListener(sessionListener);
        releasePlayer(null);
    }

    @Override
    public boolean isVolumeControlEnabled() {
        return isLocalPlayback() && !isIdle();
    }

    @Override
    public void onDisplayChanged() {
        setGeometry(getGeometry());
    }

    /** The geometry to apply, its window size taken from the host's surface. */
    public PlayerAction.GeometryParams getGeometry() {
        // Width and height change only when a host and its surface exist; otherwise the last known
        // size is kept.
        withHost(host -> {
            SurfaceView view = host.getSurfaceView();
            if (view != null) {
                geometry.width = view.getWidth();
                geometry.height = view.getHeight();
            }
        });
        return geometry;
    }

    @Override
    public void setAspectRatio(DecoderMode.DecoderListener ratio) {
        // A null listener clears the ratio; getGeometry also refreshes the size before the whole
        // geometry is applied.
        getGeometry().aspectRatio = ratio == null ? null : ratio.getValue();
        setGeometry(geometry);
    }

    @Override
    public Display getDisplay() {
        // The lambda reads displayState on each call, so one Display keeps tracking later
        // setDisplayState calls.
        return () -> displayState;
    }

    public void setDisplayState(DisplayState state) {
        displayState = state;
    }

    @Override
    public String getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(String info) {
        mediaInfo = info;
    }

    /** Seeks media with a length 10 s back or on; a live stream does not seek. */
    @Override
    public void rewind() {
        ProgressProvider progress = getProgress();
        // Example: at 25 s of a 60 s item it seeks to 15 s; at 4 s it clamps to 0. A length of 0
        // leaves the position alone.
        if (progress.getLength() > 0) seekTo(Math.max(0, progress.getTime() - 10000));
    }

    @Override
    public void fastForward() {
        ProgressProvider progress = getProgress();
        // Example: at 55 s of 60 s it seeks to 60 s, clamped to the length rather than 65 s.
        if (progress.getLength() > 0) seekTo(Math.min(progress.getLength(), progress.getTime() + 10000));
    }

    @Override
    public void perform(PlayerAction.PlaybackEvent event) {
        // A subclass gets the event first; only if it returns false does PLAY play and any other
        // event pause.
        if (handlePlaybackEvent(event)) return;
        if (event == PlayerAction.PlaybackEvent.PLAY) play();
        else pause();
    }

    @Override
    public void setAudioTrack(int index) {
        setAudioTrack(0, index, null);
    }

    @Override
    public void setSubtitleTrack(int index) {
        setSubtitleTrack(0, index);
    }

    protected abstract void setSubtitleTrack(int group, int index);

    protected abstract void setAudioTrack(int group, int index, Runnable changed);

    protected abstract void seekTo(long time);

    protected abstract boolean handlePlaybackEvent(PlayerAction.PlaybackEvent event);

    protected abstract void onRemoteSessionStarted();

    protected abstract void onRemoteStatusChanged();

    public abstract boolean changeVolume(float percentage);

    public abstract void start();

    public abstract Decoder.DecoderType getDecoderType();

    public abstract ProgressProvider getProgress();

    public abstract boolean isLocalPlayback();

    public abstract void onSurfaceDestroyed();

    public abstract void onSurfaceCreated();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void stop();

    public abstract void detachHost();

    public abstract void attachHost(PlayerHost host);

    public abstract void releasePlayer(Runnable then);

    public abstract void enableVideo();

    public abstract void setGeometry(PlayerAction.GeometryParams params);

    public abstract void setDecoderListener(Decoder.DecoderListener listener);
}
