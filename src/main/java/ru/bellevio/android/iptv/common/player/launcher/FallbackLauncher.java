/*
 * Compares a media's URI scheme, ignoring case, with the schemes the player handles itself. Any
 * other scheme that is not null is handed to an ACTION_VIEW activity through StreamLauncher.view.
 */
package ru.bellevio.android.iptv.common.player.launcher;

import android.app.Activity;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.player.media.MediaSource;

/**
 * A stream of a scheme this player does not know is offered to another app first.
 */
public class FallbackLauncher {

    /** The schemes the player plays itself. */
    private static final List<String> PLAYED = Arrays.asList("http", "https", "rtsp", "rtmp", "rtp",
            "udp", "mms", "mmsh", "ftp", "file", "content", "srt");

    /** True when another app took the stream; false when the player plays it itself. */
    public static boolean launch(Activity activity, MediaSource media) {
        Uri uri = media.getUri();
        String scheme = uri.getScheme();
        // A URI with no scheme stays with the player. If no app takes an unknown scheme, view
        // returns false and the caller is told to play the stream itself.
        if (scheme == null || PLAYED.contains(scheme.toLowerCase()))
            return false;
        return StreamLauncher.view(activity, uri);
    }
}
