/*
 * Static helpers the player screen calls to get the MediaSource it should open and to close
 * itself. Neither lookup asks the user anything: one returns its input as it is, and the other
 * wraps the request directly.
 */
package ru.bellevio.android.iptv.common.player.media;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Turns what the user picked into the media to play, and closes the player screen.
 */
public class PlayerDialogFactory {

    /** The media to play for a stream: the stream itself, there being no choice to ask about. */
    public static MediaSource resolve(MediaSource source) {
        return source;
    }

    /** The media for a channel picked in a list; null when the request has no stream. */
    public static MediaSource create(Context context, FragmentManager fragmentManager,
                                     PlaybackRequest request) {
        // A null request, or one whose channel has no URL, gives null, so the caller must handle
        // having no source.
        return request == null || request.getSource() == null ? null : new MediaSource(request);
    }

    public static void finish(FragmentActivity activity) {
        activity.finish();
    }
}
