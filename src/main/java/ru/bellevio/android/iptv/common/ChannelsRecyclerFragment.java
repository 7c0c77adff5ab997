/*
 * Lists the channels of one playlist from a cursor loader (id 0), filtered by category, a
 * favorites-only flag and a search filter. Clicking a row plays it. A long click starts an action
 * mode for selecting several rows, and the selection lives only in each bound row's selected flag.
 * Both the action mode and the context menu feed chosen positions into handleMenuAction, which
 * covers favorites, parental control, TV guide and icon changes. The hosting activity must
 * implement ChannelCallbacks; onAttach casts it and wraps it in a decorator. onCreate reads the
 * arguments and sort mode, onActivityCreated wires the adapter and starts the load, and preference
 * changes trigger reloads.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.parent.ParentalControlHelper;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.media.PlayerDialogFactory;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.SelectionState;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelViewHolder;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;
import ru.bellevio.android.iptv.common.widget.recycler.ViewHolderSelector;

public abstract class ChannelsRecyclerFragment extends BaseChannelsFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Static */
    /** Logger tag. */
    private static final String LOG_TAG = ChannelsRecyclerFragment.class.getSimpleName();

    /**
     * Maps the option-menu ids of the sort items to sort modes. onOptionsItemSelected treats a
     * null lookup as "not a sort item" and passes that item to the superclass.
     */
    private static SparseArray<AppSettings.SortMode> sortModes = new SparseArray<>();

    static {
        sortModes.put(R.id.menu_sort_by_manual, AppSettings.SortMode.Manual);
        sortModes.put(R.id.menu_sort_by_number, AppSettings.SortMode.Number);
        sortModes.put(R.id.menu_sort_by_name, AppSettings.SortMode.Name);
        sortModes.put(R.id.menu_sort_by_url, AppSettings.SortMode.Url);
    }
    /** End static. */

    public interface LoadListener {
        /**
         * Called from onCreateLoader, each time the loader is created or restarted, before any
         * data arrives.
         */
        void onLoadStarted();
        void onDataLoaded();
        void onDataReset();
    }

    /**
     * Listener for the PIN dialog that holds the list positions whose parental-control flag should
     * change. It is Parcelable: writeToParcel stores the position list, and CREATOR rebuilds the
     * listener through the Parcel constructor.
     */
    private static class ToggleParentControlListener implements PinCodeHelper.PinCodeDialogListener {

        private final List positions;

        ToggleParentControlListener(Parcel parcel) {
            positions = new ArrayList();
            // Reads back the list stored by writeToParcel; the positions are Integers, which the
            // parcel can read without a class loader.
            parcel.readList(positions, null);
        }

        public ToggleParentControlListener(List positions) {
            this.positions = positions;
        }

        @Override
        public void onPinConfirmed(Object arg, Context context) {
            // The dialog argument must be a ChannelCallbacks, or this cast throws
            // ClassCastException.
            final ChannelCallbacks callbacks = (ChannelCallbacks) arg;
            // Parental control is switched off in the settings before the channel flags are
            // updated and the list is refreshed.
            ParentalControlSettings.get(context).setEnabled(false);
            callbacks.updateParentControlChannels(positions);
            callbacks.refresh();
        }

        @Override
        public void onPinCancelled(Object arg) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeList(positions);
        }

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return new ToggleParentControlListener(parcel);
            }

            @Override
            public Object[] newArray(int i) {
                return new ToggleParentControlListener[i];
            }
        };
    }

    private class ActionModeCallback implements ActionMode.Callback {

        /**
         * Holder chosen through the adapter's ViewHolderSelector while the mode was open.
         * onDestroyActionMode leaves its selected flag set.
         */
        private RecyclerView.ViewHolder selectedHolder;

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            final ArrayList<Integer> positions = new ArrayList<>();
            final RecyclerView recyclerView = getRecyclerView();
            final ChannelAdapter adapter = getChannelAdapter();
            // A position is collected only when its view holder is currently bound and its
            // itemView is selected. Rows scrolled off screen have no holder and are skipped. For
            // example, with items 0 to 9 and rows 2 and 5 selected on screen, positions is [2, 5].
            int count = adapter.getItemCount();
            for (int i = 0; i < count; ++i) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(i));

                if (viewHolder != null && viewHolder.itemView.isSelected())
                    positions.add(i);
            }

            // With nothing selected the click is still consumed, but no action runs and the mode
            // stays open.
            if (positions.size() > 0) {
                handleMenuAction(item, positions);
                mode.finish();
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            ViewHolderSelector selector = getChannelAdapter().getViewHolderSelector();
            if (selector != null) {
                // When the selector picks a holder, that holder is remembered and the mode
                // finishes, so onDestroyActionMode clears every other selected row.
                selector.setViewHolderListener(new ViewHolderSelector.ViewHolderListener() {
                    @Override
                    public void onViewHolderSelected(RecyclerView.ViewHolder holder) {
                        selectedHolder = holder;
                        mode.finish();
                    }

                    @Override
                    public void onViewHolderDeselected(RecyclerView.ViewHolder holder) {
                        selectedHolder = null;
                    }
                });
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            RecyclerView recyclerView = getRecyclerView();
            ChannelAdapter adapter = getChannelAdapter();

            // Clears the selected flag on every bound row except selectedHolder, which ends this
            // mode's multi-selection.
            for (int i = 0; i < adapter.getItemCount(); ++i) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(i));

                if (viewHolder != null && viewHolder != selectedHolder)
                    viewHolder.itemView.setSelected(false);
            }

            selectedHolder = null;
            // Resetting actionMode lets the next long click start a new mode.
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ArrayList<Integer> positions = new ArrayList<>();
            final RecyclerView recyclerView = getRecyclerView();
            final ChannelAdapter adapter = getChannelAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(i));
                if (viewHolder != null && viewHolder.itemView.isSelected())
                    positions.add(i);
            }
            // The title shows the selection count. The menu is cleared and rebuilt each time the
            // mode is invalidated, so the favorites and lock items follow the current selection.
            mode.setTitle(String.valueOf(positions.size()));
            menu.clear();
            addChannelMenuItems(menu, positions);
            return true;
        }

    }

    private class ChannelsLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Iterates over a copy so a listener may add or remove listeners during the callback
            // without a ConcurrentModificationException.
            for (LoadListener l : new ArrayList<>(loadListeners)) l.onLoadStarted();
            ChannelAdapter adapter = getChannelAdapter();
            // The loader captures the current playlist, favorites flag, category and search
            // filter. Changing any of them takes effect only after the loader is restarted or
            // re-created.
            return adapter.createLoader(playlistId, favoritesOnly, category, searchFilter, null);
        }

        @Override
        public void onLoadFinished(Loader loader, Object o) {
            Cursor cursor = (Cursor) o;
            getChannelAdapter().swapCursor(cursor);
            for (LoadListener l : new ArrayList<>(loadListeners))
                l.onDataLoaded();
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Swapping in null means the adapter no longer reads from the cursor being reset.
            getChannelAdapter().swapCursor(null);
            for (LoadListener l : new ArrayList<>(loadListeners))
                l.onDataReset();
        }

    }

    private class ItemSelectionListener implements ChannelAdapter.ItemSelectionCallback {

        @Override
        public boolean onItemLongClick(Object item) {
            // A long click starts a mode only when none is active. The row is marked selected
            // first, so the first onPrepareActionMode counts it and shows the title "1".
            if (actionMode == null) {
                ((ChannelViewHolder)item).itemView.setSelected(true);
                actionMode = ((AppCompatActivity)requireActivity()).startSupportActionMode(actionModeCallback);
            }

            return false;
        }

        @Override
        public boolean onItemClick(Object item, View view) {
            if (actionMode != null) {

                // The passed view is replaced by the holder's itemView, so the flag being toggled
                // is the same one the position scans read.
                view = ((ChannelViewHolder)item).itemView;
                view.setSelected(!view.isSelected());

                final ArrayList<Integer> positions = new ArrayList<>();
                final RecyclerView recyclerView = getRecyclerView();
                final ChannelAdapter adapter = getChannelAdapter();
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(i));
                    if (viewHolder != null && viewHolder.itemView.isSelected())
                        positions.add(i);
                }

                // Deselecting the last row ends the mode. Otherwise invalidate re-runs
                // onPrepareActionMode, which recounts the selection and rebuilds the menu.
                if (positions.isEmpty()) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }
                // Returns true while a mode is active to consume the click; returns false when no
                // mode is active, leaving the click unhandled here.
                return true;
            }

            return false;
        }
    }

    /** Instance */
    protected String category;

    protected boolean favoritesOnly;
    /**
     * -2 marks "no playlist set"; onActivityCreated then loads the default playlist instead.
     */
    private long playlistId = -2L;
    private String searchFilter;
    private ActionMode actionMode;
    private final ChannelsLoaderCallbacks loaderCallbacks = new ChannelsLoaderCallbacks();

    private ItemSelectionListener itemSelectionListener = new ItemSelectionListener();
    private ActionMode.Callback actionModeCallback = new ActionModeCallback();

    /**
     * Adds channel actions for the given positions to the menu.
     */
    private void addChannelMenuItems(Menu menu, List<Integer> positions) {

        final ChannelAdapter adapter = getChannelAdapter();

        // Favorites
        if (adapter != null) {
            SelectionState favoritesState = adapter.getFavoritesState(positions);
            int favoritesNameId;
            int iconId;
            // Any state other than FULL offers "add", and only a selection in which every channel
            // is a favorite offers "remove". The parental-control item below follows the same
            // rule.
            if (favoritesState != SelectionState.FULL) {
                favoritesNameId = R.string.channel_option_add_to_favorites;
                iconId = R.drawable.ic_star_empty;
            } else {
                favoritesNameId = R.string.channel_option_remove_from_favorites;
                iconId = R.drawable.ic_star;
            }
            // Item ids 0 play, 1 favorites, 2 parental control, 3 TV guide and 4 change icon must
            // match the cases in handleMenuAction. The third argument sets the item's order in the
            // menu.
            MenuItem favoriteMenuItem = menu.add(0, 1, 2, favoritesNameId);
            favoriteMenuItem.setIcon(iconId);
            favoriteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Parent control
        if (adapter != null) {
            SelectionState pcState = adapter.getParentalControlState(positions);
            int pcNameId;
            int iconId;
            if (pcState != SelectionState.FULL) {
                pcNameId = R.string.channel_option_add_to_parentalcontrol;
                iconId = R.drawable.ic_lock_open;
            } else {
                pcNameId = R.string.channel_option_remove_from_parentalcontrol;
                iconId = R.drawable.ic_lock_close;
            }

            MenuItem pcMenuItem = menu.add(0, 2, 3, pcNameId);
            pcMenuItem.setIcon(iconId);
            pcMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // The TV guide and change-icon items appear only for a single selection, because
        // handleMenuAction uses only the first position for them.
        if (positions.size() == 1) {

            // TV Guide
            int channelMenuPosition = 1;
            menu.add(0, 3, channelMenuPosition, R.string.channel_option_epg)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Change icon
            if (channelCallbacks != null && channelCallbacks.canChangeIcon()) {
                menu.add(0, 4, 5, R.string.channel_option_change_icon)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }


    private AppSettings.SortMode sortMode;

    /**
     * Handles selected menu item.
     */
    private void handleMenuAction(MenuItem item, List positions) {
        switch (item.getItemId()) {
            case 0: // play
                // Play, TV guide and change icon all act on the first position in the list only.
                int position = (Integer) positions.iterator().next();
                playChannel(position);
                break;

            case 3: // TV guide
                position = (Integer) positions.iterator().next();
                openChannel(position);
                break;

            case 4: // change icon
                position = (Integer) positions.iterator().next();
                ChannelAdapter adapter = getChannelAdapter();
                Cursor cursor = adapter.getItem(position);
                if (cursor != null) channelCallbacks.changeIcon(adapter.getChannel(cursor));
                break;

            case 1: // toggle favorites
                getChannelAdapter().toggleFavorites(positions);
                break;

            case 2: // toggle parental control
                ParentalControlSettings settings = ParentalControlSettings.get(getContext());
                ToggleParentControlListener listener = new ToggleParentControlListener(positions);
                // Asks the helper for the opposite of the current enabled setting, passing a
                // listener that carries the selected positions.
                parentControlHelper.toggle(settings, !settings.isEnabled(), listener, false);
                break;
        }
    }

    private Snackbar snackbar;
    private void updateManualSortHint(boolean show) {
        // The adapter's manual-sort mode always follows show, even when the conditions below keep
        // the snackbar hidden.
        getChannelAdapter().setManualSortMode(show);
        // The hint appears only when show is true, the sort mode is Manual, the list has more than
        // one item and parental-lock channels are not hidden. For example, a Manual sort over a
        // single channel dismisses any snackbar.
        boolean manualMode = show && sortMode == AppSettings.SortMode.Manual && getChannelAdapter().getItemCount() > 1 && !isParentalLockHidden();
        if (manualMode) {
            // A non-null snackbar means the hint is already on screen, so it is created and shown
            // at most once until it is dismissed. Its Done action calls this method with false.
            if (snackbar == null) {
                snackbar = Snackbar.make(getView(), R.string.manual_sort_message, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.button_done, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateManualSortHint(false);
                    }
                });
                snackbar.show();
            }
        } else if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    /**
     * Loads playlist.
     */
    private void loadPlaylist(long playlistId) {

        this.playlistId = playlistId;

        // Destroying before initLoader forces onCreateLoader to run with the new playlist id.
        // initLoader alone would reuse an existing loader with its old parameters.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    protected AppSettings getSettings() {
        return AppSettings.get(getContext());
    }
    private final List<LoadListener> loadListeners = new ArrayList<>();
    private boolean isShownToUser() {
        // Requires the fragment's view to exist, because getView() is dereferenced.
        return getUserVisibleHint() && isVisible() && getView().isShown();
    }

    private boolean isParentalLockHidden() {
        return AppSettings.get(requireContext()).isHideParentalLockChannels();
    }

    private void reloadChannels() {
        // Re-runs onCreateLoader, so the current filter fields and sort mode are used.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    private ChannelCallbacks channelCallbacks;

    /**
     * Opens the channel at the given position.
     */
    protected void openChannel(int position) {
        final ChannelAdapter adapter = getChannelAdapter();
        long id = adapter.getItemId(position);
        // An item id of 0 is treated as "no channel", and nothing is opened.
        if (id != 0) {
            Cursor cursor = adapter.getItem(position);
            channelCallbacks.openChannel(id, adapter.getChannelName(cursor), adapter.getChannel(cursor));
        }
    }

    public void setPlaylistId(long playlistId) {
        // Reloads only when the id actually changes.
        if (this.playlistId != playlistId) {
            loadPlaylist(playlistId);
        }
    }

    /**
     * Stores the values that onCreate reads back into playlistId, category and favoritesOnly.
     */
    public void setChannelArguments(long playlistId, String category, boolean favoritesOnly) {
        Bundle args = new Bundle();
        args.putLong("playlist_id", playlistId);
        args.putString("category", category);
        args.putBoolean("favorites", favoritesOnly);

        setArguments(args);
    }



    public void setSearchFilter(String filter) {
        // Objects.equals also handles null filters. When the fragment is not yet added, only the
        // field is stored, and the first load made in onActivityCreated uses it.
        if (!Objects.equals(filter, searchFilter)) {
            searchFilter = filter;

            if (isAdded()) {
                reloadChannels();
            }
        }
    }

    /**
     * Selects the given channels if the list is shown to the user.
     */
    public void setSelectedChannels(List channels) {
        // Requests are ignored unless the list is visible to the user.
        if (isShownToUser())
            getChannelAdapter().selectChannels(channels);
    }

    public void addLoadListener(LoadListener listener) {
        loadListeners.add(listener);
    }

    public void playChannel(int position) {
        ChannelAdapter adapter = getChannelAdapter();
        Cursor cursor = adapter.getItem(position);
        // No cursor for the position means there is nothing to play.
        if (cursor == null) return;

        PlaybackRequest request = adapter.createPlaybackRequest(category, favoritesOnly, cursor);
        MediaSource source = PlayerDialogFactory
                .create(requireContext(), getChildFragmentManager(), request);
        // The factory may return null, in which case nothing is handed to the callbacks.
        if (source != null) {
            channelCallbacks.play(source);
        }
    }

    public void removeLoadListener(LoadListener listener) {
        loadListeners.remove(listener);
    }

    public abstract ChannelAdapter getChannelAdapter();

    public String getSearchFilter() {
        return searchFilter;
    }

    /**
     * Refresh channels if reload is required.
     */
    public void refreshChannels() {
        // A full reload happens only when the settings require one; otherwise existing rows are
        // simply rebound.
        if (getSettings().isChannelsReloadRequired()) {
            reloadChannels();

        } else {
            getChannelAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Finish action mode.
     */
    public void finishActionMode() {
        if (actionMode != null) actionMode.finish();
        // Also hides the manual-sort snackbar and turns off the adapter's manual-sort mode.
        updateManualSortHint(false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set adapter to list view.
        ChannelAdapter adapter = getChannelAdapter();
        // A plain click always plays the channel at the clicked position. Long clicks are handled
        // through the item selection callback below.
        adapter.setChannelClickListener(new ChannelAdapter.ChannelClickListener() {
            @Override
            public void onChannelClick(int position, View view) {
                ChannelsRecyclerFragment.this.playChannel(position);
            }

            @Override
            public boolean onChannelLongClick(Cursor cursor, View view) {
                return false;
            }
        });
        adapter.setItemSelectionCallback(itemSelectionListener);
        ImprovedRecyclerView recyclerView = getRecyclerView();
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(true);
        // The context menu is registered only when the callbacks support one.
        if (channelCallbacks.supportsContextMenu()) registerForContextMenu(recyclerView);

        // -2 means no playlist was set, so the default one is loaded
        long id = playlistId;
        // Replaces the -2 sentinel with the playlist chosen by the callbacks.
        if (id == -2L)
            id = channelCallbacks.getDefaultPlaylistId();
        loadPlaylist(id);
    }


    private ParentalControlHelper parentControlHelper;

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);
        // The parental-control helper gets the undecorated activity callbacks. channelCallbacks is
        // then replaced by the decorator, so every later play or open call goes through it.
        channelCallbacks = (ChannelCallbacks)requireActivity();
        parentControlHelper = new ParentalControlHelper(channelCallbacks, activity);
        channelCallbacks = new ParentalControlChannelPlayDecorator(channelCallbacks);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (!isShownToUser()) return false;

        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        final ArrayList<Integer> positions = new ArrayList<>(1);
        // menuInfo must be the RecyclerContextMenuInfo produced by ImprovedRecyclerView; it yields
        // a one-item position list.
        positions.add(((ImprovedRecyclerView.RecyclerContextMenuInfo)menuInfo).position);
        handleMenuAction(item, positions);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args;
        if ((args = getArguments()) != null) {
            // Reads the arguments written by setChannelArguments. When arguments are present,
            // their playlist id replaces the -2 default.
            playlistId = args.getLong("playlist_id");
            category = args.getString("category");
            favoritesOnly = args.getBoolean("favorites");
        }

        // The sort mode is stored separately for the favorites list and the full list.
        sortMode = getSettings().getSortMode(favoritesOnly);

        setHasOptionsMenu(true);
        // Registered here and unregistered in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        // Without menu info the position is unknown, and the menu stays empty.
        if (menuInfo == null) return;

        ImprovedRecyclerView.RecyclerContextMenuInfo contextMenuInfo = (ImprovedRecyclerView.RecyclerContextMenuInfo) menuInfo;
        // Play (id 0) appears only in the context menu; the action mode never adds it.
        menu.add(0, 0, 0, R.string.channel_option_play);
        addChannelMenuItems(menu, Collections.singletonList(contextMenuInfo.position));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SubMenu submenu = menu.addSubMenu(0, R.id.menu_sort, 1, R.string.menu_sort);

        // Add sort modes
        MenuItem sort = submenu.getItem();
        MenuItemCompat.setShowAsAction(sort, MenuItem.SHOW_AS_ACTION_NEVER);
        submenu.add(0, R.id.menu_sort_by_number, Menu.NONE, R.string.menu_sort_by_number)
                .setChecked(sortMode.equals(AppSettings.SortMode.Number));
        submenu.add(0, R.id.menu_sort_by_name, Menu.NONE, R.string.menu_sort_by_name)
                .setChecked(sortMode.equals(AppSettings.SortMode.Name));
        submenu.add(0, R.id.menu_sort_by_url, Menu.NONE, R.string.menu_sort_by_url)
                .setChecked(sortMode.equals(AppSettings.SortMode.Url));

        if (favoritesOnly) {
            // Manual sort is offered only in the favorites list. It is labelled as sorting by date
            // added when parental-lock channels are hidden.
            MenuItem item = submenu.add(0, R.id.menu_sort_by_manual, Menu.NONE, isParentalLockHidden() ? R.string.menu_sort_by_date_added : R.string.menu_sort_by_manual);
            item.setChecked(sortMode.equals(AppSettings.SortMode.Manual));
        }

        // An exclusive checkable group, so only one sort mode shows as checked.
        submenu.setGroupCheckable(Menu.NONE, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (favoritesOnly) {
            View emptyView = inflater.inflate(R.layout.include_favorites_empty, container, false);
            TextView tip = emptyView.findViewById(R.id.tip);
            tip.setText(String.format(getString(R.string.favorites_tip), getString(R.string.channel_option_add_to_favorites)));
            // Only the favorites list gets the empty view with the add-to-favorites tip.
            getRecyclerView().setEmptyView(emptyView);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        updateManualSortHint(false);
        // Detaches the adapter from the RecyclerView before the fragment is destroyed.
        getRecyclerView().setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not sort items map to null here.
        AppSettings.SortMode sortMode = sortModes.get(item.getItemId());

        if (sortMode != null) {
            if (this.sortMode != sortMode) {
                this.sortMode = sortMode;
                getSettings().saveSortMode(sortMode, favoritesOnly);
                // Invalidating the options menu re-runs onCreateOptionsMenu, so the checkmark
                // moves to the new mode.
                requireActivity().invalidateOptionsMenu();
                reloadChannels();
            }
            // Runs even when the mode did not change. updateManualSortHint itself checks for
            // Manual, so choosing another mode dismisses the hint.
            if (!isParentalLockHidden()) updateManualSortHint(true);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        getChannelAdapter().setTvMode(getSettings().isTvMode());
        refreshChannels();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Hiding or showing locked channels changes the query, so the loader is restarted.
        if ("hide_parental_lock_channels".equals(key)) reloadChannels();

        if ("match_favorites".equals(key)) {
            Loader loader = getLoaderManager().getLoader(0);
            if (loader != null) {
                // forceLoad reloads the existing loader without re-creating it.
                loader.forceLoad();
            } else {
                Log.e(LOG_TAG, "loader is null");
            }
        }

        if ("tv_mode".equals(key)) {
            Activity activity = getActivity();
            if (activity != null)
                activity.invalidateOptionsMenu();
            updateManualSortHint(false);
            // Setting the adapter again makes the list rebuild its rows for the new TV mode.
            getRecyclerView().setAdapter(getChannelAdapter());
        }
    }
}
