package ru.bellevio.android.iptv.common.player;

import android.view.View;

import androidx.fragment.app.Fragment;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;

/**
 * Shows a request's channel in the controller of the given controller fragment, if its view is
 * still there.
 */
public class RequestInfoTask implements Runnable {

    private final Fragment fragment;
    private final PlaybackRequest request;

    public RequestInfoTask(Fragment fragment, PlaybackRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void run() {
        View root = fragment.getView();
        if (root != null)
            ((MediaControllerView) root.findViewById(R.id.controller_view)).setChannelInfo(request.getChannel());
    }
}
