/*
 * Robolectric tests of the playback service and its LibVlcPlayer. bind() creates the service,
 * hands its binder to the shadow application so PlaybackServiceBinder.whenBound receives the
 * service once the looper idles, and keeps the player. unbind() destroys the service after each
 * test. play() opens a VIEW intent through MediaSource and returns the libVLC MediaPlayer held in
 * playerRef. The tests cover per-channel HTTP settings and stored tracks, the pause of a live
 * stream and stop, volume with boost, and release followed by restart.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.videolan.libvlc.MediaPlayer;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceBinder;
import ru.bellevio.android.iptv.common.player.PlayerAction;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.state.DisplayState;
import ru.bellevio.android.iptv.common.player.state.PlaybackState;
import ru.bellevio.android.iptv.common.player.state.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    static final String PROVIDER = "content://ke.mahiaini.android.iptv.pro.provider/";
    /**
     * The query lists the audio languages eng,rus and the subtitle languages eng,fra, the same
     * lists the track asserts below expect.
     */
    static final String URL = "http://tv.example/news.ts?video=1280x720&audio=eng,rus&spu=eng,fra";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PlaybackService> controller;
    PlaybackService service;
    LibVlcPlayer lp;

    @Before
    public void bind() {
        controller = Robolectric.buildService(PlaybackService.class).create();
        // Robolectric's bindService delivers this binder only for a registered component. Without
        // this, whenBound would never be called.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), controller.get().onBind(new Intent()));
        // The connection callback runs on the main looper, so service is null until the idle
        // below.
        PlaybackServiceBinder.whenBound(app, s -> service = s);
        idle();
        lp = (LibVlcPlayer) service.getPlayer();
    }

    @After
    public void unbind() {
        // The service is destroyed after each test, so the next test binds a new one.
        controller.destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MediaPlayer play(String url, String referer) {
        // The http_referer extra is how the referer reaches libVLC, as the first test asserts.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("http_referer", referer);
        service.play(MediaSource.fromIntent(intent, app), true);
        idle();
        // playerRef holds the current MediaPlayer. Stop and release set it to null.
        return lp.playerRef.get();
    }

    @Test
    public void playsChannelStreamWithItsSettingsAndTracks() {
        ContentValues channel = new ContentValues();
        channel.put("playlist_id", 1);
        channel.put("url", URL);
        channel.put("name", "News");
        channel.put("http_user_agent", "NewsAgent/2");
        // The channel row's http_user_agent is applied when a stream with the same URL is played.
        app.getContentResolver().bulkInsert(Uri.parse(PROVIDER + "channels"), new ContentValues[]{channel});
        ContentValues prefs = new ContentValues();
        prefs.put("url", URL);
        prefs.put("audio_track", 1);
        prefs.put("subtitles_track", 2);
        // Track choices are keyed by stream URL: audio index 1 and subtitle index 2.
        app.getContentResolver().insert(Uri.parse(PROVIDER + "video_preferences"), prefs);
        List<PlayerState> states = new ArrayList<>();
        service.addListener(states::add);

        MediaPlayer player = play(URL, "http://tv.example/");

        assertEquals("NewsAgent/2", LibVLCProvider.get(app).getUserAgent());
        assertEquals("http://tv.example/", LibVLCProvider.get(app).getHttpReferer());
        assertTrue(player.isPlaying());
        assertEquals(PlaybackState.Playing, lp.getController().getState());
        // Listeners must see Opening before Playing.
        assertTrue(states.indexOf(PlayerState.Opening) < states.indexOf(PlayerState.Playing));
        assertEquals("News", AppContainer.getInstance().getPlayingChannel().getValue().getChannel().getName());
        // Stored tracks: audio index 1 = "rus", subtitle index 2 = "fra" (after "Disable").
        assertEquals(Arrays.asList("eng", "rus"), service.getPlayer().getAudioTracks());
        assertEquals(Arrays.asList("Disable", "eng", "fra"), service.getPlayer().getSubtitleTracks());
        // Audio list index i maps to player track i+1 (1 gives 2). Subtitle list index i maps to
        // track i+2 (2 gives 4), as these asserts expect.
        assertEquals(2, player.getAudioTrack());
        assertEquals(4, player.getSpuTrack());
        service.getPlayer().setAudioTrack(0);
        service.getPlayer().setSubtitleTrack(1);
        assertEquals(1, player.getAudioTrack());
        assertEquals(3, player.getSpuTrack());

        // A live stream cannot pause: it is stopped instead and shows as paused.
        service.getPlayer().perform(PlayerAction.PlaybackEvent.PAUSE);
        // The stop runs as delayed work. idleFor advances the clock 200 ms so it runs, which a
        // plain idle would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(player.isPlaying());
        assertEquals(PlaybackState.Paused, lp.getController().getState());

        // Stop must release the MediaPlayer, clear the current media in the service and in
        // AppContainer, and end with Stopped.
        service.stop();
        idle();
        assertNull(lp.playerRef.get());
        assertTrue(player.isReleased());
        assertNull(service.getCurrentMedia());
        assertNull(AppContainer.getInstance().getCurrentMedia().getValue());
        assertEquals(PlayerState.Stopped, states.get(states.size() - 1));
    }

    @Test
    public void volumeStepsMoveTheStreamThenBoostThePlayer() {
        MediaPlayer player = play("http://tv.example/a.ts", null);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);

        // With the stream one step below its maximum, the first step only raises the stream to the
        // maximum. The player stays at 100.
        service.getPlayer().volumeUp();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100, player.getVolume());
        service.getPlayer().volumeUp();
        // Once the stream is at its maximum, a step boosts the player instead. For example, with a
        // maximum of 15 the result is round(16 × 100 / 15) = 107.
        assertEquals(Math.round((max + 1) * 100f / max), player.getVolume());
        // Going down first undoes the boost back to 100 before the stream is lowered.
        service.getPlayer().volumeDown();
        assertEquals(100, player.getVolume());
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A step that crosses the maximum stops at it; boost is capped at twice the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        // From one step below the maximum, a rise of 3f/max stops the stream at the maximum and
        // starts no boost. The call returns false.
        assertFalse(lp.changeVolume(3f / max));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100, player.getVolume());
        // A large rise boosts the player to its 200 cap and returns true.
        assertTrue(lp.changeVolume(5f));
        assertEquals(200, player.getVolume());
        // A large drop takes the boost back to 100 and the stream down to 0.
        assertTrue(lp.changeVolume(-5f));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100, player.getVolume());
    }

    @Test
    public void releaseRunsOncePerPlayerAndStartMakesANewOne() {
        MediaPlayer player = play(URL, null);
        int[] runs = new int[2];
        // The first release is posted, so its callback waits for idle(). The second call finds the
        // player already being released and runs its callback at once.
        lp.releasePlayer(() -> runs[0]++);
        lp.releasePlayer(() -> runs[1]++);
        assertEquals(1, runs[1]);
        idle();
        assertEquals(1, runs[0]);
        assertTrue(player.isReleased());
        // Releasing also hides the player's display.
        assertEquals(DisplayState.Hidden, service.getPlayer().getDisplay().getState());
        // start() after a release must create a new MediaPlayer rather than reuse the released
        // one.
        lp.start();
        idle();
        assertNotSame(player, lp.playerRef.get());
    }
}
