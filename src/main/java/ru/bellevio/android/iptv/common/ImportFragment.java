/*
 * Parses the tab-separated preferences file into rows in memory, rejecting it at the first bad
 * line, and only then writes each row to the provider, updating the row with the same name or URL
 * and inserting when none matches.
 */
package ru.bellevio.android.iptv.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ke.mahiaini.android.iptv.pro.R;

/**
 * Reads a file written by ExportFragment into the channel preferences. The whole file is checked
 * first, so a malformed one changes nothing.
 */
public class ImportFragment extends ConfigurationFragment {

    @Override
    protected String run(final ContentResolver resolver, final Uri file) throws IOException {
        final List<ContentValues> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(resolver.openInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            // n counts every line, blank ones included, so the error names the line as a text
            // editor shows it.
            for (int n = 1; (line = in.readLine()) != null; n++) {
                if (line.isEmpty()) continue;
                // A limit of 4 keeps any tabs inside the key in the last field.
                final String[] field = line.split("\t", 4);
                if (field.length < 4 || !field[0].matches("channel_(name|url)") || !field[1].matches("[01]")
                        || !field[2].matches("(-?\\d{1,9})?") || field[3].isEmpty()) {
                    // Thrown before any write, so a bad file leaves the preferences unchanged;
                    // ConfigurationFragment shows the message.
                    throw new IOException(getString(R.string.import_malformed, n));
                }
                final ContentValues row = new ContentValues();
                row.put(field[0], field[3]);
                row.put("favorite", Integer.valueOf(field[1]));
                row.put("sort_id", field[2].isEmpty() ? null : Integer.valueOf(field[2]));
                rows.add(row);
            }
        }
        for (final ContentValues row : rows) {
            final String key = row.containsKey("channel_name") ? "channel_name" : "channel_url";
            if (resolver.update(preferencesUri(), row, key + "=?", new String[]{row.getAsString(key)}) == 0) {
                resolver.insert(preferencesUri(), row);
            }
        }
        return getString(R.string.import_done, rows.size());
    }

    @Override
    protected int failureMessage() {
        return R.string.import_failed;
    }
}
