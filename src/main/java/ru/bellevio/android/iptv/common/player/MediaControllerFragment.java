/*
 * Drives the on-screen player controls: it shows and hides the controller bars, a channel-list
 * child fragment and a programme-guide (TVG) child fragment, and maps remote and keyboard keys to
 * channel switching, pausing and seeking. All visibility timing goes through one main-looper
 * Handler that uses two message codes: one hides the bars after the configured timeout, and one
 * closes the channel list. The fragment listens to the playback service for player state and to
 * the shared current-media observable to track the playing channel and reload its favourite flag.
 * It also listens to the guide view model's selection to add or remove the guide fragment, and to
 * preference changes for the clock. controllerView, channelsFragment and tvgViewModel are only
 * assigned in onViewCreated, so nearly every other method needs that to have run first; onDestroy
 * undoes the registrations made there.
 */
package ru.bellevio.android.iptv.common.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.IptvActivity;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.dialog.DialogManager;
import ru.bellevio.android.iptv.common.player.channels.ChannelsAdapter;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;
import ru.bellevio.android.iptv.common.player.compat.DeviceFeatures;
import ru.bellevio.android.iptv.common.player.guide.TvgFragment;
import ru.bellevio.android.iptv.common.player.input.ChannelNumberDialog;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.media.PlayerDialogFactory;
import ru.bellevio.android.iptv.common.player.state.DisplayState;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.player.state.PlayerState;
import ru.bellevio.android.iptv.common.provider.IptvContract;
import ru.bellevio.android.iptv.common.tvg.TvgViewModel;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.MainThread;

public class MediaControllerFragment extends Fragment implements
        PlayerListener,
        TvgFragment.Listener,
        ChannelNumberDialog.Listener,
        SharedPreferences.OnSharedPreferenceChangeListener, Observer {

    private static final String TAG = MediaControllerFragment.class.getSimpleName();

    /**
     * Holds the navigation and channel keys. onKeyEvent only checks whether a key code has an
     * entry here, so the name strings themselves are never read in this class.
     */
    private static final SparseArray KEY_NAMES = new SparseArray();

    static {
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_DOWN, "down");
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_UP, "up");
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_LEFT, "left");
        KEY_NAMES.put(KeyEvent.KEYCODE_DPAD_RIGHT, "right");
        KEY_NAMES.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "channel_down");
        KEY_NAMES.put(KeyEvent.KEYCODE_CHANNEL_UP, "channel_up");
    }

    /**
     * One shared instance is used as the runOnCommit callback in hideChannels and as the
     * controller's interaction listener, so both paths re-show the bars with the configured
     * timeout.
     */
    private final Runnable showControllerRunnable = new Runnable() {
        @Override
        public void run() {
            showControllerWithTimeout();
        }
    };

    /**
     * Runs on the main looper, so hide messages can be sent from any thread but are always handled
     * on the UI thread; returning true marks every message as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch(msg.what) {
                case HIDE_CHANNELS_MSG:
                    hideChannels();
                    break;

                case HIDE_CONTROLLER_MSG:
                    // The auto-hide only happens while the channel list is hidden and the guide is
                    // inactive; otherwise the message is dropped and the bars stay until something
                    // reschedules a hide.
                    if (channelsFragment.isHidden() && !tvgViewModel.isActive()) {
                        boolean visible = ChromecastService.getInstance(getContext()).isConnected();
                        if (!visible) {
                            PlaybackService service = PlaybackServiceBinder.getService();
                            visible = service != null && service.getPlayer().getDisplay().getState() == DisplayState.Showing;
                        }
                        if (visible) {
                            // tryHideController calls hideControls(true), which hides the bars
                            // and switches to fullscreen; while casting it does nothing.
                            tryHideController();
                        } else {
                            scheduleAutoHide(true);
                        }
                    }
                    break;
            }

            return true;
        }
    });

    /**
     * Both branches go through showControllerIfHidden, which acts only while the list is hidden
     * and the guide inactive. A timeout of zero shows the bars without scheduling a hide, and an
     * idle scroll restarts the configured timeout.
     */
    private final RecyclerView.OnScrollListener channelsScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                showControllerWithTimeout();
            else
                showControllerIfHidden(0);
        }
    };

    /**
     * Adds the guide fragment when the selection becomes non-null and removes it when the
     * selection becomes null. Selections that arrive while a guide fragment is already present add
     * nothing.
     */
    class TvgObserver implements Observer<TvgViewModel.Selection> {
        /**
         * Set when a removal is queued. commit() runs later, so findFragmentByTag can still return
         * the departing fragment; this flag makes the next non-null selection build a fresh
         * fragment anyway.
         */
        boolean tvgRemoved;

        @Override
        public void onChanged(@Nullable TvgViewModel.Selection tvg) {

            Fragment tvgFragment = getChildFragmentManager().findFragmentByTag("tvg");

            final FragmentTransaction transaction;
            Runnable onCommit;
            if (tvg == null) {
                if (tvgFragment == null) return;

                tvgRemoved = true;

                transaction = getChildFragmentManager().beginTransaction()
                        .remove(tvgFragment);

                if (getActivity() != null && getActivity().getResources().getConfiguration().screenWidthDp < 600 &&
                        channelsFragment.isHidden()) {
                    transaction.show(channelsFragment);
                }

                onCommit = new TvgHiddenCallback(this);
            } else {
                if (tvgFragment == null || tvgRemoved) {
                    tvgRemoved = false;
                    tvgFragment = new TvgFragment();

                    transaction = getChildFragmentManager().beginTransaction();
                    if (getActivity() != null && getActivity().getResources().getConfiguration().screenWidthDp < 600) {
                        transaction.hide(channelsFragment);
                    }
                    // The "tvg" tag is the one every lookup in this class uses to find the guide.
                    transaction.replace(R.id.tvg_container, tvgFragment, "tvg");

                    onCommit = new TvgShownCallback(this);
               } else {
                    return;
                }
            }

            // The callback object runs only after the transaction has actually been applied, not
            // when commit() is called.
            transaction.runOnCommit(onCommit)
                    .commit();
        }
    }

    private static final int HIDE_CHANNELS_MSG = 3;
    private static final int HIDE_CONTROLLER_MSG = 1;

    MediaControllerView controllerView;
    View channelsLayout;
    private TextView clockView;

    /**
     * True only when telephony reports no phone type and the force flag is off. updateSystemUi
     * then leaves the navigation bar alone in fullscreen.
     */
    private boolean isNotPhone;
    private TvgViewModel tvgViewModel;
    private MediaControllerChannelsFragment channelsFragment;
    /**
     * The last item whose channel differed from the one before. onChanged uses it to skip repeated
     * work for the same channel, and the favourite loader reads its request.
     */
    private MediaSource currentItem;

    private final FavoriteLoaderCallbacks favoriteLoaderCallbacks = new FavoriteLoaderCallbacks();


    private static String[] FAVORITE_PROJECTION = new String[] { "favorite" };

    private class FavoriteLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @NonNull
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Depends on currentItem being non-null. onChanged restarts this loader only after
            // assigning currentItem.
            PlaybackRequest request = currentItem.getRequest();

            return new CursorLoader(requireContext(),
                    IptvContract.uris.channelsUri(),
                    FAVORITE_PROJECTION,
                    "channels._id=?",
                    new String[]{String.valueOf(request.getChannelId())}, null);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {

            Cursor cursor = (Cursor) data;
            boolean isFavorite = false;
            // An empty cursor, a missing row or a NULL column all leave the channel marked as not
            // favourite.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("favorite");

                if (! cursor.isNull(columnIndex)) {
                    isFavorite = cursor.getInt(columnIndex) != 0;
                }
            }

            controllerView.setFavorite(isFavorite);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TelephonyManager telephonyManager = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Computed once per activity creation; updateSystemUi reads it each time it switches the
        // window to fullscreen.
        isNotPhone = telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                && !DeviceFeatures.FORCE_HIDE_NAVIGATION;

        // By now onViewCreated has assigned channelsFragment, so this closes the list and clears
        // the guide selection as the starting state.
        hideChannels();
        // This fragment is registered as a player listener through the bound service, which is how
        // onStateChanged receives states. onDestroy removes it the same way.
        PlaybackServiceBinder.whenBound(requireContext(), new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                playbackService.addListener(MediaControllerFragment.this);
            }
        });
    }

    @Override
    public void onChanged(Object object) {
        // Called by the current-media observable registered in onViewCreated. A null item or a
        // finishing activity resets currentItem, so the next item always counts as a new channel.
        MediaSource item = (MediaSource) object;

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || item == null) {
            currentItem = null;
            return;
        }

        PlaybackRequest request = item.getRequest();

        // The playlist is pushed for every item, but the per-channel work below runs only when the
        // channel actually changes.
        getPlayerChannels().setPlaylistId(request.getPlaylistId());

        if (currentItem == null || !request.isSameChannel(currentItem.getRequest())) {

            getPlayerChannels().setCurrentChannel(request.getChannel());

            currentItem = item;

            MainThread.post(new RequestInfoTask(this, request));

            // Restarting loader id 12 reruns onCreateLoader with the new currentItem, so the
            // favourite flag is queried for the new channel.
            getLoaderManager().restartLoader(12, null, favoriteLoaderCallbacks);

            // Switching channel drops any guide selection, which through TvgObserver also removes
            // the guide fragment.
            clearTvgState(false);
        }
    }

    // Return true if TVG and channels are hidden
    boolean isIdle() {
        return channelsFragment.isHidden() && tvgViewModel.selection.getValue() == null;
    }

    void hideChannels() {
        if (! channelsFragment.isHidden()) {

            // The scroll listener is only wanted while the list is visible; showChannels adds it
            // again.
            getPlayerChannels().getRecyclerView().removeOnScrollListener(channelsScrollListener);

            // commitNow applies the hide immediately, so isHidden checks made after this call
            // already see the list as hidden. The commit callback then re-shows the bars with a
            // timeout. If the fragment manager throws IllegalStateException, for example after
            // state was saved, the error is only logged.
            try {
                getChildFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.video_controller_enter, R.anim.video_controller_exit)
                        .hide(channelsFragment)
                        .runOnCommit(showControllerRunnable)
                        .commitNow();
            } catch(IllegalStateException e) {
                Log.e(TAG, "When hide: " + e);
            }
        }

        // Runs even when the list was already hidden, so calling this method always clears the
        // guide selection.
        clearTvgState(false);
    }

    void showChannels() {
        // Cancels any pending auto-close from scheduleChannelsAutoHide so that a freshly opened
        // list is not closed by an older message.
        handler.removeMessages(HIDE_CHANNELS_MSG);

        if (channelsFragment.isHidden()) {
            // The bars are hidden without fullscreen, so the window keeps its system UI while the
            // list is open.
            hideControls(false);

            try {
                getChannelsAdapter().scrollToCurrent(true, true);
                getChildFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.video_controller_enter, R.anim.video_controller_exit)
                        .show(channelsFragment)
                        .commit();
            } catch(IllegalStateException e) {
                Log.e(TAG, "When show: " + e);
            }

            RecyclerView recyclerView = getPlayerChannels().getRecyclerView();
            // Removing before adding keeps exactly one registration, even if this block runs
            // again.
            recyclerView.removeOnScrollListener(channelsScrollListener);
            recyclerView.addOnScrollListener(channelsScrollListener);
        }
    }

    public void updateProgress(long pos) {
        // View.post queues the update on the view's UI thread, so this can be called from any
        // thread.
        controllerView.post(new SetProgressTask(controllerView, pos));
    }

    @Override
    public void onStateChanged(PlayerState state) {
        switch(state) {
            case Buffering:
                controllerView.setBuffering(true);
                break;
            case Opening:
            // Buffering follows opening, so playing and video shown end it too; the media info is
            // known once video shows.
            case Playing:
            case VideoShown:
                controllerView.setBuffering(false);
                controllerView.setStopped(false);
                PlaybackService service = PlaybackServiceBinder.getService();
                if (service != null) {
                    controllerView.setMediaInfo(service.getPlayer().getMediaInfo());
                }
                break;
            case EndReached:
                // A restart happens only if a hide is already pending; it then gets the full delay
                // again instead of firing earlier.
                if (handler.hasMessages(HIDE_CONTROLLER_MSG))
                    scheduleAutoHide(true);
                controllerView.setStopped(true);
                break;
        }
    }

    @Override
    public void onPlay(MediaSource item) {
        clearTvgState(false);

        ((VideoActivity)requireActivity()).onPlaybackRequested(item);
    }

    @Override
    public void onDismiss() {
        clearTvgState(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        controllerView = view.findViewById(R.id.controller_view);

        channelsLayout = view.findViewById(R.id.channels_layout);
        // Scoped to the activity, so every fragment of that activity gets the same instance and
        // sees the same selection.
        tvgViewModel = ViewModelProviders.of(requireActivity()).get(TvgViewModel.class);
        // Tied to the view lifecycle, so the observer stops when the view is destroyed and a new
        // one is added with each new view.
        tvgViewModel.selection.observe(getViewLifecycleOwner(), new TvgObserver());

        // The channels fragment comes from the layout, not from a transaction, so it exists as
        // soon as the view is inflated.
        channelsFragment = (MediaControllerChannelsFragment) getChildFragmentManager().findFragmentById(R.id.channels_list_container);

        controllerView.setNextPrevListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerChannels().playNext();
                showControllerWithTimeout();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerChannels().playPrevious();
                showControllerWithTimeout();
            }
        });

        // The first runnable moves the clock text into the app-bar view. The second hides it and
        // moves it to the always-on view, but only in ALWAYS mode. clockUpdater keeps writing into
        // whichever view clockView holds at that moment.
        controllerView.setOnVisibilityListeners(new Runnable() {
            @Override
            public void run() {
                // Does nothing while updateClockVisibility has no clock view picked (clock None).
                if (clockView != null) {
                    Context context = getContext();
                    if (context != null) {
                        clockView.setVisibility(View.GONE);
                        clockView = getView().findViewById(R.id.clock_appbar);
                        clockView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date()));
                        clockView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (clockView != null) {
                    Context context = getContext();
                    if (context != null) {
                        clockView.setVisibility(View.GONE);
                        if (AppSettings.get(context).getClockMode() != AppSettings.ClockMode.ALWAYS) return;

                        clockView = getView().findViewById(R.id.clock_always);
                        clockView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date()));
                        clockView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        controllerView.findViewById(R.id.channels).setOnClickListener(v -> showChannels());

        controllerView.setStopListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });

        // Any interaction with the controller re-shows the bars and restarts the hide timeout.
        controllerView.setOnInteractionListener(showControllerRunnable);

        channelsFragment.getView().setBackgroundResource(R.drawable.gradient_left);
        getPlayerChannels().setEmbedded(true);

        // Registrations made here are undone in onDestroy, which must keep matching them.
        updateClockVisibility();
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
        AppContainer.getInstance().getCurrentMedia().addObserver(this);
    }

    PlayerChannelsFragment getPlayerChannels() {
        return channelsFragment.getChannelsFragment();
    }

    @Deprecated
    public MediaControllerView getControllerView() {
        return controllerView;
    }

    public boolean tryHideController() {
        // While casting, the controller is never hidden.
        boolean isCasting = ChromecastService.getInstance(getContext()).isConnected();

        if (!isCasting)
            hideControls(true);

        // Callers use the result to decide whether Back was consumed; while casting it is false,
        // so Back falls through to stopping playback.
        return !isCasting;
    }

    public void resizeChannels() {
        View view = channelsFragment.getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.channels_fragment_width);
        view.setLayoutParams(params);

        // Resend the current TVG selection so that it is shown again
        TvgViewModel.Selection value = tvgViewModel.selection.getValue();
        if (value != null) {
            // Setting null makes TvgObserver remove the guide and set tvgRemoved. The posted value
            // arrives on a later main-loop pass, so the observer then builds a new guide fragment
            // at the new width.
            tvgViewModel.selection.setValue(null);
            tvgViewModel.selection.postValue(value);
        }
    }

    public boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Back is consumed on every action but acts only on key up. The steps run in a fixed
        // order: clear the guide, close the list, hide the bars, and finally stop playback and
        // close the player.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP) return true;

            if (clearTvgState(true)) return true;

            if (! channelsFragment.isHidden()) {
                hideChannels();
                return true;
            }

            if (controllerView.isEnabled()) {
                View view = getView();
                // In touch mode Back never just hides the bars; it goes straight to stopping
                // playback.
                if ((view == null || !view.isInTouchMode()) && tryHideController())
                    return true;
            }

            stopPlayback();
            return true;
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        // maxDigits is the digit count of the channel count. For 150 channels, log10 gives 2.176,
        // plus 1 is 3.176, cast to 3. For a count of 0, log10 gives negative infinity, which casts
        // to Integer.MIN_VALUE.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            DialogManager manager = ((IptvActivity) activity).getDialogManager();
            int count = getChannelsAdapter().getItemCount();

            ChannelNumberDialog digitDialog = new ChannelNumberDialog();
            Bundle args = new Bundle();
            args.putInt("keyCode", keyCode);
            args.putInt("maxDigits", (int) (Math.log10(count) + 1d));
            digitDialog.setArguments(args);
            // The target fragment is how the dialog reaches onChannelNumber, since this class
            // implements its listener.
            digitDialog.setTargetFragment(this, 0);
            manager.show(digitDialog);
            return true;
        }

        boolean block;

        String key = (String) KEY_NAMES.get(keyCode);
        // The guide gets the first chance at navigation and channel keys. With the guide open,
        // unhandled navigation keys return false, while channel keys go on to the list or channel
        // switching.
        if (key != null) {
            TvgFragment tvgFragment =
                (TvgFragment) getChildFragmentManager().findFragmentByTag("tvg");

            if (tvgFragment != null && tvgFragment.handleKey(keyCode)) {
                block = true;
            } else if (tvgFragment != null
                    && keyCode != KeyEvent.KEYCODE_CHANNEL_DOWN && keyCode != KeyEvent.KEYCODE_CHANNEL_UP) {
                block = false;
            } else if (! channelsFragment.isHidden()) {
                // With the list open, Right opens the selected channel. Other keys call
                // showControllerWithTimeout, which returns false while the list is visible, so Up
                // and Down fall through unconsumed to the list.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    block = getChannelsAdapter().openSelected();
                else
                    block = showControllerWithTimeout();
            } else {
                AppSettings.ChannelSwitchMode mode;
                Boolean next;
                // Zapping with the arrow or channel keys happens only while the bars are hidden
                // and the setting maps the key to a direction. Otherwise the key wakes the
                // controller and is consumed only if the controller was disabled.
                if (! controllerView.isControlsShowing()
                        && (mode = AppSettings.get(getContext()).getChannelSwitchMode()) != AppSettings.ChannelSwitchMode.DISABLED
                        && (next = mode.isNext(keyCode)) != null) {
                    if (next)
                        getPlayerChannels().playNext();
                    else
                        getPlayerChannels().playPrevious();
                    showControllerAutoHide();
                    block = true;
                } else {
                    block = showControllerWithTimeout();
                }
            }
        } else {
            block = false;
        }

        if (block) {
            return true;
        }

        boolean firstAction = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return showControllerWithTimeout();

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause passes null, Play passes false, and Stop/Pause pass true. Each acts
                // once per press, but repeats are still consumed.
                if (firstAction)
                    controllerView.setPaused(null);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (firstAction)
                    controllerView.setPaused(false);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                if (firstAction)
                    controllerView.setPaused(true);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                getPlayerChannels().playNext();
                showControllerAutoHide();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                getPlayerChannels().playPrevious();
                showControllerAutoHide();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND: {
                PlaybackService service = PlaybackServiceBinder.getService();
                if (service != null) {
                    service.getPlayer().rewind();
                }
                // Rewind and fast-forward return false after seeking, so the key stays unconsumed.
                return false;
            }
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                PlaybackService service = PlaybackServiceBinder.getService();
                if (service != null) {
                    service.getPlayer().fastForward();
                }
                return false;
            }
            case KeyEvent.KEYCODE_LAST_CHANNEL: {
                AppSettings settings = AppSettings.get(getContext());
                // Acts only when the stored last channel belongs to the current playlist;
                // otherwise the key is left unconsumed.
                if (((IptvActivity) getActivity()).getPlaylistId() == settings.getLastChannelPlaylist()) {
                    if (firstAction) {
                        int channelNumber = settings.getLastChannel();
                        // The stored value is a channel number, and the adapter maps it to a list
                        // position.
                        getPlayerChannels().playChannel(getChannelsAdapter().getPosition(channelNumber));
                        showControllerWithTimeout();
                    }
                    return true;
                }
                return false;
            }

            default:
                return false;
        }
    }

    public void toggleChannels() {

        // Does nothing while the guide is active. Otherwise it steps through: list open closes it,
        // bars showing hides them, and anything else shows the bars.
        if (tvgViewModel.isActive()) return;

        if (! channelsFragment.isHidden()) {
            hideChannels();
        }
        else if (controllerView.isControlsShowing()) {
            tryHideController();
        }
        else {
            showControllerWithTimeout();
        }
    }

    public void scheduleChannelsAutoHide() {

        // Runs only if the setting is on. Removing first means repeated calls push the close back
        // to 500 ms after the last call.
        if (AppSettings.get(getContext()).isAutoHideChannels()) {
            handler.removeMessages(HIDE_CHANNELS_MSG);
            handler.sendEmptyMessageDelayed(HIDE_CHANNELS_MSG, 500);
        }
    }

    private boolean clearTvgState(boolean scroll) {
        // Stays -1 when there is no selection; the position lookup and selection below run only
        // when a selection existed.
        int position = -1;
        TvgViewModel.Selection value = tvgViewModel.selection.getValue();
        if (value != null)
            position = value.channelNumber;

        // The result reports whether a selection was actually cleared, which lets Back stop at
        // this step.
        boolean changed = tvgViewModel.selection.getValue() != null;
        // Setting null triggers TvgObserver, which removes the guide fragment.
        tvgViewModel.selection.setValue(null);
        tvgViewModel.programIndex = -1;

        if (changed) {
            if (scroll) {
                ChannelsAdapter channels = getChannelsAdapter();
                position = channels.getPosition(position);
                if (position != RecyclerView.NO_POSITION)
                    channels.selectPosition(position);
            }
        }

        return changed;
    }

    public boolean showControllerWithTimeout() {
        return showControllerIfHidden(getAutoHideDelay());
    }

    /**
     * Returns true only if the bars were hidden and the controller was disabled; the key handler
     * uses this to consume the press that wakes the controller. A timeout of 0 shows the bars and
     * cancels any pending hide.
     */
    public boolean showControllerIfHidden(long timeout) {
        // If channels fragment is shown or TVG is shown,
        // we do not change its visibility.
        boolean isHidden = false;
        if (channelsFragment.isHidden()
                && ! tvgViewModel.isActive()) {
            if (! controllerView.isControlsShowing()) {
                isHidden = ! controllerView.isEnabled();
                controllerView.setControlsShowing(true);
            }
            showControls(timeout);
        }

        return isHidden;
    }

    /**
     * Shows only the channel info, not the bars, and the next HIDE_CONTROLLER_MSG hides it again.
     */
    public void showControllerAutoHide() {
        controllerView.setChannelInfoVisible(true);
        scheduleAutoHide(true);
    }

    private void scheduleAutoHide(boolean schedule) {
        // Removing first keeps at most one pending hide, so each call restarts the full delay.
        handler.removeMessages(HIDE_CONTROLLER_MSG);

        if (schedule)
            handler.sendEmptyMessageDelayed(HIDE_CONTROLLER_MSG, getAutoHideDelay());
    }

    @NonNull
    private ChannelsAdapter getChannelsAdapter() {
        return getPlayerChannels().getChannelAdapter();
    }

    private long getAutoHideDelay() {
        return AppSettings.get(getContext()).getControllerTimeout();
    }

    /**
     * Hides the bars and channel info. With fullscreen, it also switches the window to fullscreen.
     */
    public void hideControls(final boolean fullscreen) {
        if (controllerView.isControlsShowing()) {
            controllerView.setControlsVisible(false);
            controllerView.setControlsShowing(false);
        }

        if (controllerView.isChannelInfoShowing()) {
            controllerView.setChannelInfoVisible(false);
        }

        // The window change is queued through runOnUiThread and skipped once the fragment is
        // detached.
        final Activity activity = getActivity();

        if (fullscreen && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSystemUi(true);
                }
            });
        }
    }

    @SuppressLint("InlinedApi")
    private void updateSystemUi(boolean fullscreen) {
        int flags = 0;
        int decorFlags = 0;

        // Layout flags are always set when supported. The hide flags gathered in flags reach the
        // decor view only if APPLY_HIDE_FLAGS is set.
        if (DeviceFeatures.SUPPORTS_SYSTEM_UI_LAYOUT) {
            decorFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        Activity activity = getActivity();
        if (activity != null) {
            // Example for fullscreen on a phone with every feature supported: the decor gets
            // LAYOUT_STABLE, LAYOUT_FULLSCREEN, IMMERSIVE and FULLSCREEN, plus
            // LAYOUT_HIDE_NAVIGATION, LOW_PROFILE and HIDE_NAVIGATION when APPLY_HIDE_FLAGS is
            // set. Leaving fullscreen keeps only the layout flags.
            if (fullscreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

                if (!isNotPhone) {
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    if (DeviceFeatures.SUPPORTS_IMMERSIVE)
                        decorFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                    if (DeviceFeatures.SUPPORTS_SYSTEM_UI_LAYOUT)
                        decorFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (DeviceFeatures.APPLY_HIDE_FLAGS)
                decorFlags |= flags;

            activity.getWindow().getDecorView()
                    .setSystemUiVisibility(decorFlags);
        }
    }


    private void showControls(long timeout) {
        controllerView.setControlsVisible(true);
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSystemUi(false);
            }
        });
        // A zero timeout keeps the bars up with no pending hide.
        scheduleAutoHide(timeout != 0);
    }

    private void updateClockVisibility() {

        // The old view is hidden and its per-second updates are stopped before a new view is
        // chosen, so only one updater loop runs at a time.
        if (clockView != null) {
            clockView.setVisibility(View.GONE);
            controllerView.removeCallbacks(clockUpdater);
        }

        // NONE leaves the clock hidden; APPBAR and ALWAYS pick the app-bar or always-on view.
        switch (AppSettings.get(requireContext()).getClockMode()) {
            case NONE:
                clockView = null;
                return;
            case APPBAR:
                clockView = getView().findViewById(R.id.clock_appbar);
                break;
            case ALWAYS:
                clockView = getView().findViewById(R.id.clock_always);
                break;
        }

        clockView.setVisibility(View.VISIBLE);
        // Starts a loop that rewrites the time and re-posts itself every second on controllerView.
        clockUpdater.run();
    }

    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            clockView.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date()));
            controllerView.postDelayed(this, 1000);
        }
    };

    @Override
    public void onDestroy() {
        PlaybackServiceBinder.whenBound(requireContext(), new Consumer<PlaybackService>() {
            @Override
            public void accept(PlaybackService playbackService) {
                playbackService.removeListener(MediaControllerFragment.this);
            }
        });

        controllerView.removeCallbacks(clockUpdater);

        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        AppContainer.getInstance().getCurrentMedia().removeObserver(this);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player_controller, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume shows the bars with the configured timeout.
        showControls(getAutoHideDelay());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "clock" preference is handled here; other keys are ignored.
        if ("clock".equals(key))
            updateClockVisibility();
    }

    void stopPlayback() {
        FragmentActivity activity = requireActivity();
        PlaybackService service = PlaybackServiceBinder.getService();
        if (service != null) {
            // If the service is not bound, nothing is stopped, but the player screen still
            // finishes.
            service.stop();
        }
        PlayerDialogFactory.finish(activity);
    }

    private ControlsHelper controlsHelper;

    public ControlsHelper getControlsHelper() {
        // Created on first request and reused after that.
        if (controlsHelper == null)
            controlsHelper = new ControlsHelper(this);
        return controlsHelper;
    }

    /** A stream started: its channel info shows, and the controller hides after its timeout. */
    public void onPlaybackStarted() {
        showControllerAutoHide();
    }

    /** What the player offers changed: the options menu is built again. */
    public void updateControls() {
        requireActivity().invalidateOptionsMenu();
    }

    public void restartHideTimer() {
        scheduleAutoHide(true);
    }

    /** The screen is going: nothing queued runs any more. */
    public void release() {
        // A null token clears every pending message and callback, so neither the hide-controller
        // nor the hide-channels message fires later.
        handler.removeCallbacksAndMessages(null);
    }

    /** Touch gestures are off in TV mode. */
    public boolean isTouchEnabled() {
        return !AppSettings.get(requireContext()).isTvMode();
    }

    @Override
    public void onChannelNumber(int number) {
        // The entered number is a channel number, which the adapter converts to a list position
        // before playing.
        getPlayerChannels().playChannel(getChannelsAdapter().getPosition(number));
    }
}
