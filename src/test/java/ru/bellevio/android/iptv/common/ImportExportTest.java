/*
 * Robolectric tests for exporting and importing channel preferences through the export and import
 * configuration screens and the content provider. Each test seeds two channels with favourites and
 * sort ids, runs a screen with the file's URI as intent data, and checks the message shown, the
 * file's lines, or channel rows queried by name or by URL. setUpFavourites writes name-keyed and
 * URL-keyed preferences, clear empties both preference tables, and channels switches the matching
 * mode before querying, so each query shows the rows of one table.
 */
package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ke.mahiaini.android.iptv.pro.R;
import ru.bellevio.android.iptv.common.provider.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    private static final String BASE = "content://ke.mahiaini.android.iptv.pro.provider/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final File file = new File(context.getCacheDir(), "prefs.txt");
    private final Uri data = Uri.fromFile(file);

    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        // Pairs alternate key and value, and every value is stored in its string form, so true
        // becomes "true" and 3 becomes "3".
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    /** Two channels; One favourite (sort 3), Two favourite (sort 7 by name, 9 by URL). */
    private void setUpFavourites() {
        resolver.bulkInsert(Uri.parse(BASE + "channels"), new ContentValues[]{
                values("name", "One", "url", "http://tv/0"), values("name", "Two", "url", "http://tv/1")});
        Uri prefs = Uri.parse(BASE + "channel_preferences");
        resolver.update(prefs, values("channel_name", "One", "channel_url", "http://tv/0", "favorite", true, "sort_id", 3), null, null);
        resolver.update(prefs, values("channel_name", "Two", "channel_url", "http://tv/1", "favorite", true, "sort_id", 7), null, null);
        byName(false);
        // With matching by URL, the name and URL arguments reach Two's URL-keyed row, giving it
        // sort 9 while its name-keyed row keeps 7.
        resolver.update(prefs, values("sort_id", 9), null, new String[]{"Two", "http://tv/1"});
    }

    private void byName(boolean on) {
        // commit writes at once, so the next provider query already reads the new matching mode.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("match_favorites", on).commit();
    }

    private String channels(boolean byName) {
        byName(byName);
        StringBuilder s = new StringBuilder();
        try (Cursor c = resolver.query(Uri.parse(BASE + "channels"), new String[]{"name", "favorite", "sort_id"},
                null, null, "channels._id")) {
            while (c.moveToNext()) s.append(c.getString(0)).append(c.getInt(1)).append(c.getString(2)).append(' ');
        }
        // Each row gives name, favourite 0 or 1 and sort_id as text, then a space; One13 is One as
        // favourite with sort 3, and a null sort_id prints null.
        return s.toString();
    }

    private void clear() {
        // Deletes through the database helper, emptying both preference tables while the channel
        // rows stay.
        var db = new DatabaseHelper(context).getWritableDatabase();
        db.delete("channel_preferences", null, null);
        db.delete("channel_preferences_by_url", null, null);
    }

    private String run(Class<? extends FragmentActivity> screen, Uri data) {
        var a = Robolectric.buildActivity(screen, new Intent().setData(data)).setup().get();
        // Each screen shows its result as the view of the fragment in root_container, read here as
        // a TextView.
        return ((TextView) a.getSupportFragmentManager().findFragmentById(R.id.root_container).getView())
                .getText().toString();
    }

    @Test
    public void exportWritesEveryPreferenceRow() throws Exception {
        setUpFavourites();
        assertEquals("Exported 4 channel preferences.", run(ExportConfigurationActivity.class, data));
        // Four lines, two per matching mode, each key column, favourite, sort_id and key separated
        // by tabs; they are compared as a set, so line order is not checked.
        assertEquals(java.util.Set.of("channel_name\t1\t3\tOne", "channel_name\t1\t7\tTwo",
                "channel_url\t1\t3\thttp://tv/0", "channel_url\t1\t9\thttp://tv/1"),
                new java.util.HashSet<>(Files.readAllLines(file.toPath())));
        // A selection filters both halves of the union.
        try (Cursor c = resolver.query(Uri.parse(BASE + "channel_preferences_import_export"), null,
                "channel_name=?", new String[]{"One"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void hidingTheAdRemovesTheBannerAndShowingLeavesIt() {
        var a = Robolectric.buildActivity(ExportConfigurationActivity.class, new Intent().setData(data)).setup().get();
        var fm = a.getSupportFragmentManager();
        fm.beginTransaction().add(R.id.ad_frame, new Fragment()).commitNow();
        // setAdHidden(false) leaves the fragment in ad_frame and setAdHidden(true) removes it;
        // executePendingTransactions applies each change before the check.
        a.setAdHidden(false);
        fm.executePendingTransactions();
        assertNotNull(fm.findFragmentById(R.id.ad_frame));
        a.setAdHidden(true);
        fm.executePendingTransactions();
        assertNull(fm.findFragmentById(R.id.ad_frame));
    }

    @Test
    public void importBringsBackFavouritesAndSortIds() {
        setUpFavourites();
        run(ExportConfigurationActivity.class, data);
        clear();
        // After clear both channels show as non-favourites with null sort ids, so the later values
        // can only come from the import.
        assertEquals("One0null Two0null ", channels(true));
        assertEquals("Imported 4 channel preferences.", run(ImportConfigurationActivity.class, data));
        assertEquals("One13 Two17 ", channels(true));
        // Name matching restores Two's 7 and URL matching its 9, so each table is restored on its
        // own.
        assertEquals("One13 Two19 ", channels(false));
    }

    @Test
    public void importUpdatesExistingRowsMatchingAnyCaseAndInsertsNewOnes() throws Exception {
        setUpFavourites();
        // ONE checks case-insensitive name matching; the empty sort field and the blank line are
        // accepted, and the URL line names a URL no preference row has, so it inserts a row.
        Files.writeString(file.toPath(), "channel_name\t0\t\tONE\n\nchannel_url\t1\t5\thttp://tv/9\n");
        assertEquals("Imported 2 channel preferences.", run(ImportConfigurationActivity.class, data));
        // One lost its favourite and sort id, while Two keeps its values.
        assertEquals("One0null Two17 ", channels(true));
        try (Cursor c = resolver.query(Uri.parse(BASE + "channel_preferences_import_export"), null, null, null, null)) {
            // The four seeded rows plus the one inserted for the new URL; ONE updated One's row
            // instead of adding one.
            assertEquals(5, c.getCount());
        }
    }

    @Test
    public void missingOrMalformedFilesAreReportedAndChangeNothing() throws Exception {
        setUpFavourites();
        String before = channels(true) + channels(false);
        // A path beneath prefs.txt does not exist, so the import cannot open it.
        assertTrue(run(ImportConfigurationActivity.class, Uri.fromFile(new File(file, "none")))
                .startsWith("Could not import: "));
        assertEquals("Could not import: no file was given", run(ImportConfigurationActivity.class, null));
        // Each bad line breaks one field: a non-numeric favourite, an unknown key column, a
        // non-numeric sort_id, an empty key, or a missing field.
        for (String bad : new String[]{"channel_name\tyes\t1\tTwo", "channel_id\t1\t1\tTwo",
                "channel_name\t1\tx\tTwo", "channel_name\t1\t1\t", "channel_name\t1\t1"}) {
            Files.writeString(file.toPath(), "channel_name\t0\t\tOne\n" + bad);
            // The valid first line is not applied either; the whole file is rejected, as the final
            // check confirms.
            assertEquals("Could not import: line 2 is not a channel preference; nothing was changed",
                    run(ImportConfigurationActivity.class, data));
        }
        assertTrue(run(ExportConfigurationActivity.class, Uri.fromFile(new File(file, "x")))
                .startsWith("Could not export: "));
        // Rows read both ways are the same as before every failed run.
        assertEquals(before, channels(true) + channels(false));
    }
}
