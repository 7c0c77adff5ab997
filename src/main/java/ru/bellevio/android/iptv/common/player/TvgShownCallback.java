/*
 * Adds no behaviour of its own: running it clears tvgRemoved exactly as TvgHiddenCallback does.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * Runs once the TVG panel has been added: the tag lookup finds the live panel again.
 */
public class TvgShownCallback extends TvgHiddenCallback {

    public TvgShownCallback(MediaControllerFragment.TvgObserver observer) {
        super(observer);
    }
}
