/*
 * Maps each posted PlayerState onto a PlaybackState and forwards the event to every registered
 * listener, on the caller's thread. Listeners sit in a copy-on-write list, so one can add or
 * remove itself during a notification without disturbing the loop already running.
 */
package ru.bellevio.android.iptv.common.player.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's state machine: keeps the playback state that the posted states lead to and tells
 * each listener of every posted state.
 */
public class PlayerController {

    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private volatile PlaybackState state = PlaybackState.Idle;

    public void addListener(PlayerListener listener) {
        // Duplicates are ignored, so a listener hears each event once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public boolean hasListener(PlayerListener listener) {
        return listeners.contains(listener);
    }

    public PlaybackState getState() {
        return state;
    }

    public void postEvent(PlayerState event) {
        switch (event) {
            // Any other state leaves the playback state unchanged; for example, Buffering after
            // Playing keeps Playing.
            case Opening: state = PlaybackState.Loading; break;
            case Playing: state = PlaybackState.Playing; break;
            case Paused: state = PlaybackState.Paused; break;
            case Stopped: case EndReached: case Error: case Reset: state = PlaybackState.Idle; break;
            default: break;
        }
        // The state is updated before listeners run, so getState inside a callback already
        // reflects this event.
        for (PlayerListener listener : listeners) listener.onStateChanged(event);
    }

    public void stop() {
        postEvent(PlayerState.Stopped);
    }

    public void reset() {
        postEvent(PlayerState.Reset);
    }
}
