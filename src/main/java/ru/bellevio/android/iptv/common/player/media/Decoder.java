/*
 * Holds the decoder types and the listener interface that is told which of them the shown video
 * uses.
 */
package ru.bellevio.android.iptv.common.player.media;

/**
 * How the video is decoded.
 */
public class Decoder {

    public enum DecoderType {
        SOFTWARE, HARDWARE_PLUS
    }

    /** Told which decoder the shown video uses. */
    public interface DecoderListener {
        void onDecoderChanged(DecoderType type);
    }
}
