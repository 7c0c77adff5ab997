/*
 * Checks DisplayController's vertical swipes on a plain activity with a 2000 by 1000 landscape
 * surface. One half of the screen sets the music volume and the other half sets the window
 * brightness, and the boolean constructor argument swaps the halves. The overlay listener records
 * what the controller reports, swipe feeds the controller a down, move and up, and setLocked stops
 * swipes from being handled.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.*;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.view.MotionEvent.*;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.bellevio.android.iptv.common.player.options.Overlay;

/** The player's touch gestures: which side changes what, right-to-left, and the lock. */
@RunWith(RobolectricTestRunner.class)
public class DisplayControllerTest {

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
        // Width 2000 and height 1000: x 1500 lies in the right half and x 500 in the left.
        DisplayController.Metrics m = new DisplayController.Metrics(null, 2000, 1000,
                Configuration.ORIENTATION_LANDSCAPE);
        DisplayController dc = new DisplayController(activity, overlay, m, false);

        // No vertical movement, so nothing is handled.
        assertFalse(swipe(dc, 1500, 500, 500));
        // Up by 1000 px, the full height, on the right half takes the volume from 0 to max, and
        // the overlay reports 100.
        assertTrue(swipe(dc, 1500, 900, -100));
        assertEquals(max, audio.getStreamVolume(STREAM_MUSIC));
        activity.getWindow().getAttributes().screenBrightness = 0.5f;
        // Down by 250 px, a quarter of the height, on the left half takes brightness from 0.5 to
        // 0.25, reported as 25.
        assertTrue(swipe(dc, 500, 200, 450));
        assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("[volume 100, light 25]", shown.toString());

        // With the flag set the left half controls volume: down by 500 px, half the height, takes
        // it from max to about max/2.
        dc = new DisplayController(activity, overlay, m, true);
        assertTrue(swipe(dc, 500, 400, 900));
        assertEquals(max / 2, audio.getStreamVolume(STREAM_MUSIC), 1);
        dc.setLocked(true);
        // Once locked, a swipe is not handled.
        assertFalse(swipe(dc, 500, 900, 100));
    }

    private static boolean swipe(DisplayController dc, float x, float fromY, float toY) {
        // The down is never consumed, and the up must return the same result as the move.
        assertFalse(dc.handleTouchEvent(obtain(0, 0, ACTION_DOWN, x, fromY, 0)));
        boolean moved = dc.handleTouchEvent(obtain(0, 10, ACTION_MOVE, x, toY, 0));
        assertEquals(moved, dc.handleTouchEvent(obtain(0, 20, ACTION_UP, x, toY, 0)));
        return moved;
    }
}
