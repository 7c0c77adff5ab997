/* Stand-in of LibVLC (org.videolan.libvlc): the player, which renders nothing but keeps its state. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A player: keeps its media, time, volume and track choices, and reports what a player reports
 * to its listener on the main looper: media changed, opening, tracks added, buffering, playing,
 * paused (only media with a length can pause), stopped, time changed, track selected and video
 * outputs (video shows once views are attached).
 */
public class MediaPlayer {

    public static class Event {
        public static final int MediaChanged = 0x100, Opening = 0x102, Buffering = 0x103,
                Playing = 0x104, Paused = 0x105, Stopped = 0x106, TimeChanged = 0x10b,
                SeekableChanged = 0x10d, PausableChanged = 0x10e, Vout = 0x112, ESAdded = 0x114,
                ESSelected = 0x116;
        public final int type;
        private final long arg;

        Event(int type, long arg) {
            this.type = type;
            this.arg = arg;
        }

        public long getTimeChanged() {
            return arg;
        }

        public int getVoutCount() {
            return (int) arg;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout(this);
    private volatile EventListener listener;
    private volatile Media media;
    private volatile boolean playing, paused, released;
    private boolean videoEnabled = true;
    private String aspectRatio;
    private float scale;
    private int vouts;
    private long time;
    private int volume = 100;
    private int audioTrack = -1;
    private int spuTrack = -1;

    /**
     * The LibVLC instance is ignored here, whereas LibVLC creates the native player within that
     * instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void emit(int type, long arg) {
        Event event = new Event(type, arg);
        handler.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(event);
        });
    }

    public void setMedia(Media media) {
        this.media = media;
        time = 0;
        List<Media.Track> audio = tracks(Media.Track.Type.Audio);
        audioTrack = audio.isEmpty() ? -1 : audio.get(0).id;
        spuTrack = -1;
        if (media != null) emit(Event.MediaChanged, 0);
    }

    public Media getMedia() {
        return media;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public void play() {
        if (media == null || playing) return;
        if (!paused) {
            emit(Event.Opening, 0);
            for (Media.Track track : media.tracks) emit(Event.ESAdded, track.type);
            emit(Event.Buffering, 100);
        }
        playing = true;
        paused = false;
        emit(Event.Playing, 0);
        emit(Event.SeekableChanged, media.length > 0 ? 1 : 0);
        emit(Event.PausableChanged, media.length > 0 ? 1 : 0);
        onVout();
    }

    public void pause() {
        if (!playing || media.length <= 0) return;
        playing = false;
        paused = true;
        emit(Event.Paused, 0);
    }

    public void stop() {
        if (!playing && !paused) return;
        playing = paused = false;
        time = 0;
        onVout();
        emit(Event.Stopped, 0);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getLength() {
        return media == null ? -1 : media.length;
    }

    public void setTime(long time) {
        this.time = time;
        if (media != null) emit(Event.TimeChanged, time);
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public TrackDescription[] getAudioTracks() {
        return describe(Media.Track.Type.Audio);
    }

    public TrackDescription[] getSpuTracks() {
        return describe(Media.Track.Type.Text);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Any id is stored and announced here, even one that no track has, whereas the real method
     * returns false for an unknown track.
     */
    public void setAudioTrack(int id) {
        audioTrack = id;
        emit(Event.ESSelected, Media.Track.Type.Audio);
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /**
     * As with the audio track, the id is not checked here, whereas LibVLC reports a failure
     * through a boolean result.
     */
    public void setSpuTrack(int id) {
        spuTrack = id;
        emit(Event.ESSelected, Media.Track.Type.Text);
    }

    public void setVideoTrackEnabled(boolean enabled) {
        videoEnabled = enabled;
        onVout();
    }

    /** The stand-in draws nothing; it keeps the picture's geometry. The renderer changes nothing. */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Ignored here, so playback stays local, whereas LibVLC sends output to the given renderer, or
     * back to the device on null.
     */
    public void setRenderer(RendererItem item) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (released) throw new IllegalStateException("player released twice");
        released = true;
        listener = null;
        playing = paused = false;
    }

    /** Reports the video outputs when their number changes. */
    void onVout() {
        int count = playing && videoEnabled && vout.areViewsAttached()
                && !tracks(Media.Track.Type.Video).isEmpty() ? 1 : 0;
        if (count != vouts) emit(Event.Vout, vouts = count);
    }

    private List<Media.Track> tracks(int type) {
        List<Media.Track> list = new ArrayList<>();
        if (media != null) for (Media.Track track : media.tracks) if (track.type == type) list.add(track);
        return list;
    }

    private TrackDescription[] describe(int type) {
        List<Media.Track> list = tracks(type);
        if (list.isEmpty()) return null;
        TrackDescription[] descriptions = new TrackDescription[list.size() + 1];
        descriptions[0] = new TrackDescription(-1, "Disable");
        for (int i = 0; i < list.size(); i++) descriptions[i + 1] = new TrackDescription(list.get(i).id, list.get(i).name);
        return descriptions;
    }
}
