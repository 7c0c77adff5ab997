/*
 * Inflates the layout and looks up each child once. The owner wires in behaviour from outside
 * through the setters, while the view itself only changes visibility, text and checked state. The
 * control bar's visibility is tracked in a flag, so repeated calls do nothing and the shown and
 * hidden listeners fire once per real change. Touches on the visible bar and all keys are reported
 * to the interaction listener before normal dispatch.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.player.channel.Channel;

/**
 * The player's controller: the control bar (previous, play/pause, next, stop, position, media
 * info) and the channel info. The play/pause button is checked while paused; its checked-change
 * listener plays or pauses.
 */
public class MediaControllerView extends FrameLayout {

    private final View controls;
    private final View channelInfo;
    private final TextView channelName;
    private final View favorite;
    private final View buffering;
    private final TextView position;
    private final TextView mediaInfo;
    private final ToggleButton pause;
    private final View prev, next, stop;
    /**
     * Starts true, so a first setControlsShowing(true) does nothing and fires no listener.
     */
    private boolean controlsShowing = true;
    private boolean channelInfoShowing = true;
    /**
     * Any of these may be null; each is checked before it runs.
     */
    private Runnable onShown, onHidden, onInteraction;

    public MediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_media_controller, this);
        controls = findViewById(R.id.controls);
        channelInfo = findViewById(R.id.channel_info);
        channelName = findViewById(R.id.channel_name);
        favorite = findViewById(R.id.favorite);
        buffering = findViewById(R.id.buffering);
        position = findViewById(R.id.position);
        mediaInfo = findViewById(R.id.media_info);
        pause = findViewById(R.id.pause);
        prev = findViewById(R.id.prev);
        next = findViewById(R.id.next);
        stop = findViewById(R.id.stop);
    }

    public boolean isControlsShowing() {
        return controlsShowing;
    }

    /** Shows or hides the control bar; the visibility listeners hear of each change. */
    public void setControlsShowing(boolean showing) {
        // Returning early keeps the listeners from firing twice for the same state.
        if (showing == controlsShowing)
            return;
        controlsShowing = showing;
        // The controller is enabled while its controls show: keys first bring them back.
        setEnabled(showing);
        // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
        controls.setVisibility(showing ? VISIBLE : GONE);
        Runnable listener = showing ? onShown : onHidden;
        if (listener != null)
            listener.run();
    }

    public void setControlsVisible(boolean visible) {
        // Same as setControlsShowing, under a second name.
        setControlsShowing(visible);
    }

    public boolean isChannelInfoShowing() {
        return channelInfoShowing;
    }

    public void setChannelInfoVisible(boolean visible) {
        // Unlike the control bar, this has no change check and no listener.
        channelInfoShowing = visible;
        channelInfo.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setChannelInfo(Channel channel) {
        // The number and name are joined by two spaces, so 5 and News give "5  News".
        channelName.setText(channel.getNumber() + "  " + channel.getName());
    }

    public void setFavorite(boolean isFavorite) {
        favorite.setVisibility(isFavorite ? VISIBLE : GONE);
    }

    public void setBuffering(boolean isBuffering) {
        buffering.setVisibility(isBuffering ? VISIBLE : GONE);
    }

    public void setStopped(boolean stopped) {
        // Only the play/pause toggle is disabled; stop, next and previous stay active.
        pause.setEnabled(!stopped);
    }

    /** Shows the player's description of the stream (its text). */
    public void setMediaInfo(Object info) {
        // Null clears the text instead of showing "null".
        mediaInfo.setText(info == null ? "" : info.toString());
    }

    /** position: ms. */
    public void setProgress(long pos) {
        // Negative positions show as zero; 125000 ms becomes 125 s, formatted as 02:05.
        position.setText(DateUtils.formatElapsedTime(Math.max(0, pos) / 1000));
    }

    /** null toggles. */
    public void setPaused(Boolean paused) {
        // setChecked fires the toggle's checked-change listener when the state really changes, so
        // this also plays or pauses.
        pause.setChecked(paused == null ? !pause.isChecked() : paused);
    }

    public void setNextPrevListeners(OnClickListener nextListener, OnClickListener prevListener) {
        next.setOnClickListener(nextListener);
        prev.setOnClickListener(prevListener);
    }

    public void setOnVisibilityListeners(Runnable shown, Runnable hidden) {
        onShown = shown;
        onHidden = hidden;
    }

    public void setStopListener(OnClickListener listener) {
        stop.setOnClickListener(listener);
    }

    /** Run on every touch on the shown control bar and every key the controller gets. */
    public void setOnInteractionListener(Runnable listener) {
        onInteraction = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch elsewhere is on the video, which the screen's own tap handling shows or hides.
        if (controlsShowing && ev.getY() >= controls.getTop())
            interacted();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key is reported before the children handle it.
        interacted();
        return super.dispatchKeyEvent(event);
    }

    private void interacted() {
        if (onInteraction != null)
            onInteraction.run();
    }
}
