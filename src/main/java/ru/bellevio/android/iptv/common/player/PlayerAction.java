/*
 * Holds the task type that a queued player task was posted with. It also defines two plain types:
 * the geometry the video output is fitted to, and the play or pause request passed to perform.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * A queued task as it runs: the kind it was posted under.
 */
public class PlayerAction {

    public final PlayerTaskType type;

    PlayerAction(PlayerTaskType type) {
        this.type = type;
    }

    /** What the video output is fitted with: ratio ("16:9", null = source), scale, window size. */
    public static class GeometryParams {
        public String aspectRatio;
        /**
         * Defaults to 1, meaning no scaling; width and height stay 0 until set.
         */
        public float scale = 1f;
        public int width;
        public int height;
    }

    /** A play or pause asked for by the user. */
    public enum PlaybackEvent {
        PLAY, PAUSE
    }
}
