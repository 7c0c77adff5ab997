/*
 * Extends RecyclerView with an empty view and context menu info. An AdapterDataObserver on the
 * current adapter toggles the empty view's visibility after rows are changed, inserted or removed,
 * and setAdapter moves the observer from the old adapter to the new one. For context menus,
 * showContextMenuForChild records the adapter position of the row holding the clicked view before
 * the menu is built, so handlers get that position through getContextMenuInfo.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows an empty view while its adapter has no rows and gives a row's context
 * menu the row's position.
 */
public class ImprovedRecyclerView extends RecyclerView {

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;

        public RecyclerContextMenuInfo(int position) {
            this.position = position;
        }
    }

    private View emptyView;
    private RecyclerContextMenuInfo menuInfo;
    /**
     * Moves and range changes keep the row count, so only the three count-changing callbacks are
     * observed.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            updateEmptyView();
        }
    };

    public ImprovedRecyclerView(Context context) {
        super(context);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view is added beside this list when it has no parent yet. */
    public void setEmptyView(View view) {
        emptyView = view;
        // Added to this list's parent only when the list already has one; otherwise the caller
        // must place the view.
        if (view.getParent() == null && getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).addView(view);
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistering first keeps a replaced adapter from updating the empty view afterwards.
        if (old != null) old.unregisterAdapterDataObserver(observer);
        super.setAdapter(adapter);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        updateEmptyView();
    }

    private void updateEmptyView() {
        Adapter adapter = getAdapter();
        if (emptyView != null)
            emptyView.setVisibility(adapter != null && adapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        keepMenuInfo(originalView);
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        keepMenuInfo(originalView);
        return super.showContextMenuForChild(originalView, x, y);
    }

    private void keepMenuInfo(View view) {
        View item = findContainingItemView(view);
        // A view outside any row, or a row with no adapter position, leaves the menu info null.
        int position = item == null ? NO_POSITION : getChildAdapterPosition(item);
        menuInfo = position == NO_POSITION ? null : new RecyclerContextMenuInfo(position);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }
}
