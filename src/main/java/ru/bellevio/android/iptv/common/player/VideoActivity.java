/*
 * Runs the video player screen. It binds to PlaybackService through
 * PlaybackServiceBinder.whenBound, registers itself as player host and listener, and turns player
 * state changes into progress, info and error overlay changes through a main-looper Handler. On
 * request it builds a video SurfaceView, puts it at the back of the container and drops the
 * previous one. Cast session events switch a cast overlay, the screen orientation and the settings
 * menu item. Key, mouse wheel and touch input go to volume, the controller fragment or the display
 * controller. Media from the launch intent is kept as pendingMedia and started once in onStart.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.List;
import java.util.Locale;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.BrightnessHelper;
import ru.bellevio.android.iptv.common.ChannelCallbacks;
import ru.bellevio.android.iptv.common.chromecast.CastSessionCallbacks;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.dialog.DialogManager;
import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.player.compat.PlatformSupport;
import ru.bellevio.android.iptv.common.player.launcher.FallbackLauncher;
import ru.bellevio.android.iptv.common.player.launcher.StreamLauncher;
import ru.bellevio.android.iptv.common.player.media.Decoder;
import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.media.PlayerDialogFactory;
import ru.bellevio.android.iptv.common.player.options.Overlay;
import ru.bellevio.android.iptv.common.player.options.PlayerOptions;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerState;
import ru.bellevio.android.iptv.common.provider.ChannelSettingsProvider;
import ru.bellevio.android.iptv.common.tvg.TvgViewModel;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.ContextUtils;
import ru.bellevio.android.iptv.common.util.ServiceLocator;

/**
 * Main video player activity. Controls UI elements, Cast and key and touch events.
 */
public class VideoActivity extends AppCompatActivity implements ChannelCallbacks, PlayerHost,
        Overlay.OverlayListener, PlayerHost.DialogHost, PlayerListener {

    static final String TAG = VideoActivity.class.getSimpleName();

    private FrameLayout container;
    /**
     * The surface currently used for video. addSurface replaces it and removeSurface clears it,
     * and its hashCode is the id that addSurface returns.
     */
    private SurfaceView videoSurface;
    /**
     * Ready callback registered on videoSurface, kept so replaceSurface can take it off the old
     * holder.
     */
    private SurfaceReadyCallback surfaceCallback;
    private SurfaceView subtitlesSurface;
    private TextView subtitlesText;
    /**
     * Handler message 2 makes it visible and setOverlayVisible(false, ...) hides it.
     */
    private View progressContainer;
    protected MediaControllerFragment controllerFragment;

    /**
     * Built when the field is initialised, from the activity's own fragment manager. onPause
     * pauses it and onResume resumes it.
     */
    private final DialogManager dialogManager = new DialogManager(getSupportFragmentManager());

    /**
     * overlayInfo and overlayTextInfo stay null until showInfo first inflates the stub, which is
     * why hideInfo and onConfigurationChanged check overlayInfo for null.
     */
    private View overlayInfo;
    private TextView overlayTextInfo;
    TextView overlayTitle;
    TextView errorTitle;
    ProgressBar progressBar;
    ImageView overlayBackgroundImage;
    private FrameLayout overlayBackground;

    /**
     * INFO while showInfo's text is up and NONE after hideInfo. Handler message 2 hides
     * overlayInfo only in INFO mode, and setOverlayVisible(false, ...) shows it again in any mode
     * but NONE.
     */
    @NonNull
    private OverlayMode overlayMode = OverlayMode.NONE;

    /**
     * Built in onCreate from the display metrics. Touch events and the lock check for wheel events
     * go through it, and it is registered as the PlayerOptions settings listener.
     */
    private DisplayController displayController;
    private TvgViewModel epgViewModel;

    @Nullable
    ChromecastService chromecastService;
    /**
     * Null until the binder calls back. The callbacks in onCreate, onNewIntent and onStart each
     * set it again.
     */
    @Nullable
    PlaybackService playbackService;
    /**
     * Media resolved from the latest intent. getMedia and getCurrentPosition fall back to it while
     * the service has no current media, and onStart plays it.
     */
    MediaSource pendingMedia;

    /**
     * Uses the main looper, so every message touches views on the UI thread. Message 2 shows the
     * progress indicator after the delay set by setOverlayVisible, message 5 hides the info
     * overlay when showInfo's timeout ends, and message 6 clears the error title.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 2: {
                    // Show the progress indicator.
                    progressContainer.setVisibility(View.VISIBLE);

                    // Only an INFO overlay gives way to the progress indicator. A VERTICAL_BAR
                    // overlay stays visible.
                    if (overlayMode == OverlayMode.INFO)
                        overlayInfo.setVisibility(View.GONE);

                    break;
                }
                case 5:
                    // Hide overlay info
                    hideInfo();
                    break;
                case 6:
                    // While this message is still pending, the Opening state leaves the error text
                    // in place.
                    errorTitle.setVisibility(View.GONE);
                    errorTitle.setText("");
                    break;
            }
            // Every message counts as handled, including codes not listed in the switch.
            return true;
        }
    });

    /**
     * Registered in onStart and removed in onStop. Both session start and session end redo the
     * cast overlay, the orientation and the options menu. While a session is connected,
     * updateOrientation requests UNSPECIFIED and the settings item is hidden.
     */
    private final SessionManagerListener<CastSession> castListener = new CastSessionCallbacks() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            setCastMode(true);
            updateOrientation();
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onSessionEnded(CastSession session, final int error) {
            setCastMode(false);
            updateOrientation();
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Observes AppContainer's current media from onCreate to onDestroy. Each change runs
     * CastStateUpdater once the service is bound.
     */
    private Observer<MediaSource> playbackObserver = new Observer<MediaSource>() {
        @Override
        public void onChanged(@Nullable MediaSource media) {
            bindCastState();
        }
    };

    @Override
    public int addSurface(final SurfaceHolder.Callback callback, final Consumer listener) {
        final SurfaceView surface = new SurfaceView(this);
        final SurfaceReadyCallback readyCallback = new SurfaceReadyCallback(listener, surface);
        surface.getHolder().addCallback(readyCallback);

        // The caller's callback is optional. With null, only the ready callback is registered.
        if (callback != null)
            surface.getHolder().addCallback(callback);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        surface.setFocusable(false);
        surface.setLayoutParams(lp);
        surface.getHolder().setKeepScreenOn(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.addView(surface, 0);
                replaceSurface(videoSurface, surfaceCallback, callback, surface,
                        readyCallback);
            }
        });
        // removeSurface compares against this id. A stale id, whose surface has already been
        // replaced, is ignored there.
        return surface.hashCode();
    }

    @Override
    public DialogManager getDialogManager() {
        return dialogManager;
    }

    /** The channel's TV guide: the controller shows it for the selection. */
    @Override
    public void openChannel(long id, String name, Channel channel) {
        // id and name are not used. The guide selection is keyed by the channel's playlist id and
        // its number.
        epgViewModel.selection.setValue(new TvgViewModel.Selection(channel.getPlaylistId(), channel.getNumber()));
    }

    /** A channel chosen from the player's list: the list closes by itself when that setting is on. */
    @Override
    public void play(MediaSource media) {
        onPlaybackRequested(media);
        controllerFragment.scheduleChannelsAutoHide();
    }

    @Override
    public SurfaceView getSurfaceView() {
        return videoSurface;
    }

    @Override
    public void dismissDialogs() {
        // dismissAllowingStateLoss does not throw when the activity's state has already been
        // saved, so this works late in the lifecycle.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment)
                ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    @Override
    public void showVolume(int volume) {
        // For example, volume 40 gives the volume label, a newline and "40%". The raw 40 also goes
        // to OverlayTextRunnable.
        String text = getString(R.string.volume) + "\n" + volume + "%";
        runOnUiThread(new OverlayTextRunnable(this, text, volume));
    }

    @Override
    public void removeSurface(int id, SurfaceHolder.Callback callback) {
        SurfaceView s = videoSurface;

        // Acts only when the id matches the current surface. After addSurface has replaced surface
        // A with surface B, removeSurface with A's id does nothing.
        if (s == null || s.hashCode() != id)
            return;

        // Passing null as the new surface leaves no video surface at all.
        replaceSurface(s, surfaceCallback, callback, null, null);
    }

    private void replaceSurface(final SurfaceView oldVideo, SurfaceReadyCallback oldCallback,
                                SurfaceHolder.Callback callback, final SurfaceView newVideo,
                                final SurfaceReadyCallback newCallback) {
        if (oldVideo == null) {
            videoSurface = newVideo;
            surfaceCallback = newCallback;
            return;
        }

        SurfaceHolder surfaceHolder = oldVideo.getHolder();
        // Taking both callbacks off the old holder first means they get no more events from that
        // holder when it is destroyed.
        surfaceHolder.removeCallback(callback);
        surfaceHolder.removeCallback(oldCallback);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.removeView(oldVideo);
                videoSurface = newVideo;
                surfaceCallback = newCallback;
            }
        });
    }

    @Override
    public void seekTo(long position) {
        // Only moves the controller's progress display to the given position. No player call is
        // made here.
        controllerFragment.updateProgress(position);
    }

    @Override
    public void setEpgProgram(long until, int percent, String title) {
        TvgViewModel.ProgramInfo info = new TvgViewModel.ProgramInfo();
        // This is -1 when neither the service nor pendingMedia has media.
        info.position = getCurrentPosition();
        info.until = until;
        info.percent = percent;
        info.title = title;
        epgViewModel.currentProgram.setValue(info);
    }

    @Override
    public void onSubtitleSelected(String subtitle) {
    }

    void showInfo(String text) {
        // Defaults are a 1000 ms timeout, text size 36 and INFO mode.
        showInfo(text, 1000, 36, OverlayMode.INFO);
    }

    protected void showInfo(String text, int timeout, int fontSize, OverlayMode mode) {
        // The info views are inflated from the stub on first use. The later calls reuse the found
        // views.
        if (overlayTextInfo == null) {
            final ViewStubCompat stub = findViewById(R.id.player_info_stub);
            stub.inflate();
            overlayTextInfo = findViewById(R.id.player_overlay_textinfo);
            overlayInfo = findViewById(R.id.player_overlay_info);
            progressBar = findViewById(R.id.progress);
        }

        // While the progress indicator is visible, an INFO text is not shown. Because overlayMode
        // is still set to INFO below, setOverlayVisible(false, ...) reveals it once the progress
        // hides.
        if (progressContainer.getVisibility() != View.VISIBLE ||
                mode != OverlayMode.INFO) {
            overlayInfo.setVisibility(View.VISIBLE);
        }
        // The progress bar inside the info overlay is hidden for plain text.
        progressBar.setVisibility(View.GONE);

        overlayTextInfo.setTextSize(fontSize);
        overlayTextInfo.setText(text);

        this.overlayMode = mode;

        // Each call restarts the hide timer, and a timeout of 0 or less keeps the text until
        // hideInfo runs. For example, two calls 600 ms apart, each with 1000 ms, hide the text
        // 1000 ms after the second call.
        handler.removeMessages(5);
        if (timeout > 0) handler.sendEmptyMessageDelayed(5, timeout);
    }

    public final void hideInfo() {
        // Fades out only a visible overlay. Setting NONE stops a later setOverlayVisible(false,
        // ...) from bringing it back.
        if (overlayInfo != null && overlayInfo.getVisibility() == View.VISIBLE) {
            overlayMode = OverlayMode.NONE;
            overlayInfo.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            overlayInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTrackList(final List tracks) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the track list can arrive from another thread.
                controllerFragment.getControlsHelper().getTrackSelector().setTracks(tracks);
            }
        });
    }

    @Override
    public void onStateChanged(PlayerState playerState) {
        // Opening, Seeking and VideoShown start or stop the delayed progress indicator. Playing
        // and EndReached just hide it. Reset, Error and the capability changes refresh the
        // controls.
        switch (playerState) {
            case Opening:
                // Delay 0 still goes through the handler, and a show already pending is kept.
                setOverlayVisible(true, 0);
                if (!handler.hasMessages(6)) {
                    errorTitle.setVisibility(View.GONE);
                    errorTitle.setText("");
                }
                // Brings the cast overlay in line with the session each time a stream opens.
                setCastMode(chromecastService.isConnected());
                break;
            case Stopped:
                setOverlayVisible(false, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stopped resets the controller's progress display to zero.
                        controllerFragment.updateProgress(0L);
                    }
                });
                break;
            case Seeking:
                // A delay above zero replaces any pending show. If Playing arrives within 500 ms,
                // the message is removed and the progress indicator never appears.
                setOverlayVisible(true, 500);
                break;
            case VideoShown:
                setOverlayVisible(false, 0);
                // Falls through, so setOverlayVisible(false, 0) runs a second time below.
                runOnUiThread(new HideOverlayRunnable(this));
                // fall-through
            case Playing:
            case EndReached:
                setOverlayVisible(false, 0);
                break;
            case Reset:
                // Reset clears the info text, then refreshes the controls the same way Error does.
                hideInfo();
                // fall-through
            case Error:
            case PausableChanged:
            case SeekableChanged:
                controllerFragment.updateControls();
                break;
        }
    }

    @Override
    public DialogHost getDialogHost() {
        return  this;
    }

    @Override
    public void onPlaybackRequested(final MediaSource media) {
        // Media that isCurrentMedia accepts only updates the controls. Anything else stops the
        // current playback and starts this media once the service is bound.
        if (AppContainer.getInstance().isCurrentMedia(media)) {
            controllerFragment.onPlaybackStarted();
        }
        else {
            PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
                @Override
                public void accept(PlaybackService playbackService) {
                    playbackService.stop();
                    startPlayback(media);
                }
            });
        }
    }

    MediaSource getMedia() {
        // Returns the service's current media first, then pendingMedia. Returns null when neither
        // has one.
        PlaybackService service = playbackService;
        if (service != null) {
            MediaSource media = service.getCurrentMedia();
            if (media != null)
                return media;
        }
        return pendingMedia;
    }

    /**
     * Saves the request as the last request, and the previous media's source and position as last
     * played. A URI that StreamLauncher handles goes to it. Anything else goes to
     * FallbackLauncher, and when that returns false, the media plays in the service. In each of
     * these paths controllerFragment.onPlaybackStarted runs once.
     */
    private void startPlayback(MediaSource media) {
        Uri uri = media.getUri();
        AppSettings settings = AppSettings.get(this);
        settings.setLastRequest(media.getRequest());

        // The previous media is read before anything new plays, so the saved position belongs to
        // it.
        MediaSource old = playbackService.getCurrentMedia();
        if (old != null) {
            PlaybackRequest r = old.getRequest();
            if (r != null)
                settings.setLastPlayed(r.getSource(), r.getPosition());
        }

        if (StreamLauncher.canHandle(uri)) {
            // When the launch fails, the progress indicator and overlay are hidden.
            // onPlaybackStarted still runs below.
            if (!StreamLauncher.launch(this, media)) {
                setOverlayVisible(false, 0);
                runOnUiThread(new HideOverlayRunnable(this));
            }
        } else if (!FallbackLauncher.launch(this, media)) {
            // For example, a URI that StreamLauncher doesn't handle, with FallbackLauncher
            // returning false, clears the info text, updates the controls and plays inside the
            // service, then returns.
            hideInfo();
            controllerFragment.onPlaybackStarted();
            playbackService.play(media, true);
            return;
        }

        controllerFragment.onPlaybackStarted();
    }

    @Override
    public void onDecoderSelected(final Decoder.DecoderType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because it changes controller views.
                controllerFragment.getControlsHelper().setDecoderType(type);
            }
        });
    }

    private void setOverlayVisible(boolean visible, int delay) {
        // Showing with a delay above zero restarts the delay. Delay 0 keeps a pending show instead
        // of queueing a second one. Hiding cancels any pending show, hides the progress on the UI
        // thread and brings back overlayInfo when an overlay mode is active.
        if (visible) {
            if (delay > 0)
                handler.removeMessages(2);

            if (!handler.hasMessages(2))
                handler.sendEmptyMessageDelayed(2, delay);
        }
        else {
            handler.removeMessages(2);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressContainer.setVisibility(View.GONE);

                    if (overlayMode != OverlayMode.NONE)
                        overlayInfo.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public boolean onKeyAction(int id) {
        // The controller's hide timer restarts after every action, whether or not the helper
        // handled it.
        boolean res = controllerFragment.getControlsHelper().performAction(id);
        controllerFragment.restartHideTimer();
        return res;
    }

    @Override
    public void onAudioSelected(String track) {
    }

    @Override
    public void setCastMode(boolean castMode) {
        if (castMode) {
            // Spaces become narrow no-break spaces (U+202F), so the device name is not broken
            // across lines. For example, "Living Room TV" stays as one unit, and a null name gives
            // the same kind of "Unknown Device" text.
            String deviceName = chromecastService.getDeviceName();
            if (deviceName != null) {
                deviceName = deviceName.replace(' ', '\u202F');
            }
            else {
                deviceName = "Unknown\u202FDevice";
            }
            overlayTitle.setText(String.format(
                    getString(R.string.cast_translation_in_progress), deviceName));
            // CastStateUpdater runs once the service is bound, after the title text is set.
            PlaybackServiceBinder.whenBound(this, new CastStateUpdater(this));
            overlayTitle.setVisibility(View.VISIBLE);
            overlayBackground.setVisibility(View.VISIBLE);
        } else {
            // Leaving cast mode clears the background image and hides both cast views.
            overlayBackgroundImage.setImageDrawable(null);
            overlayBackground.setVisibility(View.GONE);
            overlayTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public long getCurrentPosition() {
        // Uses the same fallback as getMedia and returns the request's position. Returns -1 when
        // there is no media.
        PlaybackService service = playbackService;
        MediaSource playbackMedia = null;
        if (service != null) {
            playbackMedia = service.getCurrentMedia();
        }
        if (playbackMedia == null) {
            playbackMedia = pendingMedia;
        }
        return playbackMedia != null ? playbackMedia.getRequest().getPosition() : -1;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with ContextUtils before the activity uses any resources.
        super.attachBaseContext(ContextUtils.wrap(newBase, newBase.getResources().getConfiguration()));
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public void showBrightness(int val) {
        String text = getString(R.string.brightness) + "\n" + val + "%";
        // Works like showVolume. For example, 70 gives the brightness label, a newline and "70%".
        runOnUiThread(new OverlayTextRunnable(this, text, val));
    }

    @Override
    public void stopPlayback() {
        controllerFragment.getControlsHelper().stop();
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public SurfaceView getSubtitlesSurface() {
        // Callers get null instead of a surface that is GONE.
        return subtitlesSurface.getVisibility() != View.GONE ? subtitlesSurface : null;
    }

    @Override
    public TextView getSubtitlesText() {
        return subtitlesText;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A finishing activity skips the relayout.
        if (isFinishing())
            return;

        if (playbackService != null) {
            playbackService.getPlayer().onDisplayChanged();
        }

        DisplayController controller = displayController;
        if (controller != null) {
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The long and short sides are taken whatever the orientation. For example, 1080×1920
            // in portrait gives 1920 and 1080, and the orientation is passed on its own.
            DisplayController.Metrics dcm = new DisplayController.Metrics(
                    metrics,
                    Math.max(metrics.widthPixels, metrics.heightPixels),
                    Math.min(metrics.widthPixels, metrics.heightPixels),
                    newConfig.orientation);

            controller.updateMetrics(dcm);
        }

        // The channel list and any inflated info overlay are laid out again for the new size.
        controllerFragment.resizeChannels();
        if (overlayInfo != null)
            overlayInfo.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById. The controller fragment comes from
        // that layout, and the later steps use it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);
        chromecastService = ChromecastService.getInstance(this);

        overlayTitle = findViewById(R.id.overlay_title);
        errorTitle = findViewById(R.id.error_title);
        overlayBackgroundImage = findViewById(R.id.overlay_background_image);
        overlayBackground = findViewById(R.id.overlay_background);
        container = findViewById(R.id.container);

        // A tap on the container outside the controls toggles the channel list.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controllerFragment.toggleChannels();
            }
        });
        
        controllerFragment = (MediaControllerFragment)getSupportFragmentManager().findFragmentById(R.id.player_ui_container);

        subtitlesSurface = findViewById(R.id.subtitles_surface);
        // The subtitles surface is ordered as a media overlay above the video surface, with a
        // translucent format so the video shows through.
        subtitlesSurface.setZOrderMediaOverlay(true);
        subtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        subtitlesText = findViewById(R.id.subtitles_text);

        progressContainer = findViewById(R.id.progress_container);
        AppContainer.getInstance().getCurrentMedia().addObserver(playbackObserver);
        PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                VideoActivity.this.playbackService = playbackService;
                // Once bound, the activity becomes a player host and listener and installs the
                // control listeners. The progress indicator is then due after 500 ms unless a
                // state change hides it first.
                VideoActivity.this.playbackService.addPlayerHost(VideoActivity.this);
                VideoActivity.this.playbackService.addListener(VideoActivity.this);
                controllerFragment.getControlsHelper().setListeners(
                        new PlayControlListener(VideoActivity.this),
                        new PauseControlListener(VideoActivity.this),
                        new SeekControlListener(VideoActivity.this),
                        new AudioControlListener(VideoActivity.this),
                        new SubtitlesControlListener(VideoActivity.this), new DecoderControlListener(VideoActivity.this));
                setOverlayVisible(true, 500);
            }
        });

        // The launch intent goes through the same path as later intents, which sets pendingMedia.
        onNewIntent(getIntent());

        epgViewModel = ViewModelProviders.of(this).get(TvgViewModel.class);

        // Hardware volume keys that dispatchKeyEvent does not consume adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        updateOrientation();

        boolean rtl = PlatformSupport.RTL_SUPPORTED
                && TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        DisplayController.Metrics dcm = new DisplayController.Metrics(
                metrics,
                Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels),
                getResources().getConfiguration().orientation);

        displayController = new DisplayController(this, this, dcm, rtl);

        // Registered here and unregistered in onDestroy.
        ServiceLocator.register(PlayerOptions.SettingsCallbacks.class, playerSettings);
        ServiceLocator.register(PlayerOptions.SettingsListener.class, displayController);

        AppSettings settings = AppSettings.get(this);

        // A stored value of -1 leaves the window brightness as it is.
        float brightness = settings.getBrightness();
        if (Float.compare(brightness, -1.0F) != 0)
            BrightnessHelper.applyBrightness(this, brightness);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in onStart see the newest intent and its playOnStart extra.
        // pendingMedia is replaced by the media resolved from that intent.
        setIntent(intent);
        pendingMedia = PlayerDialogFactory.resolve(MediaSource.fromIntent(intent, this));
        PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                VideoActivity.this.playbackService = playbackService;
            }
        });
    }

    private void updateOrientation() {
        // While a Cast session is connected, the orientation is left free. LANDSCAPE and SENSOR
        // settings map to the matching request, and any other setting returns without changing the
        // requested orientation.
        if (chromecastService.isConnected()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return;
        }

        int orientation;
        switch (AppSettings.get(this).getOrientation()) {
            case LANDSCAPE: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
            case SENSOR: orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR; break;
            default: return;
        }
        setRequestedOrientation(orientation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The controls helper fills the menu before the settings item is looked up.
        controllerFragment.getControlsHelper().createOptionsMenu(getMenuInflater(), menu);

        // Don't display settings menu when connected to chromecast.
        MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        if (settingsItem != null) {
            settingsItem.setVisible(!ChromecastService.getInstance(this).isConnected());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            // The settings item opens PlayerOptions through the dialog manager.
            dialogManager.show(new PlayerOptions());
            return true;
        }

        // Items the controls don't handle (the channel list's sort) go on to the fragments.
        return controllerFragment.getControlsHelper().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class scroll events count, and only while the display controller is not
        // locked. A negative vertical axis lowers the volume, and zero or positive raises it. The
        // event counts as handled even when no service is bound.
        boolean handled;
        if (displayController.isLocked()
                || (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0
                || event.getAction() != MotionEvent.ACTION_SCROLL) {
            handled = false;
        } else {
            // Mouse wheel changes the volume.
            PlaybackService service = PlaybackServiceBinder.getService();
            if (service != null) {
                PlayerController player = service.getPlayer();
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0F) {
                    player.volumeDown();
                } else {
                    player.volumeUp();
                }
            }
            handled = true;
        }
        return handled || super.onGenericMotionEvent(event);
    }

    @Override
    protected void onStart() {
        // Once bound, the service is told the activity started. pendingMedia plays only the first
        // time for the current intent: playOnStart defaults to true and is set to false before
        // playing, so a later onStart with the same intent does not restart it.
        super.onStart();

        PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService service) {
                VideoActivity.this.playbackService = service;
                service.onActivityStarted(VideoActivity.this);

                MediaSource source = pendingMedia;
                if (source != null) {
                    Intent intent = getIntent();
                    if (intent.getBooleanExtra("playOnStart", true)) {
                        intent.putExtra("playOnStart", false);
                        startPlayback(source);
                        controllerFragment.updateControls();
                    }
                }
            }
        });

        // Paired with removeSessionListener in onStop.
        ChromecastService.getInstance(this).addSessionListener(castListener, true);
    }

    @Override
    protected void onResume() {
        // The service is told about the resume once bound, and the dialog manager resumes before
        // the platform's onResume.
        PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                playbackService.onActivityResumed(VideoActivity.this);
            }
        });
        dialogManager.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the service is told about the pause once bound, and the dialog manager
        // pauses before the platform's onPause.
        PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                playbackService.onActivityPaused(VideoActivity.this);
            }
        });
        dialogManager.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // From API 27 on, the requested orientation is reset before the activity goes away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Undoes what onCreate set up: the controller is released, the media observer removed, the
        // host and listener detached from the service once bound, and both ServiceLocator entries
        // unregistered.
        controllerFragment.release();
        AppContainer.getInstance().getCurrentMedia().removeObserver(playbackObserver);
        PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService service) {
                service.removeListener(VideoActivity.this);
                service.removePlayerHost(VideoActivity.this);
            }
        });

        ServiceLocator.unregister(playerSettings);
        ServiceLocator.unregister(displayController);

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // The Cast listener is removed first, matching its registration at the end of onStart.
        ChromecastService.getInstance(this).removeSessionListener(castListener);
        PlaybackServiceBinder.whenBound(this, new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService service) {
                service.onActivityStopped(VideoActivity.this);
            }
        });
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed, on both their down and up events, only when a service is bound
        // and its player allows volume control. Only ACTION_DOWN changes the volume, so each press
        // or key repeat steps once. Otherwise the platform handles them on the music stream. Every
        // other key goes to the controller fragment first.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                PlaybackService service = playbackService;
                if (service != null && service.getPlayer().isVolumeControlEnabled()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        service.getPlayer().volumeUp();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                service = playbackService;
                if (service != null && service.getPlayer().isVolumeControlEnabled()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        service.getPlayer().volumeDown();
                    return true;
                }
                break;
        }

        return controllerFragment.onKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The display controller sees touches only while the controller fragment allows touch.
        // When it does not consume the event, normal dispatch runs.
        if (!controllerFragment.isTouchEnabled() || !displayController.handleTouchEvent(ev))
            return super.dispatchTouchEvent(ev);
        else
            return true;
    }

    private void bindCastState() {
        PlaybackServiceBinder.whenBound(this, new CastStateUpdater(this));
    }
    /**
     * Passes its surface to the consumer on every surfaceCreated, so a recreated surface reaches
     * the consumer again. The other callbacks do nothing.
     */
    private static class SurfaceReadyCallback implements SurfaceHolder.Callback {

        private final Consumer<SurfaceView> consumer;
        private final SurfaceView surfaceView;

        SurfaceReadyCallback(Consumer<SurfaceView> consumer, SurfaceView surfaceView) {
            this.consumer = consumer;
            this.surfaceView = surfaceView;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            consumer.accept(surfaceView);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Reads and writes the current media's DecoderMode. Scale is kept as a percentage, while the
     * player receives a fraction: 150 becomes 1.5f. Each change is stored per channel key through
     * ChannelSettingsProvider.
     */
    final PlayerOptions.SettingsCallbacks playerSettings =
            new PlayerOptions.SettingsCallbacks()
    {
        @Override
        public int getScale() {
            MediaSource source = playbackService.getCurrentMedia();
            // Reports 100 when there is no current media.
            return source == null ? 100 : source.getRequest().getDecoderMode().getScale();
        }

        @Override
        public void setScale(int val) {
            MediaSource source = playbackService.getCurrentMedia();
            if (source == null)
                return;

            PlaybackRequest r = source.getRequest();
            DecoderMode mode = r.getDecoderMode();
            // An unchanged value returns early, so neither the player nor the channel store is
            // touched.
            if (val == mode.getScale())
                return;

            mode.setScale(val);
            playbackService.getPlayer().setScale(val / 100f);

            new ChannelSettingsProvider(VideoActivity.this).update(r.getChannelKey(), "scale", val);
        }

        @Override
        public DecoderMode.DecoderListener getAspectRatio() {
            MediaSource source = playbackService.getCurrentMedia();
            return source == null ? null : source.getRequest().getDecoderMode().getAspectRatio();
        }

        @Override
        public void setAspectRatio(DecoderMode.DecoderListener val) {
            MediaSource source = playbackService.getCurrentMedia();
            if (source == null)
                return;

            PlaybackRequest r = source.getRequest();
            DecoderMode mode = r.getDecoderMode();

            // The values are compared by reference. An equal value is ignored.
            if (val == mode.getAspectRatio())
                return;

            // A new aspect ratio first resets the scale to 100 through setScale, which also stores
            // 100 when the scale differed.
            setScale(100);

            mode.setAspectRatio(val);
            playbackService.getPlayer().setAspectRatio(val);

            new ChannelSettingsProvider(VideoActivity.this).update(r.getChannelKey(), "aspect_ratio", val.getValue());
        }

        @Override
        public void setListener(AppSettings.Listener listener) {
            // The listener is held by AppSettings.
            AppSettings.get(VideoActivity.this).setListener(listener);
        }

        @Override
        public AppSettings.Listener getListener() {
            return AppSettings.get(VideoActivity.this).getCurrentListener();
        }
    };

    /**
     * Set through showInfo. Only NONE and INFO are compared in this file.
     */
    protected enum OverlayMode {
        NONE,
        INFO,
        VERTICAL_BAR
    }
}
