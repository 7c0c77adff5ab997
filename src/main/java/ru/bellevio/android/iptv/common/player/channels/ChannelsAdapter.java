/*
 * Extends the shared channel adapter in three ways: a playing-channel id that sets each row's
 * activated state, a white-text mode, and helpers for selecting and scrolling. Lookups scan the
 * rows comparing item ids with that channel id. The positions they find go either to opener or to
 * the RecyclerView.
 */
package ru.bellevio.android.iptv.common.player.channels;

import android.content.Context;
import android.graphics.Color;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import ru.bellevio.android.iptv.common.widget.recycler.ChannelAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelViewHolder;

/**
 * The player's channel rows: marks the playing channel and keeps the d-pad selection, which can be
 * opened.
 */
public class ChannelsAdapter extends ChannelAdapter {

    private final Consumer<Integer> opener;
    /**
     * -1 matches no row as long as no item id is -1, so no row is activated until a channel is
     * set.
     */
    private long currentId = -1;
    private boolean embedded;

    /** opener gets the position of a row to open. */
    public ChannelsAdapter(Context context, Consumer<Integer> opener) {
        super(context);
        this.opener = opener;
    }

    public void setCurrentChannel(long channelId) {
        currentId = channelId;
        // Every row is rebound because both the old and the new current row change their activated
        // state.
        notifyDataSetChanged();
    }

    /** Light text, for a list drawn over the video. */
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
        notifyDataSetChanged();
    }

    /** The playing channel's position, or NO_POSITION when the list does not hold it. */
    public int getCurrentPosition() {
        // Linear scan over all rows; the first row whose id matches is returned.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == currentId) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /** The position of the channel with this number, or NO_POSITION when the list does not hold it. */
    public int getPosition(int channelNumber) {
        for (int i = 0; i < getItemCount(); i++) {
            // Reads the number column from each row's cursor; getColumnIndexOrThrow throws if that
            // column is absent. When two rows share a number, the first one wins.
            if (getItem(i).getInt(getItem(i).getColumnIndexOrThrow("number")) == channelNumber) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls to the row; in TV mode it also becomes the selected row. */
    public void selectPosition(int position) {
        show(position, true, false);
    }

    public void scrollToCurrent(boolean select, boolean smooth) {
        int position = getCurrentPosition();
        if (position != RecyclerView.NO_POSITION) show(position, select, smooth);
    }

    private void show(int position, boolean select, boolean smooth) {
        // Selection happens only when a view holder selector is set; the row is then selected by
        // its item id, not its position.
        if (select && getViewHolderSelector() != null)
            selectChannels(Collections.singletonList(getItemId(position)));
        // Without an attached RecyclerView the selection still happens, but nothing scrolls.
        if (recyclerView == null) return;
        if (smooth) recyclerView.smoothScrollToPosition(position);
        else recyclerView.scrollToPosition(position);
    }

    /** Opens the selected row; false when no row is selected. */
    public boolean openSelected() {
        // Only the first selected row is opened, and opener receives its position, not its id.
        for (int i = 0; i < getItemCount(); i++) {
            if (isSelected(getItemId(i))) {
                opener.accept(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind because a recycled view would otherwise keep the activated state of
        // the row it showed before.
        holder.itemView.setActivated(getItemId(position) == currentId);
        // When not embedded, the text color is left as the base adapter's bind set it.
        if (embedded) holder.text.setTextColor(Color.WHITE);
    }
}
