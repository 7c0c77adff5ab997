/*
 * Carries a position captured when the task was made, so it can be posted to the view's thread and
 * applied later.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * Shows a playback position on the controller, on the thread that runs it.
 */
public class SetProgressTask implements Runnable {

    private final MediaControllerView view;
    private final long position;

    public SetProgressTask(MediaControllerView view, long position) {
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        view.setProgress(position);
    }
}
