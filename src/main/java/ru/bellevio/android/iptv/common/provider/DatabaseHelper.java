/*
 * Creates the SQLite schema in iptv.db on first open through SQLiteOpenHelper. The tables are
 * playlists with their TV-guide URLs, channels, per-channel preferences keyed by name or by URL,
 * per-URL video preferences, TV-guide sources and UDP proxies. Rows are linked only by playlist_id
 * and by matching names or URLs, since no foreign keys are declared.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The channel database: the tables and columns that IptvProvider reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "iptv.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database to decide between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT)");
        db.execSQL("CREATE TABLE tvg_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, url TEXT)");
        db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " url TEXT, number INTEGER, name TEXT, category TEXT, logo TEXT, tvg_id TEXT, tvg_name TEXT,"
                + " tvg_shift INTEGER, http_user_agent TEXT, catchup_type TEXT, catchup_template TEXT,"
                + " catchup_days INTEGER)");
        // channel_name is unique regardless of case and carries no playlist id, so "News" and
        // "news" in any playlist share one row.
        db.execSQL("CREATE TABLE channel_preferences (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " channel_name TEXT UNIQUE COLLATE NOCASE, favorite INTEGER DEFAULT 0, sort_id INTEGER,"
                + " logo_uri TEXT, parental_control INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE channel_preferences_by_url (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " channel_url TEXT UNIQUE COLLATE NOCASE, favorite INTEGER DEFAULT 0, sort_id INTEGER)");
        // One row per URL, compared regardless of case. ChannelSettingsProvider upserts into it,
        // and its scale and aspect_ratio columns are the ones DecoderMode.fromCursor looks for.
        db.execSQL("CREATE TABLE video_preferences (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " url TEXT UNIQUE COLLATE NOCASE, codec INTEGER, chromecast_codec INTEGER, aspect_ratio TEXT,"
                + " scale INTEGER, audio_track INTEGER, subtitles_track INTEGER)");
        db.execSQL("CREATE TABLE tvg_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT)");
        db.execSQL("CREATE TABLE udp_proxies (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }
}
