/*
 * Serves the app's SQLite database through DatabaseHelper: playlists, channels, channel groups,
 * guide sources and URLs, UDP proxies and per-channel preferences. A UriMatcher built in onCreate
 * maps each path to an integer code. Every query, insert, update and delete switches on that code
 * to pick a table or join, and rejects unknown codes. Channel queries left-join preference tables
 * chosen by whether preferences are keyed by name or by URL, exposing qualified columns through
 * projectionMap. Writes notify their URI and, for preference tables, the channel list, so joined
 * channel cursors reload.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.bellevio.android.iptv.common.ProxySettings;
import ru.bellevio.android.iptv.common.util.AppSettings;

public class IptvProvider extends ContentProvider {

    /**
     * Maps public channel column names to qualified columns of the joined channel query. logo
     * prefers the per-channel logo_uri override and falls back to the playlist logo.
     */
    private static final Map<String, String> projectionMap;

    static {
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("_id", "channels._id");
        map.put("playlist_id", "channels.playlist_id");
        map.put("url", "channels.url");
        map.put("number", "channels.number");
        map.put("name", "channels.name");
        map.put("category", "channels.category");
        map.put("logo", "IFNULL (channel_preferences_other.logo_uri,channels.logo) AS logo");
        map.put("tvg_id", "channels.tvg_id");
        map.put("tvg_name", "channels.tvg_name");
        map.put("tvg_shift", "channels.tvg_shift");
        map.put("http_user_agent", "channels.http_user_agent");
        map.put("favorite", "channel_preferences_favorites.favorite");
        map.put("parental_control", "channel_preferences_other.parental_control");
        map.put("sort_id", "channel_preferences_favorites.sort_id");
        map.put("codec", "video_preferences.codec");
        map.put("chromecast_codec", "video_preferences.chromecast_codec");
        map.put("aspect_ratio", "video_preferences.aspect_ratio");
        map.put("scale", "video_preferences.scale");
        map.put("audio_track", "video_preferences.audio_track");
        map.put("subtitles_track", "video_preferences.subtitles_track");
        map.put("catchup_type", "channels.catchup_type");
        map.put("catchup_template", "channels.catchup_template");
        map.put("catchup_days", "channels.catchup_days");
        projectionMap = map;
    }

    /**
     * Static so getAuthority works without an instance; it is set from the provider info in
     * attachInfo.
     */
    private static String authority;
    private DatabaseHelper dbHelper;
    private UriMatcher uriMatcher;

    /**
     * Sets favorite for one channel key in the given table and returns the number of rows changed.
     * The caller's sort_id goes into the update only for the primary table, the one the current
     * keying mode reads. When marking a favorite finds no row, a new row is inserted carrying
     * sort_id for either table, and 1 is returned. Unfavoriting a missing row inserts nothing and
     * returns 0. favorite must be non-null because it is unboxed.
     */
    private int updateFavorite(final SQLiteDatabase database, final Uri uri, final String table,
                               final String keyColumn, final ContentValues contentValues, final Boolean favorite,
                               final boolean primary) {
        final String channelKey = contentValues.getAsString(keyColumn);

        final ContentValues values = new ContentValues();
        values.put(keyColumn, channelKey);
        values.put("favorite", favorite);
        if (primary) {
            Integer sortId = contentValues.getAsInteger("sort_id");
            if (sortId != null) {
                values.put("sort_id", sortId);
            }
        }

        int updated = database.update(table, values, keyColumn + "=?", new String[]{channelKey});
        if (favorite && updated == 0) {
            if (!primary) {
                Integer sortId = contentValues.getAsInteger("sort_id");
                if (sortId != null) {
                    values.put("sort_id", sortId);
                }
            }
            // insertOrThrow throws on a constraint failure, and a non-positive row id is also
            // treated as failure.
            final long rowId = database.insertOrThrow(table, null, values);
            if (rowId > 0) {
                return 1;
            }
            throw new SQLException("Failed to insert row into " + uri);
        }

        return updated;
    }

    /**
     * Rewrites the bare names favorite, sort_id, logo_uri and parental_control in a selection or
     * sort order to their qualified forms, so they are unambiguous across the joined tables; null
     * passes through. For example, "favorite=1" becomes
     * "channel_preferences_favorites.favorite=1". Names with no projectionMap entry stay
     * unchanged.
     */
    private String qualifyColumns(final String selection) {
        if (selection == null) return null;
        return mapColumn(mapColumn(mapColumn(mapColumn(selection,
                "favorite"), "sort_id"),
                "logo_uri"), "parental_control");
    }

    /**
     * Limits to the id in the second path segment, ANDed before any caller selection; e.g.
     * tvg_sources/7 with selection "name=?" gives "_id = 7 AND name=?".
     */
    private static String idSelection(final String selection, final Uri uri) {
        final String where = "_id = " + uri.getPathSegments().get(1);
        return selection != null ? where + " AND " + selection : where;
    }

    /**
     * Replaces every occurrence of column in the text with its projectionMap mapping.
     */
    private String mapColumn(final String selection, final String column) {
        final String mappedColumn = projectionMap.get(column);

        if (mappedColumn != null) {
            return selection.replaceAll(column, mappedColumn);
        }

        return selection;
    }

    /**
     * Always notifies uri. For codes 500, 501 and 600 it also notifies the channel list, because
     * those tables feed the channel join. For a single guide source (1001) it also notifies the
     * guide URI.
     */
    private void notifyChanges(final Uri uri, final int match) {
        getContext().getContentResolver().notifyChange(uri, null);

        // channel_preferences, channel_preferences_import_export, video_preferences
        if (match == 500 ||
                match == 501 ||
                match == 600) {
            getContext().getContentResolver().notifyChange(IptvContract.uris.channelsUri(),
                    null);
        }

        // tvg_sources/#
        if (match == 1001) {
            getContext().getContentResolver()
                    .notifyChange(IptvContract.uris.tvgUri(), null);
        }
    }

    public static String getAuthority() {
        return authority;
    }

    /**
     * Throws SQLException unless a positive row id comes back. notifyChannels also notifies the
     * channel list.
     */
    public Uri insertRow(
            final SQLiteDatabase db, final String table,
            final Uri uri, final ContentValues values,
            boolean notifyChannels) {

        // On success returns uri with the new row id appended, e.g. a playlists URI plus id 12
        // gives playlists/12.
        final long rowId = db.insertOrThrow(table, null, values);

        if (rowId > 0) {
            final Uri result = ContentUris.withAppendedId(uri, rowId);
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.notifyChange(uri, null);
            if (notifyChannels) {
                contentResolver.notifyChange(IptvContract.uris.channelsUri(), null);
            }
            return result;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Wraps the writable database so callers can group several writes into one transaction. They
     * must call beginTransaction, then setTransactionSuccessful, then endTransaction, in the usual
     * SQLite order.
     */
    public DatabaseTransaction getTransaction() {
        return new DatabaseTransaction(dbHelper.getWritableDatabase());
    }

    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        // Stored before super.attachInfo, which runs onCreate, so the matcher built there sees the
        // authority. IptvContract.uris is rebuilt for the same authority.
        authority = info.authority;
        IptvContract.uris = new IptvContract.Uris(authority);
        super.attachInfo(context, info);
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        // Only the channels code is batched here; other URIs go to the base implementation, which
        // calls insert for each row.
        final int match = uriMatcher.match(uri);
        String table = null;
        if (match == 300) {
            table = "channels";
        }

        if (table == null) {
            return super.bulkInsert(uri, values);
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // All rows commit together. Any failure throws before setTransactionSuccessful, so
        // endTransaction rolls back every row and no notification is sent.
        db.beginTransaction();

        try {
            for (final ContentValues row : values) {
                final long rowId = db.insertOrThrow(table, null, row);

                if (rowId <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }

            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);
            // Returns the count of rows given, since each one was checked to have inserted.
            return values.length;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final int match = uriMatcher.match(uri);

        String table = null;
        String where = selection;

        // The /# codes add an id condition. The other codes delete whatever the caller's selection
        // matches, and a null selection removes every row of the table.
        switch (match) {
        case 100: // playlists
            table = "playlists";
            break;

        case 101: // playlists/#
            table = "playlists";
            where = idSelection(selection, uri);
            break;

        case 300: // channels
            table = "channels";
            break;

        case 600: // video_preferences
            table = "video_preferences";
            break;

        case 1000: // tvg_sources
            table = "tvg_sources";
            break;

        case 1001: // tvg_sources/#
            table = "tvg_sources";
            where = idSelection(selection, uri);
            break;

        case 1100: // udp_proxies
            table = "udp_proxies";
            break;

        case 1101: // udp_proxies/#
            table = "udp_proxies";
            where = idSelection(selection, uri);
            break;

        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        final int result = db.delete(table, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        // Deleted video preferences change channel rows through the join, so the channel list is
        // notified as well, but only when a row was removed.
        if (match == 600 && result > 0) {
            getContext().getContentResolver().notifyChange(IptvContract.uris.channelsUri(),
                    null);
        }

        return result;
    }

    @Override
    public String getType(final Uri uri) {
        // Only the listed codes have MIME types: dir types mark collections and item types mark
        // single rows. Other matched codes, such as tvg_sources, still throw.
        final int match = uriMatcher.match(uri);

        switch (match) {
        case 100:
            return "vnd.android.cursor.dir/vnd.iptv.playlist";
        case 101:
            return "vnd.android.cursor.item/vnd.iptv.playlist";
        case 200:
            return "vnd.android.cursor.dir/vnd.iptv.tvg_url";
        case 300:
            return "vnd.android.cursor.dir/vnd.iptv.channel";
        case 301:
            return "vnd.android.cursor.item/vnd.iptv.channel";
        case 400:
            return "vnd.android.cursor.dir/vnd.iptv.group";
        case 1200:
            return "vnd.android.cursor.dir/vnd.iptv.preferences";
        }

        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final int match = uriMatcher.match(uri);

        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        String table = null;

        switch (match) {
        case 100: // playlists
            table = "playlists";
            break;

        case 200: // tvg_urls
            table = "tvg_urls";
            break;

        case 600: // video_preferences
            table = "video_preferences";
            break;

        case 1000: // tvg_sources
            table = "tvg_sources";
            break;

        case 1100: // udp_proxies
            table = "udp_proxies";
            break;

        case 500: { // channel_preferences
            // A preference may carry a channel name, a URL or both. Each key present becomes a row
            // in its own table, with the other key removed. With both keys, the URI from the
            // name-table insert is returned, and only that insert notifies the channel list, so it
            // is notified once. With neither key, nothing is inserted and null is returned.
            boolean hasName = values.get("channel_name") != null;
            boolean hasURL = values.get("channel_url") != null;
            Uri result = null;

            if (hasURL) {

                // Copy of values without the channel name; notify only when no name row follows
                final ContentValues newValues = new ContentValues(values);
                newValues.remove("channel_name");
                result = insertRow(database, "channel_preferences_by_url", uri, newValues, !hasName);
            }

            if (hasName) {
                final ContentValues newValues = new ContentValues(values);
                newValues.remove("channel_url");
                result = insertRow(database, "channel_preferences", uri, newValues, true);
            }

            return result;
        }

        case 501: // channel_preferences_import_export
            // Imported rows go to the URL table when channel_url is set, otherwise to the name
            // table.
            table = values.get("channel_url") != null
                    ? "channel_preferences_by_url" : "channel_preferences";
            break;

        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // From here, only import rows and video preferences notify the channel list, as those
        // tables feed the channel join.
        return insertRow(database, table, uri, values,
                match == 501 || match == 600);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());

        final String auth = getAuthority();

        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Each /# form uses its collection's code plus 1. Since # matches only digits,
        // channels/groups resolves to 400 and not to channels/#.
        matcher.addURI(auth, "playlists", 100);
        matcher.addURI(auth, "playlists/#", 101);
        matcher.addURI(auth, "tvg_urls", 200);
        matcher.addURI(auth, "channels", 300);
        matcher.addURI(auth, "channels/#", 301);
        matcher.addURI(auth, "channels/groups", 400);
        matcher.addURI(auth, "channel_preferences", 500);
        matcher.addURI(auth, "channel_preferences_import_export", 501);
        matcher.addURI(auth, "video_preferences", 600);
        matcher.addURI(auth, "tvg_sources", 1000);
        matcher.addURI(auth, "tvg_sources/#", 1001);
        matcher.addURI(auth, "udp_proxies", 1100);
        matcher.addURI(auth, "udp_proxies/#", 1101);
        matcher.addURI(auth, "preferences", 1200);

        uriMatcher = matcher;

        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, String selection, final String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String groupBy = null;
        String tables = null;

        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final Context context = getContext();

        final int match = uriMatcher.match(uri);

        switch (match) {
            case 100: // playlists
                tables = "playlists";
                break;

            case 101: // playlists/#
                tables = "playlists";
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case 200: // tvg_urls
                tables = "tvg_urls";
                break;

            case 400: // channels/groups
                tables = "channels";
                // Grouping by category yields one row per group; the caller's projection decides
                // the columns.
                groupBy = "category";
                break;

            case 1000: // tvg_sources
                tables = "tvg_sources";
                break;

            case 1100: // udp_proxies
                tables = "udp_proxies";
                break;

            case 1200: { // preferences
                // Not a table: builds a two-row cursor from current app settings with ids 1 and 2
                // and string values, and returns it without a notification URI.
                MatrixCursor cursor =
                        new MatrixCursor(IptvContract.UserPreferences.COLUMNS);
                cursor.addRow(new Object[]{1, "proxy_use", String.valueOf(AppSettings.get(context).useProxy())});
                cursor.addRow(new Object[]{2, "proxy_id", String.valueOf(ProxySettings.getProxyId(context))});
                return cursor;
            }

            case 501: { // channel_preferences_import_export
                // The caller's selection is applied over the union only when selection arguments
                // are present; otherwise every name- and URL-keyed row is returned. Name rows have
                // a null channel_url and URL rows a null channel_name, and UNION drops exact
                // duplicates. This raw cursor gets no notification URI.
                boolean filtered = selectionArgs != null
                        && selectionArgs.length > 0;

                String union =
                        "SELECT channel_name, NULL AS channel_url,favorite,sort_id FROM channel_preferences UNION SELECT NULL AS channel_name,channel_url,favorite,sort_id FROM channel_preferences_by_url";

                return db.rawQuery(filtered ? "SELECT * FROM (" + union + ") WHERE " + selection : union,
                        selectionArgs);
            }

            case 500: // channel_preferences
                // Reads the table that matches the current keying mode.
                tables = AppSettings.get(context).isChannelPreferencesByName()
                        ? "channel_preferences" : "channel_preferences_by_url";
                break;

            case 301: // channels/#
                // Adds the id condition, then falls through to share the channel join below.
                qb.appendWhere("channels._id=" + uri.getPathSegments().get(1));
                // fall through

            case 300: { // channels
                // favorite and sort_id come from the current mode's table, aliased
                // channel_preferences_favorites. The logo override and parental control always
                // come from the name-keyed table, aliased channel_preferences_other, and video
                // preferences join by URL. Every join ignores case, and left joins keep channels
                // with no preferences, leaving those columns null.
                boolean byName = AppSettings.get(context).isChannelPreferencesByName();
                tables = "channels"
                        + (byName
                        ? " LEFT OUTER JOIN channel_preferences AS channel_preferences_favorites ON (channels.name=channel_preferences_favorites.channel_name COLLATE NOCASE)"
                        : " LEFT OUTER JOIN channel_preferences_by_url AS channel_preferences_favorites ON (channels.url=channel_preferences_favorites.channel_url COLLATE NOCASE)")
                        + " LEFT OUTER JOIN channel_preferences AS channel_preferences_other ON (channels.name=channel_preferences_other.channel_name COLLATE NOCASE) LEFT OUTER JOIN video_preferences ON (channels.url=video_preferences.url COLLATE NOCASE)";

                // The projection map resolves public column names to qualified ones. It does not
                // apply to selection or sortOrder, so those are rewritten here.
                qb.setProjectionMap(projectionMap);
                selection = qualifyColumns(selection);
                sortOrder = qualifyColumns(sortOrder);
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        qb.setTables(tables);
        final Cursor result = qb.query(db, projection, selection, selectionArgs,
                groupBy, null, sortOrder);

        // Lets the cursor reload when this URI is notified.
        result.setNotificationUri(context.getContentResolver(), uri);
        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final int match = uriMatcher.match(uri);

        String table = null;
        switch (match) {
            case 100: // playlists
                table = "playlists";
                break;

            case 101: // playlists/#
                table = "playlists";
                selection = idSelection(selection, uri);
                break;

            case 600: // video_preferences
                table = "video_preferences";
                break;

            case 1000: // tvg_sources
                table = "tvg_sources";
                break;

            case 1001: // tvg_sources/#
                table = "tvg_sources";
                selection = idSelection(selection, uri);
                break;

            case 1100: // udp_proxies
                table = "udp_proxies";
                break;

            case 1101: // udp_proxies/#
                table = "udp_proxies";
                selection = idSelection(selection, uri);
                break;

            case 500: { // channel_preferences
                boolean byName = AppSettings.get(getContext()).isChannelPreferencesByName();

                // A favorite change is written to both the name and URL tables, each inserting a
                // row if needed, so it survives a switch of keying mode. sort_id travels only with
                // the current mode's table. The summed row count is returned, and observers are
                // notified when it is positive.
                Boolean favorite = values.getAsBoolean("favorite");
                if (favorite != null) {
                    // Update both tables
                    int result = updateFavorite(db, uri, "channel_preferences", "channel_name", values, favorite, byName);
                    result += updateFavorite(db, uri, "channel_preferences_by_url", "channel_url", values, favorite, !byName);
                    if (result > 0) {
                        notifyChanges(uri, 500);
                    }
                    return result;
                }

                Integer sortId = values.getAsInteger("sort_id");
                // A sort-only update targets the current mode's table by its key and replaces the
                // caller's selection. selectionArgs must hold the channel name at index 0 and the
                // URL at index 1.
                if (sortId != null) {
                    table = byName ? "channel_preferences" : "channel_preferences_by_url";
                    String keyColumn = byName ? "channel_name" : "channel_url";
                    selection = keyColumn + "=?";
                    selectionArgs = new String[]{byName ? selectionArgs[0] : selectionArgs[1]};
                } else {
                    // Any other preference update goes to the name-keyed table with the caller's
                    // selection.
                    table = "channel_preferences";
                }
                break;
            }

            case 501: // channel_preferences_import_export
                table = values.get("channel_url") != null
                        ? "channel_preferences_by_url" : "channel_preferences";
                break;

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        int result = db.update(table, values, selection, selectionArgs);
        // Notifies only when rows changed; notifyChanges adds the channel or guide list for the
        // codes it covers.
        if (result > 0) {
            notifyChanges(uri, match);
        }
        return result;
    }

    /**
     * Thin handle over one writable database whose methods pass straight through, so nesting and
     * rollback follow SQLiteDatabase rules.
     */
    public static class DatabaseTransaction {
        private final SQLiteDatabase database;

        protected DatabaseTransaction(final SQLiteDatabase database) {
            this.database = database;
        }

        public void beginTransaction() {
            database.beginTransaction();
        }

        public void endTransaction() {
            database.endTransaction();
        }

        public void setTransactionSuccessful() {
            database.setTransactionSuccessful();
        }
    }
}
