package ru.bellevio.android.iptv.common.player.state;

/**
 * A state the player posts. The screens and the engine switch on the ordinals, so the order is
 * fixed: 0 tracks known (stored audio track applied), 1 buffering (stored subtitle track applied),
 * 3 opening (progress shown), 5 stopped (position reset), 6 playing, 9 video shown (progress and
 * overlay hidden), 11 end reached, 13 media changed (host refreshed), 15 error (video output
 * released), 16 reset, 17 and 18 the controls' abilities changed.
 */
public enum PlayerState {
    TracksChanged, Buffering, TrackSelected, Opening, TimeChanged, Stopped, Playing, Paused,
    Seeking, VideoShown, LengthChanged, EndReached, VideoHidden, MediaChanged, PositionChanged,
    Error, Reset, PausableChanged, SeekableChanged
}
