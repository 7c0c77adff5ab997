package ru.bellevio.android.iptv.common.player.media;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

/**
 * Turns a playback request into the media to play (minimal form; the engine's version replaces it).
 */
public class PlayerDialogFactory {

    public static MediaSource create(Context context, FragmentManager manager, PlaybackRequest request) {
        return new MediaSource(request);
    }
}
