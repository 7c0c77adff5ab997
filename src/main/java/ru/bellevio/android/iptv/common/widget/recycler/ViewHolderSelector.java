/*
 * Tracks the single selected view holder: select clears the selected state of the previous holder,
 * sets it on the new one, and tells the listener of the deselection before the selection.
 * Selecting null only clears, and selecting the current holder does nothing.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the one row selected by the d-pad focus and tells its listener of each change.
 */
public class ViewHolderSelector {

    public interface ViewHolderListener {
        void onViewHolderSelected(RecyclerView.ViewHolder holder);
        void onViewHolderDeselected(RecyclerView.ViewHolder holder);
    }

    private ViewHolderListener listener;
    private RecyclerView.ViewHolder selected;

    public void setViewHolderListener(ViewHolderListener listener) {
        this.listener = listener;
    }

    public void select(RecyclerView.ViewHolder holder) {
        if (holder == selected) return;
        RecyclerView.ViewHolder old = selected;
        selected = holder;
        if (old != null) {
            old.itemView.setSelected(false);
            if (listener != null) listener.onViewHolderDeselected(old);
        }
        if (holder != null) {
            holder.itemView.setSelected(true);
            if (listener != null) listener.onViewHolderSelected(holder);
        }
    }
}
