/*
 * Defines the callback that gesture handling uses to show volume and brightness changes as
 * percentages on the overlay.
 */
package ru.bellevio.android.iptv.common.player.options;

/**
 * The player's text overlay.
 */
public class Overlay {

    /** Shows what a gesture changed, in percent. */
    public interface OverlayListener {
        void showVolume(int volume);

        void showBrightness(int brightness);
    }
}
