/*
 * Channel data that cannot change, except for the HTTP referer. It is built either directly or
 * from a cursor row through fromCursor, whose helpers fall back to defaults for missing columns.
 * The stored audio and subtitle choices travel with the channel as a nested TrackSettings value,
 * so a player can apply them again.
 */
package ru.bellevio.android.iptv.common.player.channel;

import android.database.Cursor;

/**
 * A channel as the channel query returns it: its row in channels with its stored video
 * preferences. A stream started from a bare URI is a channel with that URL and id -1.
 */
public class Channel {

    private final long id;
    private final long playlistId;
    private final int number;
    private final String name;
    private final String url;
    private final String logo;
    private final String userAgent;
    /**
     * This is the only mutable field. Both the constructor and fromCursor leave it null, and only
     * setHttpReferer fills it.
     */
    private String httpReferer;
    private final TrackSettings trackSettings;

    public Channel(long id, long playlistId, int number, String name, String url, String logo,
                   String userAgent, TrackSettings trackSettings) {
        this.id = id;
        this.playlistId = playlistId;
        this.number = number;
        this.name = name;
        this.url = url;
        this.logo = logo;
        this.userAgent = userAgent;
        this.trackSettings = trackSettings;
    }

    /** Reads the columns of the channel query that the cursor holds; absent ones stay unset. */
    public static Channel fromCursor(Cursor cursor) {
        // The defaults are -1 for the id, playlist id and both tracks, 0 for the number and null
        // for the strings; for example, a cursor without a number column gives number 0. The
        // number is read as a long and cast to int, which keeps only its low 32 bits.
        return new Channel(getLong(cursor, "_id", -1), getLong(cursor, "playlist_id", -1),
                (int) getLong(cursor, "number", 0), getString(cursor, "name"), getString(cursor, "url"),
                getString(cursor, "logo"), getString(cursor, "http_user_agent"),
                new TrackSettings((int) getLong(cursor, "audio_track", -1),
                        (int) getLong(cursor, "subtitles_track", -1)));
    }

    /**
     * Returns absent both when the column is missing from the projection and when the row's value
     * is SQL NULL, so a stored 0 stays distinct from no value at all.
     */
    static long getLong(Cursor cursor, String column, long absent) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? absent : cursor.getLong(index);
    }

    /**
     * Unlike getLong, this checks only for a missing column; a column that is present is returned
     * as Cursor.getString gives it.
     */
    static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    public long getId() {
        return id;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getLogo() {
        return logo;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getHttpReferer() {
        return httpReferer;
    }

    public void setHttpReferer(String httpReferer) {
        this.httpReferer = httpReferer;
    }

    public TrackSettings getTrackSettings() {
        return trackSettings;
    }

    /** The stored audio and subtitle track indexes; -1 means none is stored. */
    public static class TrackSettings {
        private final int audioTrack;
        private final int subtitleTrack;

        public TrackSettings(int audioTrack, int subtitleTrack) {
            this.audioTrack = audioTrack;
            this.subtitleTrack = subtitleTrack;
        }

        public int getAudioTrack() {
            return audioTrack;
        }

        public int getSubtitleTrack() {
            return subtitleTrack;
        }
    }
}
