package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ke.mahiaini.android.iptv.pro.R;
import ru.bellevio.android.iptv.common.ChannelCallbacks;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.player.channels.ChannelsAdapter;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.provider.IptvContract;
import ru.bellevio.android.iptv.common.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /** A player host: the channel list (extra "fav": the favourites list alone), as MCF drives it. */
    public static class Host extends AppCompatActivity implements ChannelCallbacks {
        final List<MediaSource> played = new ArrayList<>();
        ActionMode mode;
        Fragment fragment;

        @Override
        protected void onCreate(Bundle state) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(state);
            if (getIntent().getBooleanExtra("fav", false)) {
                PlayerChannelsFragment f = new PlayerChannelsFragment();
                f.setChannelArguments(getDefaultPlaylistId(), null, true);
                fragment = f;
            } else fragment = new MediaControllerChannelsFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        }

        PlayerChannelsFragment list() {
            return fragment instanceof PlayerChannelsFragment ? (PlayerChannelsFragment) fragment
                    : ((MediaControllerChannelsFragment) fragment).getChannelsFragment();
        }

        @Override
        public void onPlaybackRequested(MediaSource media) {
            played.add(media);
            list().setCurrentChannel(media.getChannel());
        }

        @Override
        public long getDefaultPlaylistId() {
            return getIntent().getLongExtra("playlist", -1);
        }

        @Override
        public void onSupportActionModeStarted(ActionMode mode) {
            this.mode = mode;
        }
    }

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private long playlist, other;

    private long addPlaylist(String... channels) {
        Uri base = Uri.parse("content://ke.mahiaini.android.iptv.pro.provider");
        ContentValues p = new ContentValues();
        p.put("name", "P");
        long id = ContentUris.parseId(resolver.insert(Uri.withAppendedPath(base, "playlists"), p));
        ContentValues[] rows = new ContentValues[channels.length / 3];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put("playlist_id", id);
            rows[i].put("number", Integer.parseInt(channels[3 * i]));
            rows[i].put("name", channels[3 * i + 1]);
            rows[i].put("url", channels[3 * i + 2]);
        }
        resolver.bulkInsert(IptvContract.uris.channelsUri(), rows);
        return id;
    }

    @Before
    public void setUp() {
        playlist = addPlaylist("2", "Alpha", "u3", "3", "Bravo", "u1", "1", "Charlie", "u2");
        other = addPlaylist("7", "Delta", "u4");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private Host start(boolean favorites, int rows) throws InterruptedException {
        Host host = Robolectric.buildActivity(Host.class, new Intent()
                .putExtra("playlist", playlist).putExtra("fav", favorites)).setup().get();
        waitFor(() -> host.list().getChannelAdapter().getItemCount() == rows);
        return host;
    }

    private static String names(Host host) {
        ChannelsAdapter a = host.list().getChannelAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getItemCount(); i++) s.append(a.getChannelName(a.getItem(i)).charAt(0));
        return s.toString();
    }

    private static View row(Host host, int position) throws InterruptedException {
        RecyclerView rv = host.list().getRecyclerView();
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private String flags(String column) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = resolver.query(IptvContract.uris.channelsUri(), new String[]{column},
                "channels.playlist_id=?", new String[]{"" + playlist}, "channels.name")) {
            while (c.moveToNext()) s.append(c.getInt(0));
        }
        return s.toString();
    }

    @Test
    public void playerListShowsPlaysAndSwitchesChannels() throws InterruptedException {
        Host host = start(false, 3);
        View progress = host.findViewById(R.id.progress_container);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("CAB", names(host));

        row(host, 1).performClick();
        assertEquals("Alpha", host.played.get(0).getChannel().getName());
        assertEquals("u3", host.played.get(0).getUri().toString());
        host.list().playNext();
        host.list().playNext();
        host.list().playPrevious();
        assertEquals("[Bravo, Charlie, Bravo]", "" + host.played.subList(1, 4).stream()
                .map(m -> m.getChannel().getName()).collect(java.util.stream.Collectors.toList()));

        host.list().setPlaylistId(other);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("D", names(host));
        host.getSupportFragmentManager().beginTransaction().hide(host.fragment).commitNow();
        assertFalse(host.list().getUserVisibleHint());
    }

    @Test
    public void sortModesOrderTheListAndAreSavedPerList() throws InterruptedException {
        Host host = start(false, 3);
        AppSettings settings = AppSettings.get(host);
        String[] expected = {"ABC", "BCA", "CAB"};
        int[] ids = {R.id.menu_sort_by_name, R.id.menu_sort_by_url, R.id.menu_sort_by_number};
        AppSettings.SortMode[] saved = {AppSettings.SortMode.Name, AppSettings.SortMode.Url, AppSettings.SortMode.Number};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(shadowOf(host).clickMenuItem(ids[i]));
            String want = expected[i];
            waitFor(() -> names(host).equals(want));
            assertEquals(saved[i], settings.getSortMode(false));
        }
        // The favourites list keeps its own, manual, order.
        assertEquals(AppSettings.SortMode.Manual, settings.getSortMode(true));
    }

    @Test
    public void multiSelectAndContextMenuToggleFavourites() throws InterruptedException {
        Host fav = start(true, 0);
        TextView tip = fav.findViewById(R.id.tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertTrue(tip.getText().toString().contains("Add to favourites"));

        Host host = start(false, 3);
        row(host, 0).performLongClick();
        assertEquals("1", host.mode.getTitle());
        row(host, 1).performClick();
        assertEquals("2", host.mode.getTitle());
        assertTrue(host.played.isEmpty());
        assertEquals("Add to favourites", host.mode.getMenu().findItem(1).getTitle());
        host.mode.getMenu().performIdentifierAction(1, 0);
        assertEquals("101", flags("favorite"));

        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> host.list().getChannelAdapter().getFavoritesState(List.of(0)).name().equals("FULL"));
        row(host, 0).performLongClick();
        contextItem("Remove from favourites");
        assertEquals("100", flags("favorite"));

        Host favorites = start(true, 1);
        assertEquals("A", names(favorites));
        assertEquals(View.GONE, favorites.findViewById(R.id.tip).getVisibility());
    }

    private static void contextItem(String title) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        fail(title);
    }

    private static void enterPin(Host host, String pin) throws InterruptedException {
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("pin") != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("pin")).getDialog();
        ((TextView) dialog.findViewById(R.id.pin)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("pin") == null);
    }

    @Test
    public void parentalControlChangesAndPlaysOnlyBehindThePin() throws InterruptedException {
        ParentalControlSettings pc = ParentalControlSettings.get(RuntimeEnvironment.getApplication());
        pc.setPin("1234");
        Host host = start(false, 3);
        for (String pin : new String[]{"0000", "1234"}) {
            row(host, 0).performLongClick();
            ShadowDialog.getLatestDialog().dismiss();
            host.mode.getMenu().performIdentifierAction(2, 0);
            enterPin(host, pin);
        }
        // Rows by name: Alpha, Bravo, Charlie; row 0 of the number order is Charlie.
        assertEquals("001", flags("parental_control"));
        assertFalse(pc.isEnabled());

        pc.setEnabled(true);
        waitFor(() -> host.list().getChannelAdapter().getParentalControlState(List.of(0)).name().equals("FULL"));
        for (String pin : new String[]{"9999", "1234"}) {
            row(host, 0).performClick();
            assertTrue(host.played.isEmpty());
            enterPin(host, pin);
        }
        assertEquals("Charlie", host.played.get(0).getChannel().getName());
        row(host, 1).performClick();
        assertEquals("Alpha", host.played.get(1).getChannel().getName());
    }
}
