/*
 * Wraps one Channel reference fixed at construction; a null channel is accepted and returned
 * unchanged.
 */
package ru.bellevio.android.iptv.common.player.channel;

/**
 * The channel being played, or none for a bare stream.
 */
public class ChannelHolder {

    private final Channel channel;

    public ChannelHolder(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
