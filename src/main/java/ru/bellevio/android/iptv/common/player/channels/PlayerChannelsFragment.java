/*
 * Owns one ChannelsAdapter, made on first use, whose opener is openChannel. It forwards the
 * playing channel's id to that adapter and moves to the next or previous row through playChannel.
 */
package ru.bellevio.android.iptv.common.player.channels;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.player.channel.Channel;

/**
 * The player's channel list: the playing channel's playlist, with next and previous channel.
 */
public class PlayerChannelsFragment extends ChannelsRecyclerFragment {

    private ChannelsAdapter adapter;

    @Override
    public ChannelsAdapter getChannelAdapter() {
        // Made on the first call rather than at construction because requireContext needs the
        // fragment to be attached.
        if (adapter == null) adapter = new ChannelsAdapter(requireContext(), this::openChannel);
        return adapter;
    }

    public void setCurrentChannel(Channel channel) {
        // A null channel maps to -1, so no row is marked.
        getChannelAdapter().setCurrentChannel(channel == null ? -1 : channel.getId());
    }

    public void setEmbedded(boolean embedded) {
        getChannelAdapter().setEmbedded(embedded);
    }

    public void playNext() {
        step(1);
    }

    public void playPrevious() {
        step(-1);
    }

    /** Plays the row after or before the playing channel's, wrapping round the list's ends. */
    private void step(int delta) {
        int count = getChannelAdapter().getItemCount();
        if (count == 0) return;
        int position = getChannelAdapter().getCurrentPosition();
        // With no playing row, next starts at the first row and previous at the last. Otherwise,
        // adding count before the modulo keeps the index non-negative: with 5 rows, previous from
        // 0 gives (0-1+5)%5 = 4, and next from 4 gives (4+1+5)%5 = 0.
        playChannel(position == RecyclerView.NO_POSITION ? (delta > 0 ? 0 : count - 1)
                : (position + delta + count) % count);
    }
}
