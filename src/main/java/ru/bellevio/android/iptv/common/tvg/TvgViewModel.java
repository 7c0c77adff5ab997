/*
 * A ViewModel shared by the player screen's parts, so the guide state outlives configuration
 * changes. currentProgram and selection are LiveData that observers follow; programIndex is a
 * plain field that nothing observes.
 */
package ru.bellevio.android.iptv.common.tvg;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The TV-guide state the player screen shares: the playing channel's current program and the
 * channel whose guide is open (null when the guide is closed).
 */
public class TvgViewModel extends ViewModel {

    public final MutableLiveData<ProgramInfo> currentProgram = new MutableLiveData<>();
    public final MutableLiveData<Selection> selection = new MutableLiveData<>();
    /** The program picked in the open guide, -1 for none. */
    public int programIndex = -1;

    public boolean isActive() {
        // The guide counts as open exactly when a selection is set, so setting selection to null
        // closes it.
        return selection.getValue() != null;
    }

    /** A program: its title, when it ends, how much of it has run, and the playback position. */
    public static class ProgramInfo {
        public long position;
        public long until;
        public int percent;
        public String title;
    }

    /** The channel of a playlist, by its number, whose guide is open. */
    public static class Selection {
        public final long playlistId;
        public final int channelNumber;

        public Selection(long playlistId, int channelNumber) {
            this.playlistId = playlistId;
            this.channelNumber = channelNumber;
        }
    }
}
