/*
 * Gives fragments their activity's dialog manager and the playlist of the media now playing, read
 * from the shared AppContainer.
 */
package ru.bellevio.android.iptv.common;

import ru.bellevio.android.iptv.common.dialog.DialogManager;
import ru.bellevio.android.iptv.common.player.media.MediaSource;

/**
 * The app's screen as its fragments reach it: the dialogs it shows and the playlist it plays.
 */
public interface IptvActivity {

    DialogManager getDialogManager();

    /** The playlist of the media being played, -1 for none. */
    default long getPlaylistId() {
        MediaSource media = AppContainer.getInstance().getCurrentMedia().getValue();
        // Reads the shared current media, so every activity sees the same playlist.
        return media == null ? -1 : media.getRequest().getPlaylistId();
    }
}
