/*
 * Shows the player's channel list in the media controller and a progress indicator while that list
 * loads. Once the view exists, it finds the embedded channel list fragment and registers itself as
 * that fragment's load listener. The load callbacks then show or hide the progress container, and
 * the registration is removed in onDestroy.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.ProxySettings;
import ru.bellevio.android.iptv.common.player.channels.PlayerChannelsFragment;

public class MediaControllerChannelsFragment extends Fragment implements ChannelsRecyclerFragment.LoadListener {
    private PlayerChannelsFragment channelsFragment;
    private View progressContainer;

    @Override
    public void onDataReset() {
        // A reset leaves nothing loading, so it hides the indicator the same way a finished load
        // does.
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoaded() {
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onLoadStarted() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    PlayerChannelsFragment getChannelsFragment() {
        return channelsFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_controller_channels, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy keeps the child list from calling back into this
        // destroyed fragment.
        channelsFragment.removeLoadListener(this);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hidden-state changes are handed to ProxySettings rather than handled here.
        ProxySettings.onHiddenStateChanged(this, hidden);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        progressContainer = view.findViewById(R.id.progress_container);

        // The list is a child fragment declared in this layout under channel_list, so it is found
        // through the child fragment manager.
        channelsFragment = (PlayerChannelsFragment) getChildFragmentManager().findFragmentById(
                R.id.channel_list);
        // Registration comes after progressContainer is set because every load callback touches
        // it.
        channelsFragment.addLoadListener(this);
    }
}
