/*
 * Starts the player under Robolectric screen qualifiers for a phone and checks where its parts
 * land in the window. One test runs the same start in landscape and upright, requiring the channel
 * line, the app-bar clock, the first channel row and the TV guide line to sit below the bar above
 * them. The other checks that each control-bar label fits whole on one line inside a 320 px wide
 * upright window. Setup helpers come from PlayerScreenTest and ChannelListTest.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.*;
import static ru.bellevio.android.iptv.common.player.ChannelListTest.*;
import static ru.bellevio.android.iptv.common.player.PlayerScreenTest.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.StartScreen;

/** Where the started player lays out its parts on a phone's screen, landscape and upright. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLayoutTest {

    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void stopService() {
        StartScreen.stopAll();
    }

    static int[] location(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return xy;
    }

    static void assertBelow(View bar, View view) {
        assertTrue(view.isShown());
        // The view's top in window coordinates must be at or past the bar's bottom edge. For
        // example, a bar at y 24 with height 56 needs the view at y 80 or more.
        assertTrue(location(view)[1] >= location(bar)[1] + bar.getHeight());
    }

    @Test
    public void channelLineFirstRowGuideLineAndAppBarClockSitBelowTheBar() throws InterruptedException {
        // APPBAR makes the clock show in the app bar, so clock_appbar can be checked.
        prefs.edit().putString("clock", "APPBAR").commit();
        addChannels(10);
        for (String size : new String[]{"w640dp-h360dp-land", "w320dp-h470dp-port"}) {
            // Qualifiers are set before each start, so each pass lays out for its own size and
            // orientation; stopAll at the end of the pass frees the service for the next one.
            RuntimeEnvironment.setQualifiers(size);
            VideoActivity activity = StartScreen.start(VideoActivity.class, url(1));
            View bar = activity.findViewById(androidx.appcompat.R.id.action_bar_container);
            assertBelow(bar, activity.findViewById(R.id.channel_info));
            assertBelow(bar, activity.findViewById(R.id.clock_appbar));
            waitFor(() -> list(activity).getChannelAdapter().getItemCount() == 10);
            touch(activity.findViewById(R.id.channels), 50);
            assertBelow(bar, row(activity, 0));
            // The first row takes a long press through the window and opens its TV guide.
            longPress(activity, 0, "TV guide");
            TextView guideLine = (TextView) ((ViewGroup) activity.controllerFragment.getChildFragmentManager()
                    .findFragmentByTag("tvg").getView()).getChildAt(0);
            assertEquals("1  Ch1", guideLine.getText().toString());
            // The guide line must also clear the action-mode bar that the long press opened.
            assertBelow(activity.findViewById(androidx.appcompat.R.id.action_context_bar), guideLine);
            StartScreen.stopAll();
        }
    }

    @Test
    public void theControlBarFitsAPhoneUpright() {
        // With SENSOR the player leaves the orientation to the device, so the window keeps
        // Robolectric's default upright size, which the test expects to be 320 px wide.
        prefs.edit().putString("orientation", "SENSOR").commit();
        VideoActivity activity = StartScreen.start(VideoActivity.class, URL);
        // Seeks to one hour (3,600,000 ms) before the labels are measured.
        activity.seekTo(3_600_000);
        idle(100);
        int width = activity.getWindow().getDecorView().getWidth();
        assertEquals(320, width);
        for (int id : new int[]{R.id.channels, R.id.prev, R.id.pause, R.id.next, R.id.stop, R.id.position, R.id.media_info}) {
            TextView view = activity.findViewById(id);
            String text = view.getText().toString();
            assertTrue(text, view.isShown() && text.length() > 0);
            // Whole on one line: the view is as wide as its text as shown (in capitals on buttons).
            CharSequence shown = view.getTransformationMethod() == null ? text
                    : view.getTransformationMethod().getTransformation(text, view);
            // The measured width of the text as drawn must fit the content width left between the
            // paddings.
            assertTrue(text, view.getPaint().measureText(shown.toString())
                    <= view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight());
            // Both edges of each view must lie within the window, from 0 to its width.
            assertTrue(text, location(view)[0] >= 0 && location(view)[0] + view.getWidth() <= width);
        }
    }
}
