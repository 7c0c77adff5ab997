/*
 * Drives the player's channel list end to end on a ten-channel playlist: tapping rows, sorting
 * from the options menu, the multi-select action mode with its favourites command, and parental
 * control behind a PIN. openList fills the provider, starts VideoActivity on channel 1 through
 * StartScreen, waits for the adapter to hold all ten rows and taps the Channels button. row waits
 * for the RecyclerView to bind a position, and flags reads each result back from the provider. The
 * helpers are static so PlayerLayoutTest reuses them. Each test ends in StartScreen.stopAll so no
 * screen or service leaks into the next.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.*;
import static ru.bellevio.android.iptv.common.player.PlayerScreenTest.*;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.StartScreen;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;
import ru.bellevio.android.iptv.common.provider.IptvContract;
import ru.bellevio.android.iptv.common.util.AppSettings;

/** The channel list in the player, as VideoActivity joins it, on a playlist of ten channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /**
     * The app's default preferences, where the player reads settings such as auto_hide_channels.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void stopService() {
        StartScreen.stopAll();
    }

    static PlayerChannelsFragment list(VideoActivity activity) {
        return activity.controllerFragment.getPlayerChannels();
    }

    /** The player on channel 1 of ten, its list loaded and opened with the Channels button. */
    static VideoActivity openList() throws InterruptedException {
        addChannels(10);
        VideoActivity activity = StartScreen.start(VideoActivity.class, url(1));
        // The adapter loads off the main thread, so the count is polled until all ten rows are in.
        waitFor(() -> list(activity).getChannelAdapter().getItemCount() == 10);
        // Held 50 ms, so it counts as a tap.
        touch(activity.findViewById(R.id.channels), 50);
        assertTrue(listShown(activity));
        return activity;
    }

    static boolean listShown(VideoActivity activity) {
        // The list counts as shown when the fragment in channels_list_container is not hidden;
        // that fragment must exist for this call.
        return !activity.controllerFragment.getChildFragmentManager()
                .findFragmentById(R.id.channels_list_container).isHidden();
    }

    static View row(VideoActivity activity, int position) throws InterruptedException {
        RecyclerView rv = list(activity).getRecyclerView();
        // Waits until the RecyclerView has laid out a holder for the position. Positions are
        // 0-based, so position 2 is channel 3.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The ids of the first three rows. */
    static String order(VideoActivity activity) {
        StringBuilder s = new StringBuilder();
        // Ids are joined with no separator, so channels 1, 2, 3 give "123" and 1, 10, 2 give
        // "1102".
        for (int i = 0; i < 3; i++) s.append(list(activity).getChannelAdapter().getItemId(i));
        return s.toString();
    }

    /** The flag of channels 1 to 4. */
    static String flags(String column) {
        StringBuilder s = new StringBuilder();
        // Sorted by channel number, so the first four digits belong to channels 1 to 4, each 0 or
        // 1. For example, "0101" means channels 2 and 4 are set.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                IptvContract.uris.channelsUri(), new String[]{column}, null, null, "channels.number")) {
            while (c.moveToNext() && s.length() < 4) s.append(c.getInt(0));
        }
        return s.toString();
    }

    @Test
    public void aTappedRowPlaysAndTheListClosesByItselfOnlyWhenSoSet() throws InterruptedException {
        VideoActivity activity = openList();
        // Row 2 is channel 3; playing creates the new surfaces and returns the stream now playing.
        touch(row(activity, 2), 50);
        assertEquals(url(3), playing(activity));
        // With default settings the list hides itself within 500 ms of the pick.
        idle(500);
        assertFalse(listShown(activity));

        // With auto_hide_channels off the list stays open after the next pick, checked after a
        // full second.
        prefs.edit().putBoolean("auto_hide_channels", false).commit();
        touch(activity.findViewById(R.id.channels), 50);
        touch(row(activity, 4), 50);
        assertEquals(url(5), playing(activity));
        idle(1000);
        assertTrue(listShown(activity));
    }

    @Test
    public void sortFromTheMenuReordersTheListIsSavedAndUsedOnTheNextStart() throws InterruptedException {
        VideoActivity activity = openList();
        assertEquals("123", order(activity));
        MenuBuilder menu = new MenuBuilder(activity);
        // The options menu is built into a MenuBuilder, and the sort item is fired as if the user
        // chose it.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_sort_by_name));
        // Sorted by name, Ch1, Ch10 and Ch2 come first, which are ids 1, 10 and 2.
        waitFor(() -> order(activity).equals("1102"));
        assertEquals(AppSettings.SortMode.Name, AppSettings.get(activity).getSortMode(false));

        // A full stop and restart shows the stored sort mode is read back on the next start.
        StartScreen.stopAll();
        VideoActivity next = StartScreen.start(VideoActivity.class, url(1));
        waitFor(() -> order(next).equals("1102"));
    }

    /** The action mode's menu, as its bar on the player's window shows it. */
    static Menu actionMenu(VideoActivity activity) {
        // The bar's ActionMenuView holds the action mode's items; if the bar has no such child, no
        // action mode is open.
        ViewGroup bar = activity.findViewById(androidx.appcompat.R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ActionMenuView) return ((ActionMenuView) bar.getChildAt(i)).getMenu();
        throw new AssertionError("no action mode");
    }

    static CharSequence actionTitle(VideoActivity activity) {
        return ((ActionBarContextView) activity.findViewById(androidx.appcompat.R.id.action_context_bar)).getTitle();
    }

    /**
     * A long press opens the action mode and, the selection listener returning false, the
     * context menu; the item with this title is chosen from it, or with none it is closed.
     */
    static void longPress(VideoActivity activity, int position, String item) throws InterruptedException {
        // Held 700 ms, so the press counts as a long press rather than a tap.
        touch(row(activity, position), 700);
        // The context menu opens as a ListPopupWindow, and the latest one is the menu just opened.
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i).toString().equals(item)) menu.performItemClick(i);
        menu.dismiss();
        idle(10);
    }

    @Test
    public void multiSelectAndContextMenuToggleFavourites() throws InterruptedException {
        VideoActivity activity = openList();
        // A long press on row 1 (channel 2) starts selection, and the mode's title is the selected
        // count.
        longPress(activity, 1, null);
        assertEquals("1", actionTitle(activity));
        // In action mode a tap adds row 3 (channel 4) to the selection instead of playing it, so
        // channel 1 keeps playing.
        touch(row(activity, 3), 50);
        assertEquals("2", actionTitle(activity));
        assertEquals(url(1), playing(activity));
        assertEquals("Add to favourites", actionMenu(activity).findItem(1).getTitle());
        // Item id 1 marks channels 2 and 4 as favourites, giving "0101".
        actionMenu(activity).performIdentifierAction(1, 0);
        assertEquals("0101", flags("favorite"));

        // The list reloads on a worker thread; its context menu reads the reloaded mark.
        waitFor(() -> list(activity).getChannelAdapter().getFavoritesState(java.util.List.of(1)).name().equals("FULL"));
        // Removing the mark from channel 2 alone leaves only channel 4 marked.
        longPress(activity, 1, "Remove from favourites");
        assertEquals("0001", flags("favorite"));
    }

    static void enterPin(VideoActivity activity, String pin) throws InterruptedException {
        // The PIN dialog is a DialogFragment tagged "pin". It is awaited, filled and confirmed,
        // and the helper returns once the dialog is gone, whether the PIN was right or wrong.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("pin") != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pin")).getDialog();
        ((TextView) dialog.findViewById(R.id.pin)).setText(pin);
        touch(dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE), 50);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("pin") == null);
    }

    @Test
    public void parentalControlChangesAndPlaysOnlyBehindThePin() throws InterruptedException {
        ParentalControlSettings pc = ParentalControlSettings.get(RuntimeEnvironment.getApplication());
        // The PIN is set before the list opens, and auto-hide is turned off so the list stays open
        // across the taps below.
        pc.setPin("1234");
        prefs.edit().putBoolean("auto_hide_channels", false).commit();
        VideoActivity activity = openList();
        // The wrong PIN goes first and the right one second; only the second toggles channel 2's
        // flag, giving "0100".
        for (String pin : new String[]{"0000", "1234"}) {
            longPress(activity, 1, null);
            // Item id 2 in the action menu is the parental-control command.
            actionMenu(activity).performIdentifierAction(2, 0);
            enterPin(activity, pin);
        }
        assertEquals("0100", flags("parental_control"));
        // The test expects flagging a channel not to switch parental control on; it is enabled
        // next, and the adapter's reload is awaited.
        assertFalse(pc.isEnabled());

        pc.setEnabled(true);
        waitFor(() -> list(activity).getChannelAdapter().getParentalControlState(java.util.List.of(1)).name().equals("FULL"));
        // Each tap on the flagged channel 2 asks for the PIN and keeps channel 1 playing until the
        // right PIN is entered.
        for (String pin : new String[]{"9999", "1234"}) {
            touch(row(activity, 1), 50);
            assertEquals(url(1), playing(activity));
            enterPin(activity, pin);
        }
        assertEquals(url(2), playing(activity));
        // Channel 3 is not flagged, so it plays with no PIN.
        touch(row(activity, 2), 50);
        assertEquals(url(3), playing(activity));
    }
}
