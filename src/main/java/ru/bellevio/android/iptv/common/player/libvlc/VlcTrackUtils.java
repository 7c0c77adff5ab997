/*
 * Builds the audio track list the screens index into, copying the player's tracks but keeping only
 * those with an id of 0 or more.
 */
package ru.bellevio.android.iptv.common.player.libvlc;

import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Track lists as the screens number them.
 */
class VlcTrackUtils {

    /** The player's audio tracks without its "disable" entry (id -1). */
    static List<MediaPlayer.TrackDescription> getAudioTracks(MediaPlayer player) {
        List<MediaPlayer.TrackDescription> list = new ArrayList<>();
        MediaPlayer.TrackDescription[] tracks = player.getAudioTracks();
        // A null array from the player yields an empty list, never null.
        if (tracks != null) {
            for (MediaPlayer.TrackDescription track : tracks) if (track.id >= 0) list.add(track);
        }
        return list;
    }
}
