/*
 * Wraps a MediaSource's URI as LibVLC media. The hardware-acceleration setting is read once, at
 * construction, so later changes to the setting do not affect this media.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import android.content.Context;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.util.AppSettings;

/**
 * A stream's LibVLC media, decoded in hardware when the settings allow it.
 */
class IptvMedia extends Media {

    private final boolean hardware;

    IptvMedia(LibVLC libVLC, Context context, MediaSource source) {
        super(libVLC, source.getUri());
        hardware = AppSettings.get(context).isHardwareAcceleration();
        // With force set to false, hardware decoding is requested but not forced.
        setHWDecoderEnabled(hardware, false);
    }

    boolean isHardwareAccelerated() {
        return hardware;
    }
}
