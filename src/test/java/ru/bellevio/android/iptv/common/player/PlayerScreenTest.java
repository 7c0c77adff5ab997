/*
 * Runs VideoActivity on the playback service as StartScreen starts it, and checks playback,
 * overlays, keys, touches, channel switching, the TV guide, the options, audio tracks and casting.
 * The static helpers are shared with ChannelListTest and PlayerLayoutTest. idle advances the main
 * looper's clock, and key and touch send input through the activity or through the view's window.
 * addChannels fills the content provider, and waitFor polls a condition while worker threads
 * finish. playing creates new surfaces before reading the service's current stream. Every test
 * ends in StartScreen.stopAll, so each starts with no screens and no service left over.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastSession;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.MediaPlayer;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.StartScreen;
import ru.bellevio.android.iptv.common.chromecast.player.BaseCastPlayer;
import ru.bellevio.android.iptv.common.player.channels.ChannelsAdapter;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.options.PlayerOptions;
import ru.bellevio.android.iptv.common.util.ServiceLocator;
import ru.bellevio.android.iptv.common.player.state.PlaybackState;
import ru.bellevio.android.iptv.common.player.state.PlayerState;

/** The player screen as the start command runs it: VideoActivity on the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * This URL is not among the channels addChannels inserts, so tests that start on it play with
     * no channel list.
     */
    static final String URL = "http://tv.example/1.ts?audio=eng,rus";

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void stopService() {
        StartScreen.stopAll();
    }

    static void idle(long ms) {
        // Advances the main looper's simulated clock by ms and runs everything due by then; work
        // on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static PlaybackService service() {
        return PlaybackServiceBinder.getService();
    }

    static PlaybackState state() {
        return ((BaseCastPlayer) service().getPlayer()).getController().getState();
    }

    static void key(VideoActivity activity, int action, int keyCode) {
        // Only the given action is sent, so a handler that reacts on key release needs a separate
        // ACTION_UP call.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        idle(10);
    }

    /** A finger on the view's centre through its window, held for ms before it lifts. */
    static void touch(View view, long ms) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // The centre in window coordinates. For example, a view at (100, 40) sized 200 by 60 is
        // touched at (200, 70).
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The event goes to the root view, so the window's own dispatch, including parent
        // interception, decides which view gets it.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper clock runs while the finger is down, so ms decides between a tap and a long
        // press.
        idle(ms);
        view.getRootView().dispatchTouchEvent(
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    static String text(VideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheStreamWithItsOverlaysAndBackStopsAndLeaves() {
        VideoActivity activity = StartScreen.start(VideoActivity.class, URL);
        assertEquals(URL, service().getCurrentMedia().getUri().toString());
        assertEquals(PlaybackState.Playing, state());
        View progress = activity.findViewById(R.id.progress_container);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buffering).getVisibility());
        assertFalse(text(activity, R.id.media_info).isEmpty());
        assertTrue(prefs.contains("current_channel"));
        // A number with no channel list to pick from changes nothing.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7);
        assertEquals(URL, service().getCurrentMedia().getUri().toString());

        // Opening shows the progress view, playing hides it.
        ((BaseCastPlayer) service().getPlayer()).getController().postEvent(PlayerState.Opening);
        idle(10);
        assertEquals(View.VISIBLE, progress.getVisibility());
        ((BaseCastPlayer) service().getPlayer()).getController().postEvent(PlayerState.Playing);
        idle(10);
        assertEquals(View.GONE, progress.getVisibility());

        // Back is pressed at most three times, because earlier presses may close something on
        // screen first; the loop stops as soon as the activity finishes.
        for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
            key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        }
        assertTrue(activity.isFinishing());
        // Leaving stops playback, so the service holds no media.
        assertNull(service().getCurrentMedia());
    }

    @Test
    public void controlsHideByThemselvesAndKeysWheelAndButtonsDriveThePlayer() {
        // The stored brightness of 50 is expected on the window as 0.5.
        prefs.edit().putString("clock", "ALWAYS").putInt("brightness", 50).commit();
        VideoActivity activity = StartScreen.start(VideoActivity.class, URL);
        MediaControllerView controller = activity.findViewById(R.id.controller_view);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clock_always).getVisibility());
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(controller.isControlsShowing());
        // Six simulated seconds let the controls' auto-hide run.
        idle(6000);
        assertFalse(controller.isControlsShowing());
        // A tap on the video shows the controls, the next hides them; with the clock set to None
        // no clock shows.
        prefs.edit().putString("clock", "NONE").commit();
        for (boolean showing : new boolean[]{true, false}) {
            touch(activity.findViewById(R.id.container), 50);
            assertEquals(showing, controller.isControlsShowing());
            assertEquals(View.GONE, activity.findViewById(R.id.clock_appbar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.clock_always).getVisibility());
        }

        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts at half volume and goes one step up. For example, if max were 15, 7 becomes 8 and
        // the overlay reads "Volume" and then 53%, since 8 × 100 / 15 rounds to 53.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Volume\n" + Math.round((max / 2 + 1) * 100f / max) + "%",
                text(activity, R.id.player_overlay_textinfo));

        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // A negative vertical-scroll value from a mouse wheel lowers the volume one step, back to
        // max/2.
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
        MotionEvent wheel = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        assertTrue(activity.onGenericMotionEvent(wheel));
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        idle(200);
        assertEquals(PlaybackState.Paused, state());
        // A paused live stream restarts on a new player, which loads once its surface is created.
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        // The new player's surfaces are created by hand, as a device would create them.
        StartScreen.createSurfaces(activity.getWindow().getDecorView());
        idle(200);
        assertEquals(PlaybackState.Playing, state());

        // Stop finishes the activity and drops the current media during the click itself, with no
        // idle needed.
        activity.findViewById(R.id.stop).performClick();
        assertTrue(activity.isFinishing());
        assertNull(service().getCurrentMedia());
    }

    static final String PROVIDER = "content://ke.mahiaini.android.iptv.pro.provider/";

    static String url(int n) {
        return "http://tv.example/" + n + ".ts?audio=eng,rus";
    }

    /** A playlist of channels numbered 1 to count. */
    static void addChannels(int count) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues playlist = new ContentValues();
        playlist.put("name", "Home");
        // The playlist row is inserted first so its id can be set on every channel.
        long id = ContentUris.parseId(resolver.insert(Uri.parse(PROVIDER + "playlists"), playlist));
        ContentValues[] rows = new ContentValues[count];
        // Row n-1 holds channel n, named Ch followed by n and playing url(n).
        for (int n = 1; n <= count; n++) {
            rows[n - 1] = new ContentValues();
            rows[n - 1].put("playlist_id", id);
            rows[n - 1].put("number", n);
            rows[n - 1].put("name", "Ch" + n);
            rows[n - 1].put("url", url(n));
        }
        resolver.bulkInsert(Uri.parse(PROVIDER + "channels"), rows);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, each time sleeping 5 ms of real time for worker threads and
        // advancing the looper 20 ms. That is about 1 s real and 4 s simulated before the final
        // assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Plays the channel the key picks once its new surface is created. */
    static String switchBy(VideoActivity activity, int keyCode) {
        return switchBy(activity, activity, keyCode);
    }

    /**
     * window picks the receiver of the key: a dialog, such as the number dialog, or the activity
     * itself.
     */
    static String switchBy(Object window, VideoActivity activity, int keyCode) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        if (window instanceof android.app.Dialog) ((android.app.Dialog) window).dispatchKeyEvent(down);
        else activity.dispatchKeyEvent(down);
        return playing(activity);
    }

    /** The stream playing once the player's new surface is created. */
    static String playing(VideoActivity activity) {
        // A switch may build a new player that waits for its surface, so surfaces are created
        // before the 100 ms idle and the read.
        StartScreen.createSurfaces(activity.getWindow().getDecorView());
        idle(100);
        return service().getCurrentMedia().getUri().toString();
    }

    @Test
    public void channelListOpensAndNextNumberAndLastChannelKeysSwitch() throws InterruptedException {
        addChannels(3);
        VideoActivity activity = StartScreen.start(VideoActivity.class, url(1));
        ChannelsAdapter list = activity.controllerFragment.getPlayerChannels().getChannelAdapter();
        waitFor(() -> list.getItemCount() == 3);
        Fragment channels = activity.controllerFragment.getChildFragmentManager()
                .findFragmentById(R.id.channels_list_container);
        activity.findViewById(R.id.channels).performClick();
        idle(10);
        assertFalse(channels.isHidden());
        // Back on release hides the list without leaving the player.
        key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertTrue(channels.isHidden());

        // Next goes from 1 to 2, the digit 3 picks channel 3 (three channels need only one digit),
        // and last channel returns to 2.
        assertEquals(url(2), switchBy(activity, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertEquals(url(3), switchBy(activity, KeyEvent.KEYCODE_3));
        assertEquals(url(2), switchBy(activity, KeyEvent.KEYCODE_LAST_CHANNEL));

        // The controller's star follows the playing channel's favourite mark.
        ContentValues favorite = new ContentValues();
        favorite.put("channel_name", "Ch2");
        favorite.put("channel_url", url(2));
        favorite.put("favorite", true);
        // The preference is keyed by channel name and URL; the star shows once the change reaches
        // the controller on another thread.
        activity.getContentResolver().update(Uri.parse(PROVIDER + "channel_preferences"), favorite, null, null);
        waitFor(() -> activity.findViewById(R.id.favorite).getVisibility() == View.VISIBLE);
    }

    static void clickListItem(String title) {
        // The latest dialog is the list the long press opened, and items match by toString.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title))
                items.performItemClick(null, i, 0);
        idle(10);
    }

    @Test
    public void tvGuideOpensFromTheChannelsActionClosesOnBackAndPlays() throws InterruptedException {
        addChannels(3);
        VideoActivity activity = StartScreen.start(VideoActivity.class, url(1));
        activity.findViewById(R.id.channels).performClick();
        RecyclerView rows = activity.controllerFragment.getPlayerChannels().getRecyclerView();
        waitFor(() -> rows.findViewHolderForAdapterPosition(2) != null);
        // The guide is opened twice: the first one is closed with Back to show it leaves, and the
        // second stays open for the key below.
        for (int back = 0; back < 2; back++) {
            rows.findViewHolderForAdapterPosition(2).itemView.performLongClick();
            clickListItem("TV guide");
            Fragment tvg = activity.controllerFragment.getChildFragmentManager().findFragmentByTag("tvg");
            assertEquals("3  Ch3", ((TextView) ((android.view.ViewGroup) tvg.getView()).getChildAt(0)).getText());
            if (back == 0) {
                key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                assertNull(activity.controllerFragment.getChildFragmentManager().findFragmentByTag("tvg"));
            }
        }
        // With the guide open on channel 3, D-pad right is expected to play that channel.
        assertEquals(url(3), switchBy(activity, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void optionsSetTheChannelsScaleAndRatioWhichTheNextStartReadsBack() throws Exception {
        addChannels(3);
        VideoActivity activity = StartScreen.start(VideoActivity.class, url(1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        idle(10);
        // In the settings dialog, each ratio button's id is its ratio's ordinal plus one.
        ShadowDialog.getLatestDialog().findViewById(DecoderMode.DecoderListener.RATIO_16_9.ordinal() + 1).performClick();
        // A scale of 150 is expected on the player as 1.5.
        ServiceLocator.get(PlayerOptions.SettingsCallbacks.class).setScale(150);
        idle(10);
        assertEquals("16:9", mediaPlayer().getAspectRatio());
        assertEquals(1.5f, mediaPlayer().getScale(), 0.001f);

        // A media source read afresh from a VIEW intent shows the choice was stored for the
        // channel, not only applied.
        DecoderMode stored = MediaSource.fromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url(1))), activity)
                .getRequest().getDecoderMode();
        assertEquals(150, stored.getScale());
        assertEquals(DecoderMode.DecoderListener.RATIO_16_9, stored.getAspectRatio());
    }

    /** The stand-in LibVLC player that the engine plays on. */
    static MediaPlayer mediaPlayer() throws Exception {
        // Reads the player's private playerRef field by reflection, so the service's player must
        // be a LibVlcPlayer.
        java.lang.reflect.Field ref = LibVlcPlayer.class.getDeclaredField("playerRef");
        ref.setAccessible(true);
        return ((java.util.concurrent.atomic.AtomicReference<MediaPlayer>) ref.get(service().getPlayer())).get();
    }

    @Test
    public void audioTrackPickedFromTheMenuIsAppliedAndStoredForTheChannel() throws Exception {
        addChannels(3);
        VideoActivity activity = StartScreen.start(VideoActivity.class, url(1));
        RoboMenu menu = new RoboMenu(activity);
        // Item 0 is the audio submenu, its item 1 is rus, and the second-to-last item is Hardware
        // decoding.
        activity.onCreateOptionsMenu(menu);
        SubMenu audio = menu.getItem(0).getSubMenu();
        assertEquals("rus", audio.getItem(1).getTitle().toString());
        assertEquals("Hardware decoding", menu.getItem(menu.size() - 2).getTitle().toString());
        activity.onOptionsItemSelected(audio.getItem(1));

        MediaPlayer player = mediaPlayer();
        String playing = null;
        // Finds the name of the track whose id matches the one playing.
        for (MediaPlayer.TrackDescription track : player.getAudioTracks())
            if (track.id == player.getAudioTrack()) playing = track.name;
        assertEquals("rus", playing);
        // The stored audio track for channel 1 is 1, the index of the item picked.
        assertEquals(1, MediaSource.fromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url(1))), activity)
                .getChannel().getTrackSettings().getAudioTrack());
    }

    @Test
    public void castSessionShowsTheOverlayAndHidesSettingsUntilItEnds() {
        VideoActivity activity = StartScreen.start(VideoActivity.class, URL);
        CastSession session = new CastSession("Living Room");
        session.start();
        TextView title = activity.findViewById(R.id.overlay_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Casting to Living\u202FRoom", title.getText().toString());
        // While casting, the activity drops its landscape request; ending the session restores it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());

        session.end(0);
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void numberDialogTakesAsManyDigitsAsTheListNeeds() throws InterruptedException {
        // Twelve channels need two-digit numbers, so the number dialog waits for a second digit.
        addChannels(12);
        VideoActivity activity = StartScreen.start(VideoActivity.class, url(1));
        ChannelsAdapter list = activity.controllerFragment.getPlayerChannels().getChannelAdapter();
        waitFor(() -> list.getItemCount() == 12);
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1);
        // 1 then 2 enters 12 in the dialog, which switches to channel 12.
        assertEquals(url(12), switchBy(ShadowDialog.getLatestDialog(), activity, KeyEvent.KEYCODE_2));
        key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5);
        // A lone 5 waits for a second digit, and Enter takes it as channel 5.
        assertEquals(url(5), switchBy(ShadowDialog.getLatestDialog(), activity, KeyEvent.KEYCODE_ENTER));
    }
}
