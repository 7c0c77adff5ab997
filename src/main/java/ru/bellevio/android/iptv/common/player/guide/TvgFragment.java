/*
 * Builds a plain vertical layout in code, then observes the activity-scoped TvgViewModel. Each
 * selection is resolved through the content provider into a MediaSource kept in media, and the
 * current program fills the second line of text. Play hands that media to the parent fragment and
 * Close asks the parent to dismiss; handleKey lets the parent send d-pad keys to the same two
 * actions. Neither action does anything when the parent is not a Listener.
 */
package ru.bellevio.android.iptv.common.player.guide;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;
import ru.bellevio.android.iptv.common.provider.IptvContract;
import ru.bellevio.android.iptv.common.tvg.TvgViewModel;

/**
 * The TV-guide panel of the channel selected in the shared TvgViewModel. Play (or Right) and Close
 * (or Left) go to the parent fragment as Listener.
 */
public class TvgFragment extends Fragment {

    /** The panel's owner. */
    public interface Listener {
        void onPlay(MediaSource item);

        void onDismiss();
    }

    private TextView channelView;
    private TextView programView;
    /**
     * The last selection resolved into playable media. It is null before any selection and when
     * the lookup finds no row; in both cases play does nothing.
     */
    private MediaSource media;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        channelView = new TextView(requireContext());
        programView = new TextView(requireContext());
        layout.addView(channelView);
        layout.addView(programView);
        layout.addView(button(R.string.tvg_play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        }));
        layout.addView(button(R.string.tvg_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }));
        return layout;
    }

    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Scoped to the activity, so the model is shared with whatever sets the selection there.
        // The observers are tied to the view lifecycle, so they stop when the view is destroyed.
        TvgViewModel model = ViewModelProviders.of(requireActivity()).get(TvgViewModel.class);
        model.selection.observe(getViewLifecycleOwner(), new Observer<TvgViewModel.Selection>() {
            @Override
            public void onChanged(TvgViewModel.Selection selection) {
                // The provider query runs right here, on the main thread where LiveData delivers
                // changes, every time the selection changes.
                media = selection == null ? null : load(selection);
                // Shown as the number, two spaces and then the name, for example 12  News; the
                // line is empty when nothing was resolved.
                channelView.setText(media == null ? "" : media.getChannel().getNumber() + "  " + media.getChannel().getName());
            }
        });
        model.currentProgram.observe(getViewLifecycleOwner(), new Observer<TvgViewModel.ProgramInfo>() {
            @Override
            public void onChanged(TvgViewModel.ProgramInfo info) {
                // The tvg_program string resource formats the title and percent; a null info
                // clears the line.
                programView.setText(info == null ? "" : getString(R.string.tvg_program, info.title, info.percent));
            }
        });
    }

    /** The playlist's channel with the selection's number, with its video settings; null if none. */
    private MediaSource load(TvgViewModel.Selection selection) {
        // try-with-resources closes the cursor on every return path. The table-qualified columns
        // are matched against the selection's playlist id and channel number.
        try (Cursor cursor = requireContext().getContentResolver().query(IptvContract.uris.channelsUri(), null,
                "channels.playlist_id=? AND channels.number=?",
                new String[]{String.valueOf(selection.playlistId), String.valueOf(selection.channelNumber)}, null)) {
            // query may return null, and an empty result means the playlist has no channel with
            // that number; both cases give null.
            if (cursor == null || !cursor.moveToFirst())
                return null;
            // Only the first matching row is used, and that one cursor row supplies both the
            // channel and its decoder mode.
            return new MediaSource(new PlaybackRequest(Channel.fromCursor(cursor), -1,
                    DecoderMode.fromCursor(cursor), null, false));
        }
    }

    /** Right plays, Left closes; other keys are not taken. */
    public boolean handleKey(int keyCode) {
        // Returning true consumes the key even when play finds no media or no listener.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            play();
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            dismiss();
        else
            return false;
        return true;
    }

    private void play() {
        Listener listener = getListener();
        if (listener != null && media != null)
            listener.onPlay(media);
    }

    private void dismiss() {
        Listener listener = getListener();
        if (listener != null)
            listener.onDismiss();
    }

    private Listener getListener() {
        // Looked up on every call rather than cached, so it always follows the fragment's current
        // parent.
        return getParentFragment() instanceof Listener ? (Listener) getParentFragment() : null;
    }
}
