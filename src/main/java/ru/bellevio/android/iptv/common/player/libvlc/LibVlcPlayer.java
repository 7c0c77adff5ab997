/*
 * Wraps a libVLC MediaPlayer as the app's cast-capable player. It creates the native player
 * lazily, loads the host's current media into it, and passes seek, track, volume, geometry and
 * pause/play requests to it; while casting, several of these defer to the base class instead. Most
 * work is posted to the base class's task queue as typed tasks, so loading, release, audio and
 * subtitle setup and geometry run in queue order, and pending FORCE_PAUSE tasks can be cancelled.
 * The live MediaPlayer sits in an AtomicReference shared with the event handler, and releasePlayer
 * clears it with compareAndSet so only one caller detaches and releases a given instance. State
 * changes come back through the controller, where this class, the vout callback and a one-shot
 * opening listener are registered.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.media.AudioManager;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.internal.Preconditions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.videolan.libvlc.Dialog;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererItem;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.chromecast.player.CastPlayerType;
import ru.bellevio.android.iptv.common.chromecast.player.BaseCastPlayer;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerHost;
import ru.bellevio.android.iptv.common.player.state.PlayerState;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerController;
import ru.bellevio.android.iptv.common.player.state.PlaybackState;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.media.Decoder.DecoderListener;
import ru.bellevio.android.iptv.common.player.media.Decoder.DecoderType;
import ru.bellevio.android.iptv.common.player.channel.ChannelHolder;
import ru.bellevio.android.iptv.common.player.dialog.VlcDialogs;
import ru.bellevio.android.iptv.common.player.PlayerTaskType;
import ru.bellevio.android.iptv.common.player.PlayerAction;
import ru.bellevio.android.iptv.common.player.PlayerAction.GeometryParams;
import ru.bellevio.android.iptv.common.player.PlayerAction.PlaybackEvent;
import ru.bellevio.android.iptv.common.player.PlayerTaskQueue.PlayerTaskCallback;
import ru.bellevio.android.iptv.common.player.progress.ProgressProvider;
import ru.bellevio.android.iptv.common.source.MediaSourceFactory;
import ru.bellevio.android.iptv.common.util.DebugLog;
import ru.bellevio.android.iptv.common.util.MainThread;

/**
 * Implements PlayerListener so that onStateChanged can react to controller events such as track
 * changes, buffering, stops and errors.
 */
public class LibVlcPlayer extends BaseCastPlayer implements PlayerListener {

  private static final String TAG = LibVlcPlayer.class.getSimpleName();

  /**
   * Handles libVLC dialog requests. It is installed in the constructor and in onResume, and
   * removed in onPause and destroy, so dialogs are only received while it is installed. Error
   * messages are only logged, and login and progress dialogs are ignored.
   */
  private final Dialog.Callbacks dialogCallbacks = new Dialog.Callbacks() {
    @Override
    public void onDisplay(final Dialog.ErrorMessage error) {
      Log.w(TAG, "ErrorMessage " + error.getText());
    }

    @Override
    public void onDisplay(Dialog.LoginDialog dialog) {
    }

    @Override
    public void onDisplay(final Dialog.QuestionDialog dialog) {
      // Every question dialog closes the host's open dialogs. A performance warning also aborts
      // playback and posts Error to the controller.
      withHost(host -> {
        host.dismissDialogs();
        if (VlcDialogs.getType(dialog) == VlcDialogs.Type.PerformanceWarning) {
          abortPlayback();
          getController().postEvent(PlayerState.Error);
        }
      });
    }

    @Override
    public void onDisplay(Dialog.ProgressDialog dialog) {
    }

    @Override
    public void onProgressUpdate(Dialog.ProgressDialog dialog) {
    }

    @Override
    public void onCanceled(Dialog dialog) {
      // The dialog's context is cast to DialogFragment, so anything stored there must be one. A
      // null dialog or a null context is ignored.
      if (dialog != null && dialog.getContext() != null) {
        ((DialogFragment) dialog.getContext()).dismiss();
      }
    }
  };

  /**
   * Holds the current native player, or null before the first acquirePlayer and after
   * releasePlayer takes it out. VlcEventHandler reads the same reference.
   */
  final AtomicReference<MediaPlayer> playerRef = new AtomicReference<>();
  final VlcEventHandler eventHandler;
  private final ProgressTracker progressTracker = new ProgressTracker();
  VoutCallback voutCallback;
  /**
   * Id returned by host.setSurfaceCallback in startPlayer; releaseVout uses it to clear that same
   * callback.
   */
  private int callbackId;
  /**
   * Renderer the current player was created with, or null for local output. isPlayerOutdated
   * compares it by reference with the finder's current selection, and detachPlayer resets it.
   */
  RendererItem renderer;

    /**
     * Calling run() only posts this object as a LOAD task, so the media is always loaded on the
     * task queue.
     */
    final Runnable loadTask = new LoadRunnable();

  RendererFinder rendererFinder;

  static {
    // Created once when the class is loaded.
    new LibVlcInitializer();
  }

  /**
   * Registers the vout callback and this instance as controller listeners, builds the event
   * handler over the shared player reference and progress tracker, and installs the dialog
   * callbacks on the shared LibVLC instance.
   */
  public LibVlcPlayer(PlaybackService service) {
    super(service, CastPlayerType.LIBVLC);

    this.voutCallback = new VoutCallback(this);

    PlayerController controller = getController();
    controller.addListener(voutCallback);
    controller.addListener(this);

    rendererFinder = RendererFinder.getInstance(context);

    eventHandler = new VlcEventHandler(context, voutCallback, controller, progressTracker, playerRef);

    Dialog.setCallbacks(LibVLCProvider.get(context), dialogCallbacks);
  }

  private MediaPlayer getPlayer() {
    return playerRef.get();
  }

  private PlaybackState getPlaybackState() {
    return getController().getState();
  }

  public void acquireAndStart() {
    // Only queues the work; acquirePlayer runs later, when the ACQUIRE_AND_START task executes.
    getTaskQueue().post(PlayerTaskType.ACQUIRE_AND_START, new AcquireAndStartTask(this));
  }

  // Creates the player on first use and loads the media once the video output is ready.
  void acquirePlayer() {
    MediaPlayer player = playerRef.get();
    boolean created = player == null;
    if (created) {
      player = new VlcMediaPlayer();
      playerRef.set(player);
      PlayerController controller = getController();
      controller.addListener(openingListener);
      player.setEventListener(eventHandler);
      // If a renderer is selected, the new player outputs to it. With no renderer but a connected
      // Chromecast session, Error is posted and playback is aborted before any media is loaded.
      if ((renderer = rendererFinder.getSelectedRenderer()) != null) {
        DebugLog.log(TAG, "create player with renderer " + renderer);
        player.setRenderer(renderer);
      } else {
        if (ChromecastService.getInstance(context).isConnected()) {
          controller.postEvent(PlayerState.Error);
          abortPlayback();
          return;
        }
        DebugLog.log(TAG, "create player no renderer");
      }
    } else if (player.isReleased()) {
      return;
    }
    // Media loads at once when the host is in the background, when Chromecast is connected, or
    // when views are already attached. Otherwise a newly created player first gets a surface
    // callback through startPlayer, and an existing player without attached views loads nothing
    // here.
    if (!playerHost.isInBackground() && !ChromecastService.getInstance(playerHost).isConnected()
        && !player.getVLCVout().areViewsAttached()) {
      if (created) {
        startPlayer(player, loadTask);
      }
    } else {
      loadTask.run();
    }
  }

  // Releases the player on a separate thread and waits for it at most 5 seconds.
  void releaseInBackground(MediaPlayer player) {
    try {
      releaseThread = new Thread(new PlayerReleaser(this, player), "ReleasePlayer-" + System.currentTimeMillis());
      releaseThread.start();
      // The field is static and volatile, so other calls can change it. The local copy makes sure
      // the null check and the join apply to the same thread.
      Thread thread = releaseThread;
      if (thread != null) {
        // Waits at most 5000 ms. If the release takes longer, the caller continues while the
        // release thread finishes on its own. An interrupt is only logged.
        thread.join(5000L);
      }
    } catch (InterruptedException e) {
      Log.e(TAG, "Error releasing player", e);
    }
  }

  /**
   * The old media loses its event listener and is detached before it is released. The new media is
   * handed to the player, and then this method releases its own reference to it.
   */
  void setMedia(MediaPlayer mediaPlayer, Media media) {
    Media oldMedia = mediaPlayer.getMedia();
    if (oldMedia != null) {
      oldMedia.setEventListener(null);
      mediaPlayer.setMedia(null);
      oldMedia.release();
    }

    if (media != null) {
      mediaPlayer.setMedia(media);
      media.release();
    }

    // The media counts as unchanged only when both are null or both URIs are equal. For example,
    // an old null and a new non-null media report a change to the event handler.
    boolean sameMedia = false;
    if (oldMedia == null) {
      if (media == null) {
        sameMedia = true;
      }
    } else if (media != null) {
      sameMedia = oldMedia.getUri().equals(media.getUri());
    }
    eventHandler.setMediaChanged(!sameMedia);
  }

  /**
   * True once the opening listener has removed itself (after the Opening state), or when the
   * selected renderer is no longer the instance the player was created with.
   */
  boolean isPlayerOutdated() {
    return !getController().hasListener(openingListener) || renderer != rendererFinder.getSelectedRenderer();
  }

  /**
   * The group is ignored, and index is a position in the player's SPU track array. An index at or
   * beyond the array length is ignored.
   */
  @Override
  protected void setSubtitleTrack(int group, int index) {
    MediaPlayer mediaPlayer = getPlayer();
    if (mediaPlayer != null) {
      MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

      if (spuTracks != null && index < spuTracks.length)
        mediaPlayer.setSpuTrack(spuTracks[index].id);
    }
  }

  /**
   * The runnable runs only when selectAudioTrack actually switched to a different track.
   */
  @Override
  protected void setAudioTrack(int group, int index, Runnable runnable) {
    MediaPlayer mediaPlayer = getPlayer();
    if (mediaPlayer != null && selectAudioTrack(index, mediaPlayer) && runnable != null) {
      runnable.run();
    }
  }

  @Override
  protected void seekTo(long time) {
    MediaPlayer mediaPlayer = getPlayer();
    if (mediaPlayer != null) {
      mediaPlayer.setTime(time);
    }
  }

  @Override
  protected boolean handlePlaybackEvent(PlaybackEvent event) {
    return false;
  }

  /**
   * percentage is a fraction of the stream maximum added to the current level. Example: max 15,
   * stream 14, player volume 100, percentage 2/15 gives newVolume 16. That crosses the maximum
   * from below, so it is clamped to 15, the player is set to 100, the status shows 100, and the
   * method returns false. From 15, a step of 1/15 gives 16, so the player goes to round(1600/15) =
   * 107 and the method returns true.
   */
  @Override
  public boolean changeVolume(float percentage) {
    MediaPlayer mediaPlayer = playerRef.get();
    if (mediaPlayer == null) {
      return false;
    }
    AudioManager audioManager = getAudioManager();
    if (audioManager == null) {
      return false;
    }
    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    float playerVolume = mediaPlayer.getVolume();
    // Player volume above 100% counts as stream volume above the maximum.
    if (playerVolume > 100.0F) {
      // Example: max 15 and player volume 120 add 3 to the stream level, so boost counts as levels
      // above the maximum.
      volume += (playerVolume - 100.0F) * maxVolume / 100.0F;
    }
    float max = maxVolume;
    float newVolume = percentage * max + volume;

    boolean aboveMax = Float.compare(newVolume, max) > 0;
    // stopAtMax is true when this step would cross the maximum from below. The step is then held
    // at the maximum, and false is returned so the caller can tell it stopped there. Further steps
    // from the maximum go into boost, up to twice the maximum.
    boolean stopAtMax = Float.compare(volume, max) < 0 && aboveMax;

    int roundVolume = Math.round(Math.min(Math.max(newVolume, 0.0F), (aboveMax && !stopAtMax ? 2 : 1) * maxVolume));
    int volumePercent;
    if (roundVolume <= maxVolume) {
      // The stream is only set when it differs. If the first set does not take, it is retried with
      // FLAG_SHOW_UI. A SecurityException leaves the stream unchanged, and the level actually in
      // effect is read back for the percentage.
      if (roundVolume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
        try {
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, roundVolume, 0);
          if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != roundVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, roundVolume, AudioManager.FLAG_SHOW_UI);
        } catch (SecurityException ignored) {
        }
        roundVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      }
      // Within the stream range, player boost is always reset to 100 percent.
      mediaPlayer.setVolume(100);
      volumePercent = Math.round(roundVolume * 100.0F / max);
    } else {
      // Above the stream maximum only the player volume is raised.
      volumePercent = Math.round(roundVolume * 100.0F / max);
      mediaPlayer.setVolume(volumePercent);
    }

    // Status volume runs from 0 to 200 percent, where values over 100 mean player boost.
    withHost(host -> host.getStatus().setVolume(volumePercent));
    return !stopAtMax;
  }

  @Override
  public void setScale(float scale) {
    voutCallback.setScale(scale);
  }

  @Override
  protected void pause() {
    if (isCasting()) {
      super.pause();
    } else {
      MediaPlayer mediaPlayer = getPlayer();
      if (mediaPlayer != null) {
        mediaPlayer.pause();

        // A live stream (no length) is stopped if it is still playing shortly after pausing.
        if (mediaPlayer.getLength() <= 0) {
          // Marks the stop as expected so that detachPlayer does not post Stopped for it.
          eventHandler.setStopExpected(true);
          // Runs 100 ms later as FORCE_PAUSE. A Stopped state and releasePlayer both cancel it.
          getTaskQueue().postDelayed(PlayerTaskType.FORCE_PAUSE, new PlayerTaskCallback() {
            @Override
            public void execute(PlayerAction action) {
              MediaPlayer mediaPlayer = getPlayer();
              if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
              }
            }
          }, 100);
        }
      }
    }
  }

  @Override
  protected void play() {
    MediaPlayer mediaPlayer = getPlayer();
    // A stream with no length, while AppContainer holds a playing channel, is restarted rather
    // than resumed. This applies whether or not casting.
    if (mediaPlayer != null && mediaPlayer.getLength() <= 0) {
      ChannelHolder playingChannel = AppContainer.getInstance().getPlayingChannel().getValue();

      if (playingChannel != null && playingChannel.getChannel() != null) {
        restart();
        return;
      }
    }
    if (isCasting()) {
      super.play();
    } else {
      if (mediaPlayer != null) {
        // Locally, play resumes unless the player is paused on a stream without length. In that
        // case the controller and the player are stopped and the stream is restarted.
        if (!isPaused() || mediaPlayer.getLength() > 0) {
          mediaPlayer.play();
          return;
        } else {
          getController().stop();
          mediaPlayer.stop();
        }
      }
      // Also reached when no player exists yet.
      restart();
    }
  }

  @Override
  public void start() {
    // Does nothing when the host has no current media.
    if (playerHost.getCurrentMedia() != null) {
      getTaskQueue().post(PlayerTaskType.START, new PlayerTaskCallback() {
        @Override
        public void execute(PlayerAction action) {
          // This only posts another task, so the status below is filled from whatever player
          // exists when this task runs.
          acquireAndStart();

          withHost(host -> {
            PlayerHost.Status status = host.getStatus();
            status.setDecoderType(getDecoderType());
            status.setRendering(hasRenderer());
          });

          voutCallback.setSuspended(false);
        }
      });
    }
  }

  /**
   * Names are returned in VlcTrackUtils order, so a list index matches the index that
   * selectAudioTrack expects. The list is empty without a player.
   */
  @Override
  public List getAudioTracks() {
    MediaPlayer player = getPlayer();
    if (player != null) {
      List<MediaPlayer.TrackDescription> audioTracks = VlcTrackUtils.getAudioTracks(player);
      List<String> audioTracksNames = new ArrayList<>();
      for (MediaPlayer.TrackDescription description : audioTracks)
        audioTracksNames.add(description.name);
      return audioTracksNames;
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public DecoderType getDecoderType() {
    MediaPlayer player = getPlayer();
    if (player == null)
      return null;

    // Assumes the media was set by LoadRunnable as an IptvMedia. The reference returned by
    // getMedia is released after the flag is read.
    IptvMedia media = (IptvMedia) player.getMedia();
    if (media == null)
      return null;

    boolean hardwareMode = media.isHardwareAccelerated();
    media.release();
    return hardwareMode ? DecoderType.HARDWARE_PLUS : DecoderType.SOFTWARE;
  }

  @Override
  public ProgressProvider getProgress() {
    return progressTracker;
  }

  /**
   * Empty while casting, without a player, or when the player reports no SPU tracks.
   */
  @Override
  public List getSubtitleTracks() {
    if (isCasting()) {
      return Collections.emptyList();
    } else {
      MediaPlayer player = getPlayer();
      if (player != null) {
        MediaPlayer.TrackDescription[] tracks = player.getSpuTracks();
        if (tracks != null) {
          List<String> subtitleTracksNames = new ArrayList<>();
          for (MediaPlayer.TrackDescription description : tracks)
            subtitleTracksNames.add(description.name);
          return subtitleTracksNames;
        }
      }
    }
    return Collections.emptyList();
  }

  @Override
  public boolean isIdle() {
    // While casting, the local state and the base class must both report idle.
    return getPlaybackState() == PlaybackState.Idle && (!isCasting() || super.isIdle());
  }

  @Override
  public boolean isLoading() {
    // While casting, the local state and the base class must both report loading.
    return getPlaybackState() == PlaybackState.Loading && (!isCasting() || super.isLoading());
  }

  @Override
  public boolean isPaused() {
    // While casting, paused and playing come only from the base class.
    if (isCasting())
      return super.isPaused();
    return getPlaybackState() == PlaybackState.Paused;
  }

  @Override
  public boolean isPlaying() {
    if (isCasting())
      return super.isPlaying();
    return getPlaybackState().isPlaying();
  }

  @Override
  public boolean isLocalPlayback() {
    return !isCasting();
  }

  @Override
  public void onSurfaceDestroyed() {
    // Detaches the video output while the surface is gone. The player itself stays alive.
    MediaPlayer player = getPlayer();
    if (player != null) {
      releaseVout(player);
    }
  }

  @Override
  public void onSurfaceCreated() {
    // Registers a new surface callback with the host so that views are attached again.
    MediaPlayer player = getPlayer();
    if (player != null) {
      startPlayer(player, null);
    }
  }

  @Override
  public void onResume() {
    // Restores the dialog callbacks that onPause removed.
    Dialog.setCallbacks(LibVLCProvider.get(context), dialogCallbacks);
  }

  @Override
  public void onPause() {
    Dialog.setCallbacks(LibVLCProvider.get(context), null);
  }

  @Override
  public void stop() {
    // Ignored while casting.
    if (isCasting()) {
      return;
    }
    getController().stop();
    // Stops the player with no completion callback, then clears the host's media source.
    stopPlayer(null);
    playerHost.setMediaSource(null);
  }

  @Override
  public void destroy() {
    super.destroy();
    // The vout callback is released on the main thread after the base class is destroyed.
    MainThread.post(() -> voutCallback.release());
    Dialog.setCallbacks(LibVLCProvider.get(context), null);
  }

  @Override
  public void detachHost() {
    voutCallback.setHost(null);
    voutCallback.setSurfaceView(null);
  }

  @Override
  public void attachHost(PlayerHost host) {
    voutCallback.setHost(host);
    voutCallback.setSurfaceView(host.getSurfaceView());
  }

  @Override
  protected void onRemoteSessionStarted() {
  }

  @Override
  protected void onRemoteStatusChanged() {
    MediaPlayer player = getPlayer();
    // Only checked while a live local player with media is in a playing state.
    if (player != null && !player.isReleased() && player.hasMedia() && getPlaybackState().isPlaying()) {
      // Current queue item of the remote media client.
      Preconditions.checkMainThread("Must be called from the main thread.");
      MediaStatus status = mediaClient.getMediaStatus();
      MediaQueueItem item = status != null ? status.getQueueItemById(status.getCurrentItemId()) : null;
      // If the remote client has no current queue item and is not paused, the local media is
      // cleared and the controller is reset. The player is checked again when the task runs, since
      // it may have been released in the meantime.
      if (item == null && mediaClient.getPlayerState() != MediaStatus.PLAYER_STATE_PAUSED) {
        getTaskQueue().post(PlayerTaskType.RESTORE_CHROMECAST_CONNECTION, new PlayerTaskCallback() {
          @Override
          public void execute(PlayerAction action) {
            MediaPlayer player = getPlayer();
            if (player != null && !player.isReleased()) {
              setMedia(player, null);
              getController().reset();
            }
          }
        });
      }
    }
  }

  /**
   * Returns the first video track of the current media, or null when there is no player, no media,
   * no video track or the reflective call fails.
   */
  Media.VideoTrack getVideoTrack() {
    MediaPlayer player = getPlayer();
    if (player == null) {
      return null;
    }
    Media media = player.getMedia();
    if (media == null) {
      return null;
    }
    try {
      // The tracks are read through the non-public native getter.
      Method declaredMethod = Media.class.getDeclaredMethod("nativeGetTracks");
      declaredMethod.setAccessible(true);
      Media.Track[] tracks = (Media.Track[]) declaredMethod.invoke(media);
      if (tracks == null) {
        return null;
      }
      for (Media.Track track : tracks) {
        if (track.type == Media.Track.Type.Video) {
          return (Media.VideoTrack) track;
        }
      }
      return null;
    } catch (Exception e) {
      Log.e(TAG, "Error invocation Media.nativeGetTracks", e);
      return null;
    } finally {
      // Releases the reference taken by getMedia on every path, including failure.
      media.release();
    }
  }

  @Override
  public void onStateChanged(PlayerState state) {
    final MediaSource source = playerHost.getCurrentMedia();

    switch (state) {
      case TracksChanged:
        // An audio track of -1 means none is saved. The setting and the player are read again when
        // the SETUP_AUDIO task runs.
        if (source != null && source.getChannel().getTrackSettings().getAudioTrack() != -1) {
          getTaskQueue().post(PlayerTaskType.SETUP_AUDIO, new PlayerTaskCallback() {
            @Override
            public void execute(PlayerAction action) {
              MediaPlayer mediaPlayer = getPlayer();
              if (source != null) {
                int audioTrack = source.getChannel().getTrackSettings().getAudioTrack();
                if (audioTrack != -1 && mediaPlayer != null) {
                  selectAudioTrack(audioTrack, mediaPlayer);
                }
              }
            }
          });
        }
        break;
      case Buffering:
        // A subtitle track of -1 means none is saved. The saved index is applied once buffering
        // starts.
        if (source != null && source.getChannel().getTrackSettings().getSubtitleTrack() != -1) {
          getTaskQueue().post(PlayerTaskType.SETUP_SPU, new PlayerTaskCallback() {
            @Override
            public void execute(PlayerAction action) {
              int subtitleTrack = source.getChannel().getTrackSettings().getSubtitleTrack();
              if (subtitleTrack != -1) {
                setSubtitleTrack(0, subtitleTrack);
              }
            }
          });
        }
        break;
      case Stopped:
        // Stops a pending forced stop from hitting playback that resumes later.
        getTaskQueue().cancel(PlayerTaskType.FORCE_PAUSE);
        break;
      case MediaChanged:
        playerHost.refresh();
        break;
      case Error:
        // Detaches the video output after an error and keeps the player.
        MediaPlayer player = playerRef.get();
        if (player != null) {
          releaseVout(player);
        }
        break;
    }
  }

  @Override
  public void releasePlayer(final Runnable runnable) {
    // Cancels the forced stop and clears the expected-stop flag first, so detachPlayer reports
    // Stopped for a non-idle player.
    getTaskQueue().cancel(PlayerTaskType.FORCE_PAUSE);
    eventHandler.setStopExpected(false);

    MediaPlayer player = playerRef.get();
    // Player is not created yet.
    if (player == null) {
      if (runnable != null) {
        runnable.run();
      }
      return;
    }

    // Only the caller that swaps out this exact instance detaches it and queues RELEASE, which
    // receives the runnable. A caller that loses the race runs its runnable at once.
    if (playerRef.compareAndSet(player, null)) {
      detachPlayer(player);
      getTaskQueue().post(PlayerTaskType.RELEASE, new ReleaseTask(this, player, runnable));
    } else {
      if (runnable != null) {
        runnable.run();
      }
    }
  }

  /**
   * The event listener is removed first so that no further events arrive. Stopped is posted unless
   * the controller is idle or a stop was expected, then progress and the renderer are reset.
   */
  void detachPlayer(MediaPlayer player) {
    player.setEventListener(null);

    PlayerController controller = getController();
    if (controller.getState() != PlaybackState.Idle) {
      if (!eventHandler.isStopExpected())
        controller.postEvent(PlayerState.Stopped);
    }
    progressTracker.reset();
    renderer = null;
  }

  public boolean hasRenderer() {
    return renderer != null;
  }

  /**
   * audioTrack is an index into the VlcTrackUtils list. Returns true only when it is in range and
   * refers to a different id from the current one.
   */
  private static boolean selectAudioTrack(int audioTrack, MediaPlayer mediaPlayer) {
    // Collect audio tracks
    List<MediaPlayer.TrackDescription> descriptions = VlcTrackUtils.getAudioTracks(mediaPlayer);

    // Set audio track.
    if (audioTrack < descriptions.size()) {
      int id = descriptions.get(audioTrack).id;
      if (mediaPlayer.getAudioTrack() != id) {
        mediaPlayer.setAudioTrack(id);
        return true;
      }
    }
    return false;
  }

    @Override
  public void enableVideo() {
    voutCallback.setVideoEnabled(true);
  }

  /**
   * Views are detached only from a player that has not been released. The callback removal and the
   * clearing of the host surface callback by callbackId happen in every case.
   */
  private void releaseVout(MediaPlayer player) {
    IVLCVout vout = player.getVLCVout();

    if (!player.isReleased()) {
      vout.detachViews();
    }
    vout.removeCallback(voutCallback);

    withHost(host -> host.setSurfaceCallback(callbackId, null));
  }

  /**
   * Static, so it is shared by all instances.
   */
  static volatile Thread releaseThread;


  @Override
  public void setGeometry(final GeometryParams params) {
    getTaskQueue().post(PlayerTaskType.SETUP_GEOMETRY, new PlayerTaskCallback() {
      @Override
      public void execute(PlayerAction action) {
        MediaPlayer mp = getPlayer();
        if (mp != null) {
          mp.setAspectRatio(params.aspectRatio);

          // A scale of exactly 1.0 is sent as 0, which libVLC treats as fitting the video to the
          // window.
          mp.setScale(Float.compare(1.0F, params.scale) != 0 ? params.scale : 0.0F);

          mp.getVLCVout().setWindowSize(params.width, params.height);
        }
      }
    });
  }

  @Override
  public void setDecoderListener(DecoderListener listener) {
    voutCallback.setDecoderListener(listener);
  }

  @Override
  public void volumeDown() {
    // One step is one stream volume unit; for example, with a maximum of 15 it is -1/15.
    AudioManager audioManager = getAudioManager();
    if (audioManager != null)
      changeVolume(-1f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
  }

  @Override
  public void volumeUp() {
    // One step is one stream volume unit; for example, with a maximum of 15 it is +1/15.
    AudioManager audioManager = getAudioManager();
    if (audioManager != null)
      changeVolume(1f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
  }

  /**
   * Loads the host's current media. run() queues it, and execute() does the work on the task
   * queue.
   */
  private class LoadRunnable implements Runnable, PlayerTaskCallback {

    @Override
    public void execute(PlayerAction action) {
      MediaPlayer mediaPlayer = getPlayer();
      MediaSource source = playerHost.getCurrentMedia();

      // Nothing loads if the player is missing or released, or if the host has no media.
      if (mediaPlayer == null || mediaPlayer.isReleased() || source == null) {
        return;
      }

      boolean cast = ChromecastService.getInstance(context).isConnected();

      // The source is rebuilt with the host options and the current cast flag before the media is
      // created.
      MediaSource updated = MediaSourceFactory.create(source, playerHost.getOptions(), cast);

      IptvMedia media = new IptvMedia(LibVLCProvider.get(context), context, updated);

      String userAgent = updated.getChannel().getUserAgent();

      LibVLC libVLC = LibVLCProvider.get(playerHost);
      // The user agent and the referer are set on the shared LibVLC instance before the media is
      // handed to the player. A null referer is sent as an empty string.
      libVLC.setUserAgent(userAgent, userAgent);

      String referer = updated.getChannel().getHttpReferer();
      libVLC.setHttpReferer(referer == null ? "" : referer);

      setMedia(mediaPlayer, media);
      // The start time is applied only after play(), and -1 means start from the default position.
      mediaPlayer.play();

      long time = updated.getStartTime();
      if (time != -1) {
        mediaPlayer.setTime(time);
      }

      DecoderType decoderType = media.isHardwareAccelerated() ? DecoderType.HARDWARE_PLUS : DecoderType.SOFTWARE;
      withHost(host -> host.getStatus().setDecoderType(decoderType));
    }

    @Override
    public void run() {
      getTaskQueue().post(PlayerTaskType.LOAD, this);
    }
  }

  /**
   * Stores the returned id so that releaseVout can clear this surface callback later. The view
   * attaching itself is left to AttachViewsTask.
   */
  private void startPlayer(MediaPlayer player, Runnable task) {
    withHost(host -> callbackId = host.setSurfaceCallback(null, new AttachViewsTask(this, host)));
  }

  private class VlcMediaPlayer extends org.videolan.libvlc.MediaPlayer {

    VlcMediaPlayer() {
      super(LibVLCProvider.get(context));
    }

    @Override
    public void setVideoTrackEnabled(boolean enabled) {
      // Defers the call to the host player's task queue and skips it if this player has been
      // released by the time it runs.
      playerHost.getPlayer().getTaskQueue().post(PlayerTaskType.VIDEO_TRACK_ENABLED, new PlayerTaskCallback() {
        @Override
        public void execute(PlayerAction action) {
          if (!VlcMediaPlayer.this.isReleased())
            VlcMediaPlayer.super.setVideoTrackEnabled(enabled);
        }
      });
    }
  }

  /**
   * Added only when a player is created, and removes itself on the first Opening state.
   * isPlayerOutdated treats its absence as the player having already opened.
   */
  PlayerListener openingListener = new PlayerListener() {
    @Override
    public void onStateChanged(PlayerState state) {
      if (state == PlayerState.Opening) {
          getController().removeListener(LibVlcPlayer.this.openingListener);
      }
    }
  };
}
