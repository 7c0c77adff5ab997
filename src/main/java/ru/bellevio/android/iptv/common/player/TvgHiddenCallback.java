/*
 * Meant to run after a panel transaction has executed. It writes the observer's tvgRemoved field
 * directly and resets it to false, so the observer no longer treats the panel as being removed.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * Runs once the TVG panel's removal has executed: the tag lookup no longer finds the removed panel,
 * so the observer's removal flag is cleared.
 */
public class TvgHiddenCallback implements Runnable {

    private final MediaControllerFragment.TvgObserver observer;

    public TvgHiddenCallback(MediaControllerFragment.TvgObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.tvgRemoved = false;
    }
}
