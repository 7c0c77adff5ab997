/*
 * Holds two process-wide observable values, the current media and its channel, in one shared
 * instance; a screen writes a value and every registered observer hears of it at once.
 */
package ru.bellevio.android.iptv.common;

import androidx.lifecycle.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.bellevio.android.iptv.common.player.channel.ChannelHolder;
import ru.bellevio.android.iptv.common.player.media.MediaSource;

/**
 * App-wide state that the screens watch: the media being played and its channel.
 */
public class AppContainer {

    private static final AppContainer instance = new AppContainer();

    private final Value<MediaSource> currentMedia = new Value<>();
    private final Value<ChannelHolder> playingChannel = new Value<>();

    public static AppContainer getInstance() {
        return instance;
    }

    public Value<MediaSource> getCurrentMedia() {
        return currentMedia;
    }

    public Value<ChannelHolder> getPlayingChannel() {
        return playingChannel;
    }

    /** True when this media is what is being played already. */
    public boolean isCurrentMedia(MediaSource media) {
        MediaSource current = currentMedia.getValue();
        // Media counts as the same by URI alone; with either side null the answer is false.
        return current != null && media != null && current.getUri().equals(media.getUri());
    }

    /** A value whose observers are told of each change. */
    public static class Value<T> {
        /**
         * The copy-on-write list lets an observer add or remove observers during a notification
         * without breaking the loop.
         */
        private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
        private volatile T value;

        public T getValue() {
            return value;
        }

        /**
         * Observers run on the caller's thread before setValue returns, and are told even when the
         * value is unchanged.
         */
        public void setValue(T value) {
            this.value = value;
            for (Observer<T> observer : observers) observer.onChanged(value);
        }

        public void addObserver(Observer<T> observer) {
            observers.add(observer);
        }

        public void removeObserver(Observer<T> observer) {
            observers.remove(observer);
        }
    }
}
