/*
 * Tests the channel database through the application's ContentResolver. uri() builds a path under
 * the provider authority, and values() builds ContentValues from alternating key and value
 * arguments. single() reads one column of the first matching row, or "none" when there is no row,
 * and addPlaylistWithChannels() inserts a playlist with three channels in two categories. The
 * asserts that expect "none" assume each test starts with an empty database.
 */
package ru.bellevio.android.iptv.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The channel database through a ContentResolver on the authority the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class IptvProviderTest {

    private static final String BASE = "content://ke.mahiaini.android.iptv.pro.provider/";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Robolectric registers the provider from the manifest, so the application's resolver
        // reaches it by authority.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Uri uri(String path) {
        return Uri.parse(BASE + path);
    }

    /**
     * Arguments must alternate String key and value, and values may only be Integer, Boolean or
     * String. Any other type fails the String cast, which is why ids are passed as int. For
     * example, values("name", "Home") gives one entry.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Integer) values.put((String) pairs[i], (Integer) value);
            else if (value instanceof Boolean) values.put((String) pairs[i], (Boolean) value);
            else values.put((String) pairs[i], (String) value);
        }
        return values;
    }

    private String single(Uri uri, String column, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, null)) {
            // "none" marks the case with no row. A row whose column is null still returns the null
            // from getString.
            return cursor.moveToFirst() ? cursor.getString(0) : "none";
        }
    }

    private long addPlaylistWithChannels() {
        // insert returns the new row's URI, and parseId reads the id from its last segment.
        long playlist = ContentUris.parseId(resolver.insert(uri("playlists"), values("name", "Home")));
        ContentValues[] rows = {
                values("playlist_id", (int) playlist, "number", 1, "name", "News", "url", "http://s/1",
                        "category", "Info", "logo", "news.png"),
                values("playlist_id", (int) playlist, "number", 2, "name", "Sport", "url", "http://s/2",
                        "category", "Sport"),
                values("playlist_id", (int) playlist, "number", 3, "name", "Movies", "url", "http://s/3",
                        "category", "Info")};
        // bulkInsert must report all three rows.
        assertEquals(3, resolver.bulkInsert(uri("channels"), rows));
        return playlist;
    }

    @Test
    public void storesPlaylistsChannelsGroupsAndSources() {
        long playlist = addPlaylistWithChannels();
        Uri one = ContentUris.withAppendedId(uri("playlists"), playlist);
        // An id URI limits the update to that one playlist.
        assertEquals(1, resolver.update(one, values("name", "Renamed"), null, null));
        assertEquals("Renamed", single(one, "name", null));

        try (Cursor cursor = resolver.query(uri("channels"), new String[]{"_id", "name", "logo"},
                "playlist_id=?", new String[]{String.valueOf(playlist)}, "number")) {
            assertEquals(3, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("news.png", cursor.getString(2));
            // A channels/<id> URI must return the same row.
            assertEquals("News", single(uri("channels/" + cursor.getLong(0)), "name", null));
        }
        try (Cursor groups = resolver.query(uri("channels/groups"), new String[]{"category"}, null, null, null)) {
            // Three channels share two categories, Info and Sport, so the groups query returns two
            // rows.
            assertEquals(2, groups.getCount());
        }

        resolver.insert(uri("tvg_urls"), values("playlist_id", (int) playlist, "url", "http://g/epg.xml"));
        assertEquals("http://g/epg.xml", single(uri("tvg_urls"), "url", null));
        // Both tables must support the same insert, update and delete by id.
        for (String table : new String[]{"tvg_sources", "udp_proxies"}) {
            Uri row = ContentUris.withAppendedId(uri(table),
                    ContentUris.parseId(resolver.insert(uri(table), values("name", "first"))));
            assertEquals(1, resolver.update(row, values("name", "second"), null, null));
            assertEquals("second", single(uri(table), "name", null));
            assertEquals(1, resolver.delete(row, null, null));
            assertEquals("none", single(uri(table), "name", null));
        }
        assertEquals(1, resolver.delete(one, null, null));
        // A path the provider does not know must throw instead of returning null.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(uri("unknown"), null, null, null, null));
    }

    @Test
    public void favouritesLogoAndVideoPreferencesJoinTheChannelQuery() {
        addPlaylistWithChannels();
        // Marking a favourite with no rows yet creates one in each table.
        assertEquals(2, resolver.update(uri("channel_preferences"),
                values("channel_name", "News", "channel_url", "http://s/1", "favorite", true, "sort_id", 5),
                null, null));
        // This second update matches the rows the first update created, by name.
        resolver.update(uri("channel_preferences"), values("logo_uri", "custom.png", "parental_control", 1),
                "channel_name=?", new String[]{"News"});
        // Video preferences are keyed by stream URL and join the channel query through it.
        resolver.insert(uri("video_preferences"), values("url", "http://s/1", "aspect_ratio", "16:9"));

        // The joined channel query returns the preference columns. The custom logo replaces the
        // channel's own news.png.
        try (Cursor c = resolver.query(uri("channels"), new String[]{"favorite", "sort_id", "logo",
                "parental_control", "aspect_ratio"}, "favorite=1", null, "sort_id")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(5, c.getInt(1));
            assertEquals("custom.png", c.getString(2));
            assertEquals(1, c.getInt(3));
            assertEquals("16:9", c.getString(4));
        }
        // The Boolean favorite is stored and read back as "1".
        assertEquals("1", single(uri("channel_preferences"), "favorite", "channel_name=?", "News"));

        // By URL the list reads the URL-keyed table, which was written too.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("match_favorites", false).commit();
        assertEquals("1", single(uri("channel_preferences"), "favorite", "channel_url=?", "http://s/1"));
        // The column must be qualified as channels.url, since the joined video_preferences table
        // also has a url column.
        assertEquals("1", single(uri("channels"), "favorite", "channels.url=?", "http://s/1"));

        // Unmarking clears both tables; unmarking a channel without rows changes nothing.
        assertEquals(2, resolver.update(uri("channel_preferences"),
                values("channel_name", "News", "channel_url", "http://s/1", "favorite", false), null, null));
        // A channel with no preference rows gives 0 and no rows are created, unlike marking a
        // favourite.
        assertEquals(0, resolver.update(uri("channel_preferences"),
                values("channel_name", "Sport", "channel_url", "http://s/2", "favorite", false), null, null));
        assertEquals("0", single(uri("channels"), "favorite", "channels.url=?", "http://s/1"));
    }

    @Test
    public void bulkInsertIsOneTransaction() {
        // The second row names a column the table lacks, so its insert throws and fails the batch.
        ContentValues[] rows = {values("name", "ok", "url", "http://s/9"), values("no_such_column", "x")};
        try {
            resolver.bulkInsert(uri("channels"), rows);
            fail("a bad row must fail the batch");
        } catch (SQLException expected) {
            // the first row is rolled back with it
        }
        // "none" shows the valid first row was rolled back too.
        assertEquals("none", single(uri("channels"), "name", null));
    }

    @Test
    public void preferencesRowsComeFromTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("proxy_use", true).putLong("proxy_id", 7).commit();
        try (Cursor c = resolver.query(uri("preferences"), null, null, null, null)) {
            // Each setting becomes one row, with the key in column 1 and the value as text in
            // column 2. The long 7 comes back as "7".
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("proxy_use", c.getString(1));
            assertEquals("true", c.getString(2));
            c.moveToNext();
            assertEquals("7", c.getString(2));
        }
        assertEquals("vnd.android.cursor.dir/vnd.iptv.preferences", resolver.getType(uri("preferences")));
        // A channel preference with neither a name nor a URL inserts nothing, and the resolver
        // returns null.
        assertNull(resolver.insert(uri("channel_preferences"), values("favorite", true)));
    }
}
