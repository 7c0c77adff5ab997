/*
 * canHandle tells whether a URI's scheme, ignoring case, is one of the engine schemes. launch and
 * view then fire an ACTION_VIEW intent for the URI so the system picks the app; view is also used
 * by FallbackLauncher.
 */
package ru.bellevio.android.iptv.common.player.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.player.media.MediaSource;

/**
 * Peer-to-peer streams (Ace Stream, SopCast, magnet links) need an engine app of their own: they
 * are handed to it and never played here.
 */
public class StreamLauncher {

    private static final List<String> SCHEMES = Arrays.asList("acestream", "sop", "magnet");

    public static boolean canHandle(Uri uri) {
        // A URI without a scheme is never handled, and an upper-case scheme matches because it is
        // lowercased first.
        return uri.getScheme() != null && SCHEMES.contains(uri.getScheme().toLowerCase());
    }

    /** False when no app takes the stream. */
    public static boolean launch(Activity activity, MediaSource media) {
        return view(activity, media.getUri());
    }

    static boolean view(Activity activity, Uri uri) {
        try {
            // startActivity throws ActivityNotFoundException when no installed activity takes the
            // intent; the exception is turned into false so callers can fall back.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
