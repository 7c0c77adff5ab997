/*
 * Turns the controller view and the options menu into calls on the screen's control listeners.
 * setListeners must run before any toggle or menu choice, because these fields start out null. The
 * menu is rebuilt from the bound service's current track lists whenever the activity invalidates
 * it, and both setDecoderType and TrackSelector.setTracks trigger that. Item ids in the track
 * groups are list indices, and they are handed back to the audio or subtitles listener as the
 * chosen track.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CompoundButton;

import java.util.List;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.player.media.Decoder;

/**
 * The controller's playback controls: the play/pause button, key actions and stop, and the options
 * menu with the audio and subtitle tracks and the decoder; the screen's listeners carry them out.
 * The controller has no seek bar, so the seek listener is not kept.
 */
public class ControlsHelper {

    /** Carries out one control; value is the chosen track, or unused. */
    public interface ControlListener {
        void onControl(int value);
    }

    /**
     * Track items use their list index as id, starting at 0, so the decoder item takes -2 to stay
     * apart from them; groups 1 and 2 tell audio indices from subtitle indices.
     */
    private static final int AUDIO_GROUP = 1, SUBTITLES_GROUP = 2, DECODER_ID = -2;

    private final MediaControllerFragment fragment;
    private final TrackSelector trackSelector = new TrackSelector();
    private ControlListener play, pause, audio, subtitles, decoder;
    /**
     * Null keeps the decoder item out of the menu.
     */
    private Decoder.DecoderType decoderType;

    ControlsHelper(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    public void setListeners(PlayControlListener play, PauseControlListener pause, SeekControlListener seek,
                             AudioControlListener audio, SubtitlesControlListener subtitles,
                             DecoderControlListener decoder) {
        this.play = play;
        this.pause = pause;
        this.audio = audio;
        this.subtitles = subtitles;
        this.decoder = decoder;
        // The button is checked while paused.
        CompoundButton button = fragment.getControllerView().findViewById(R.id.pause);
        // The fields are read when the event fires, so listeners set later still take effect;
        // checked (paused) calls pause, unchecked calls play, always with 0.
        button.setOnCheckedChangeListener((b, paused) -> (paused ? this.pause : this.play).onControl(0));
    }

    public TrackSelector getTrackSelector() {
        return trackSelector;
    }

    /** Clicks the controller's control with this id; false when it has none. */
    public boolean performAction(int id) {
        View control = fragment.getControllerView().findViewById(id);
        // performClick runs the view's click listener and returns false when it has none.
        return control != null && control.performClick();
    }

    public void stop() {
        fragment.stopPlayback();
    }

    public void setDecoderType(Decoder.DecoderType type) {
        decoderType = type;
        invalidateMenu();
    }

    public void createOptionsMenu(MenuInflater inflater, Menu menu) {
        PlaybackService service = PlaybackServiceBinder.getService();
        if (service != null) {
            // Without a bound service there are no track submenus, only the decoder and settings
            // items.
            addTracks(menu.addSubMenu(R.string.menu_audio), AUDIO_GROUP, service.getPlayer().getAudioTracks());
            addTracks(menu.addSubMenu(R.string.menu_subtitles), SUBTITLES_GROUP,
                    service.getPlayer().getSubtitleTracks());
        }
        if (decoderType != null)
            menu.add(Menu.NONE, DECODER_ID, Menu.NONE, decoderType == Decoder.DecoderType.SOFTWARE
                    ? R.string.decoder_software : R.string.decoder_hardware_plus);
        menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.menu_settings);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The decoder id is tested first; settings and any other item return false so the caller
        // handles them. For example, the third audio track has group 1 and id 2, so it calls
        // audio.onControl(2).
        ControlListener listener = item.getItemId() == DECODER_ID ? decoder
                : item.getGroupId() == AUDIO_GROUP ? audio : item.getGroupId() == SUBTITLES_GROUP ? subtitles : null;
        if (listener == null)
            return false;
        listener.onControl(item.getItemId());
        return true;
    }

    private static void addTracks(SubMenu menu, int group, List tracks) {
        // The index serves as both item id and order; the title is the track object's string form.
        for (int i = 0; i < tracks.size(); i++)
            menu.add(group, i, i, String.valueOf(tracks.get(i)));
    }

    private void invalidateMenu() {
        // Skipped when the fragment is detached, since there is no menu to rebuild.
        if (fragment.getActivity() != null)
            fragment.getActivity().invalidateOptionsMenu();
    }

    /** Told when the player's track list changes, so the menu offers the new tracks. */
    public class TrackSelector {
        public void setTracks(List tracks) {
            // The list itself is not kept: invalidating makes createOptionsMenu read the tracks
            // again from the player.
            invalidateMenu();
        }
    }
}
