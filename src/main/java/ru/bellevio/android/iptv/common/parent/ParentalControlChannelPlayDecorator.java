/*
 * Wraps a host's channel callbacks and puts play behind a PIN: with parental control enabled, a
 * channel whose provider row has parental_control set opens the PIN dialog, and only a confirmed
 * PIN passes the media to the host. Every other call, onPlaybackRequested included, goes straight
 * to the host.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import ru.bellevio.android.iptv.common.ChannelCallbacks;
import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.provider.IptvContract;

/**
 * Passes every call to the host's callbacks, but while parental control is on a locked channel
 * plays only after its PIN. The host must be the FragmentActivity.
 */
public class ParentalControlChannelPlayDecorator implements ChannelCallbacks {

    /**
     * Must also be a FragmentActivity, since play casts it to one.
     */
    private final ChannelCallbacks callbacks;

    public ParentalControlChannelPlayDecorator(ChannelCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Plays its media once the PIN is right; a re-created one has no media and plays nothing. */
    private static class PlayListener implements PinCodeHelper.PinCodeDialogListener {
        private final MediaSource media;

        PlayListener(MediaSource media) {
            this.media = media;
        }

        @Override
        public void onPinConfirmed(Object arg, Context context) {
            // arg is the host callbacks given to PinCodeHelper.show, so play goes to the host
            // itself, not back through this decorator, and the PIN is not asked twice.
            if (media != null) ((ChannelCallbacks) arg).play(media);
        }

        @Override
        public void onPinCancelled(Object arg) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
        }

        public static final Creator<PlayListener> CREATOR = new Creator<PlayListener>() {
            @Override
            public PlayListener createFromParcel(Parcel parcel) {
                return new PlayListener(null);
            }

            @Override
            public PlayListener[] newArray(int size) {
                return new PlayListener[size];
            }
        };
    }

    private static boolean isLocked(Context context, Channel channel) {
        // A null channel or a negative id counts as unlocked; otherwise the channel's own row is
        // read by id.
        if (channel == null || channel.getId() < 0) return false;
        Uri uri = Uri.withAppendedPath(IptvContract.uris.channelsUri(), String.valueOf(channel.getId()));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"parental_control"},
                null, null, null)) {
            // A missing row or a null cursor also counts as unlocked; the try closes the cursor
            // either way.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    @Override
    public void play(MediaSource media) {
        FragmentActivity activity = (FragmentActivity) callbacks;
        // The enabled flag is checked first, so with control off no provider query is made.
        if (ParentalControlSettings.get(activity).isEnabled() && isLocked(activity, media.getChannel()))
            PinCodeHelper.show(activity, new PlayListener(media), callbacks, null, true);
        else
            callbacks.play(media);
    }

    @Override
    public void onPlaybackRequested(MediaSource media) {
        // Forwards without a PIN check; only play is guarded.
        callbacks.onPlaybackRequested(media);
    }

    @Override
    public void openChannel(long id, String name, Channel channel) {
        callbacks.openChannel(id, name, channel);
    }

    @Override
    public boolean canChangeIcon() {
        return callbacks.canChangeIcon();
    }

    @Override
    public void changeIcon(Channel channel) {
        callbacks.changeIcon(channel);
    }

    @Override
    public boolean supportsContextMenu() {
        return callbacks.supportsContextMenu();
    }

    @Override
    public long getDefaultPlaylistId() {
        return callbacks.getDefaultPlaylistId();
    }

    @Override
    public void updateParentControlChannels(List<Integer> positions) {
        callbacks.updateParentControlChannels(positions);
    }

    @Override
    public void refresh() {
        callbacks.refresh();
    }
}
