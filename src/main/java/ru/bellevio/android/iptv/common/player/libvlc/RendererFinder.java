/*
 * A process-wide holder whose single instance is made when the class loads; getInstance returns it
 * whatever context is passed. The selection is volatile, so a reader on any thread sees the latest
 * pick.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;

import org.videolan.libvlc.RendererItem;

/**
 * The renderer (a cast device LibVLC can play to) that the user picked; none until one is picked.
 */
class RendererFinder {

    private static final RendererFinder instance = new RendererFinder();

    private volatile RendererItem selected;

    static RendererFinder getInstance(Context context) {
        return instance;
    }

    RendererItem getSelectedRenderer() {
        return selected;
    }
}
