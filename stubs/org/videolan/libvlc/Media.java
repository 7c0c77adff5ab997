/* Stand-in of LibVLC (org.videolan.libvlc): a media and the tracks its stream holds. */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A stream. Not being demuxed, its tracks and length come from its URI's query: {@code video=WxH}
 * (or {@code none}; else one video track of unknown size), {@code audio=name,...} (else one track),
 * {@code spu=name,...} (else none) and {@code length=ms} (else 0, a live stream).
 */
public class Media {

    public interface EventListener {
    }

    public static class Track {
        public static class Type {
            public static final int Audio = 0, Video = 1, Text = 2;
        }

        public final int type;
        public final int id;
        public final String name;

        Track(int type, int id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }
    }

    public static class VideoTrack extends Track {
        public final int width;
        public final int height;

        VideoTrack(int id, int width, int height) {
            super(Type.Video, id, null);
            this.width = width;
            this.height = height;
        }
    }

    private final Uri uri;
    final List<Track> tracks = new ArrayList<>();
    final long length;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
        String video = query("video");
        if (!"none".equals(video)) {
            String[] size = (video == null ? "0x0" : video).split("x");
            tracks.add(new VideoTrack(0, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        }
        addTracks(Track.Type.Audio, query("audio") == null ? "Track 1" : query("audio"));
        addTracks(Track.Type.Text, query("spu"));
        length = query("length") == null ? 0 : Long.parseLong(query("length"));
    }

    private String query(String name) {
        return uri.isHierarchical() ? uri.getQueryParameter(name) : null;
    }

    private void addTracks(int type, String names) {
        if (names == null) return;
        for (String name : names.split(",")) tracks.add(new Track(type, tracks.size(), name));
    }

    public Uri getUri() {
        return uri;
    }

    /** References are not counted here: nothing native to free. */
    public void release() {
    }

    /**
     * Ignored here, so media events such as parsing never arrive, whereas LibVLC delivers them to
     * this listener.
     */
    public void setEventListener(EventListener listener) {
    }

    /**
     * Ignored here, whereas LibVLC chooses hardware or software decoding from it.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    @SuppressWarnings("unused")
    private Track[] nativeGetTracks() {
        return tracks.toArray(new Track[0]);
    }
}
