/*
 * Classifies how many items of a selection carry a flag against the selection's size.
 */
package ru.bellevio.android.iptv.common.util;

/**
 * How many of the selected channels carry a flag: none, some or all of them.
 */
public enum SelectionState {
    NONE, PARTIAL, FULL;

    public static SelectionState of(int flagged, int total) {
        // Zero is tested first, so an empty selection (0 of 0) is NONE, not FULL; 2 of 3 is
        // PARTIAL.
        return flagged == 0 ? NONE : flagged == total ? FULL : PARTIAL;
    }
}
