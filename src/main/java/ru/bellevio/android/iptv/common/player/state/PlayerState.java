/*
 * The events posted to PlayerController. Only Opening, Playing, Paused, Stopped, EndReached, Error
 * and Reset change its PlaybackState; the rest only reach listeners.
 */
package ru.bellevio.android.iptv.common.player.state;

/**
 * A state the player posts: tracks known (stored audio track applied), buffering (stored subtitle
 * track applied), opening (progress shown), stopped (position reset), playing, video shown
 * (progress and overlay hidden), end reached, media changed (host refreshed), error (video output
 * released), reset, and the controls' abilities changed.
 */
public enum PlayerState {
    TracksChanged, Buffering, TrackSelected, Opening, TimeChanged, Stopped, Playing, Paused,
    Seeking, VideoShown, LengthChanged, EndReached, VideoHidden, MediaChanged, PositionChanged,
    Error, Reset, PausableChanged, SeekableChanged
}
