package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.view.MotionEvent.*;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.dialog.DialogManager;
import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.player.input.ChannelNumberDialog;
import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.options.Overlay;
import ru.bellevio.android.iptv.common.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenPartsTest {

    @Test
    public void lastChannelIsTheOnePlayedBefore() {
        AppSettings settings = AppSettings.get(RuntimeEnvironment.getApplication());
        for (int number : new int[]{5, 7, 7})
            settings.setLastRequest(new PlaybackRequest(new Channel(-1, 2, number, null, "u", null, null, null),
                    -1, null, null, false));
        assertEquals(2, settings.getLastChannelPlaylist());
        assertEquals(5, settings.getLastChannel());
    }

    @Test
    public void swipesChangeVolumeAndBrightness() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(STREAM_MUSIC);
        audio.setStreamVolume(STREAM_MUSIC, 0, 0);
        final List<String> shown = new ArrayList<>();
        Overlay.OverlayListener overlay = new Overlay.OverlayListener() {
            public void showVolume(int v) { shown.add("volume " + v); }
            public void showBrightness(int b) { shown.add("light " + b); }
        };
        DisplayController.Metrics m = new DisplayController.Metrics(null, 2000, 1000,
                Configuration.ORIENTATION_LANDSCAPE);
        DisplayController dc = new DisplayController(activity, overlay, m, false);

        assertFalse(swipe(dc, 1500, 500, 500));
        assertTrue(swipe(dc, 1500, 900, -100));
        assertEquals(max, audio.getStreamVolume(STREAM_MUSIC));
        activity.getWindow().getAttributes().screenBrightness = 0.5f;
        assertTrue(swipe(dc, 500, 200, 450));
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("[volume 100, light 25]", shown.toString());

        dc = new DisplayController(activity, overlay, m, true);
        assertTrue(swipe(dc, 500, 400, 900));
        assertEquals(max / 2, audio.getStreamVolume(STREAM_MUSIC), 1);
        dc.setLocked(true);
        assertFalse(swipe(dc, 500, 900, 100));
    }

    private static boolean swipe(DisplayController dc, float x, float fromY, float toY) {
        assertFalse(dc.handleTouchEvent(obtain(0, 0, ACTION_DOWN, x, fromY, 0)));
        boolean moved = dc.handleTouchEvent(obtain(0, 10, ACTION_MOVE, x, toY, 0));
        assertEquals(moved, dc.handleTouchEvent(obtain(0, 20, ACTION_UP, x, toY, 0)));
        return moved;
    }

    public static class Host extends FragmentActivity implements ChannelNumberDialog.Listener {
        final List<Integer> numbers = new ArrayList<>();
        public void onChannelNumber(int number) { numbers.add(number); }
    }

    @Test
    public void channelNumberDialogCollectsDigits() {
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        DialogManager dm = new DialogManager(activity.getSupportFragmentManager());

        ChannelNumberDialog dialog = show(dm, KeyEvent.KEYCODE_1, 3);
        assertFalse(dialog.isAdded());
        dm.resume();
        idle();
        type(dialog, KeyEvent.KEYCODE_2);
        type(dialog, KeyEvent.KEYCODE_3);
        assertFalse(dialog.isAdded());

        // Enter; maxDigits reached by the first digit (an empty list).
        dialog = show(dm, KeyEvent.KEYCODE_4, 3);
        type(dialog, KeyEvent.KEYCODE_2);
        type(dialog, KeyEvent.KEYCODE_ENTER);
        show(dm, KeyEvent.KEYCODE_7, (int) (Math.log10(0) + 1d));
        idle();
        assertEquals("[123, 42, 7]", activity.numbers.toString());
    }

    private static ChannelNumberDialog show(DialogManager dm, int keyCode, int maxDigits) {
        ChannelNumberDialog dialog = new ChannelNumberDialog();
        Bundle args = new Bundle();
        args.putInt("keyCode", keyCode);
        args.putInt("maxDigits", maxDigits);
        dialog.setArguments(args);
        dm.show(dialog);
        idle();
        return dialog;
    }

    private static void type(ChannelNumberDialog dialog, int keyCode) {
        dialog.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
