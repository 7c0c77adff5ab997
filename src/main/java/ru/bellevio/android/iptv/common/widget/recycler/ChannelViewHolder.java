/*
 * A channel row whose root view is itself the TextView, exposed as text so the adapter can set its
 * text and drawables.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A channel row: one text view with the number and name, a lock before and a star after them.
 */
public class ChannelViewHolder extends RecyclerView.ViewHolder {

    public final TextView text;

    public ChannelViewHolder(TextView itemView) {
        super(itemView);
        text = itemView;
    }
}
