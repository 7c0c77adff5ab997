/*
 * Dumps every channel-preference row to the chosen file as UTF-8 tab-separated text, overwriting
 * it, and reports how many rows were written.
 */
package ru.bellevio.android.iptv.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import ke.mahiaini.android.iptv.pro.R;

/**
 * Writes the channel preferences to a file, a line each: key column (channel_name or channel_url),
 * favorite (0 or 1), sort id (may be empty) and the key, separated by tabs.
 */
public class ExportFragment extends ConfigurationFragment {

    @Override
    protected String run(final ContentResolver resolver, final Uri file) throws IOException {
        int rows = 0;
        // Columns: channel_name, channel_url, favorite, sort_id; one of the keys is null.
        try (Cursor cursor = resolver.query(preferencesUri(), null, null, null, null);
             Writer out = new OutputStreamWriter(resolver.openOutputStream(file, "wt"), StandardCharsets.UTF_8)) {
            while (cursor.moveToNext()) {
                // Picks the key column: name when set, else URL. A row (null, u, 1, null) gives
                // "channel_url", "1", "" and u.
                final int key = cursor.isNull(0) ? 1 : 0;
                // Any non-zero favorite is written as 1, so ImportFragment's [01] check accepts
                // it.
                out.write(cursor.getColumnName(key) + '\t' + (cursor.getInt(2) != 0 ? 1 : 0) + '\t'
                        + (cursor.isNull(3) ? "" : cursor.getString(3)) + '\t' + cursor.getString(key) + '\n');
                rows++;
            }
        }
        // Reached only after both streams close, so the count matches a fully written file.
        return getString(R.string.export_done, rows);
    }

    @Override
    protected int failureMessage() {
        return R.string.export_failed;
    }
}
