/*
 * Builds a fragment's view in code: a FrameLayout filling its parent, holding a vertically
 * scrolled ImprovedRecyclerView that subclasses fill through getRecyclerView.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

/**
 * A fragment whose view is a vertical channel list, in a frame that can also hold its empty view.
 */
public abstract class BaseChannelsFragment extends Fragment {

    private ImprovedRecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame leaves room for sibling views, such as an empty view, over the list.
        FrameLayout root = new FrameLayout(inflater.getContext());
        recyclerView = new ImprovedRecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        root.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return root;
    }

    /**
     * Null until onCreateView has run, and replaced by a new list each time the view is
     * re-created.
     */
    public ImprovedRecyclerView getRecyclerView() {
        return recyclerView;
    }
}
