/*
 * Holds a fragment and a request so that setting the channel info can be posted now and applied
 * later.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;

/**
 * Shows a request's channel in the controller of the given controller fragment, if its view is
 * still there.
 */
public class RequestInfoTask implements Runnable {

    private final MediaControllerFragment fragment;
    private final PlaybackRequest request;

    public RequestInfoTask(MediaControllerFragment fragment, PlaybackRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void run() {
        // A fragment whose view is gone has no controller to update, so the task does nothing when
        // it runs after the view is destroyed.
        if (fragment.getView() != null)
            fragment.controllerView.setChannelInfo(request.getChannel());
    }
}
