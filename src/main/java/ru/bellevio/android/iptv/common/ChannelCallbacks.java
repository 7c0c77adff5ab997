/*
 * Defines how channel lists talk to their host: a host writes only onPlaybackRequested, and the
 * defaults route play to it and fan refresh and parental-control changes out to every visible
 * channel list in the host's fragment tree.
 */
package ru.bellevio.android.iptv.common;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.player.media.MediaSource;

/**
 * What a channel list asks of the activity that hosts it. Only onPlaybackRequested must be written;
 * the other bodies serve any FragmentActivity that holds channel lists.
 */
public interface ChannelCallbacks {

    /** Starts the media in the host's player. */
    void onPlaybackRequested(MediaSource media);

    /**
     * A wrapper can override this to check a channel before passing it on, as the parental-control
     * decorator does.
     */
    default void play(MediaSource media) {
        onPlaybackRequested(media);
    }

    /** Opens the channel's TV guide. */
    default void openChannel(long id, String name, Channel channel) {
    }

    default boolean canChangeIcon() {
        return false;
    }

    default void changeIcon(Channel channel) {
    }

    default boolean supportsContextMenu() {
        return true;
    }

    /** The playlist a list shows when none was set; -1 shows the channels of every playlist. */
    default long getDefaultPlaylistId() {
        return -1;
    }

    /** Toggles parental control of the channels at these positions of the shown lists. */
    default void updateParentControlChannels(List<Integer> positions) {
        // Each list gets the same positions, so with two lists shown both toggle the rows at those
        // positions.
        for (ChannelsRecyclerFragment list : shownLists(this))
            list.getChannelAdapter().toggleParentalControl(positions);
    }

    default void refresh() {
        for (ChannelsRecyclerFragment list : shownLists(this)) list.refreshChannels();
    }

    /**
     * A host that is not a FragmentActivity yields an empty list, so refresh and toggles then do
     * nothing.
     */
    private static List<ChannelsRecyclerFragment> shownLists(Object host) {
        List<ChannelsRecyclerFragment> lists = new ArrayList<>();
        if (host instanceof FragmentActivity)
            collect(((FragmentActivity) host).getSupportFragmentManager(), lists);
        return lists;
    }

    private static void collect(FragmentManager manager, List<ChannelsRecyclerFragment> lists) {
        // Recurses into every fragment's children, list or not, so nested lists are found; hidden
        // lists are skipped but their children are still searched.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof ChannelsRecyclerFragment && fragment.isVisible())
                lists.add((ChannelsRecyclerFragment) fragment);
            collect(fragment.getChildFragmentManager(), lists);
        }
    }
}
