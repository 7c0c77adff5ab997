/*
 * Shows channel rows from a CursorLoader built by createLoader, whose WHERE clause and ORDER BY
 * come from its arguments and AppSettings. swapCursor takes each loaded cursor and resets order,
 * which maps adapter positions to cursor rows; drags in manual mode permute order, and saveOrder
 * writes it back as sort_id values through the content resolver. Favourite and parental flags are
 * toggled for a list of positions through the channel preferences URI, and the next loaded cursor
 * shows the change. Clicks reach the selection callback before the click listener; in TV mode a
 * ViewHolderSelector follows the focused row.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.player.channel.Channel;
import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.player.media.PlaybackRequest;
import ru.bellevio.android.iptv.common.provider.IptvContract;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.SelectionState;

/**
 * Rows of the provider's channel query, with the channel _id as stable id. Favourite and parental
 * flags are written through the provider; in manual sort mode favourites are dragged into order.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

    /**
     * onItemClick returning true keeps the click from the ChannelClickListener; onItemLongClick is
     * asked only when dragging is off and the click listener did not take the long press. Both
     * receive the view holder as the item.
     */
    public interface ItemSelectionCallback {
        boolean onItemLongClick(Object item);
        boolean onItemClick(Object item, View view);
    }

    /**
     * onChannelClick gets the adapter position; onChannelLongClick gets the cursor already moved
     * to that row, valid only until another getItem moves it.
     */
    public interface ChannelClickListener {
        void onChannelClick(int position, View view);
        boolean onChannelLongClick(Cursor cursor, View view);
    }

    /** ORDER BY of each sort mode, by ordinal. */
    private static final String[] SORT_ORDERS = {"sort_id, channels.number",
            "channels.number, channels._id", "channels.name COLLATE NOCASE", "channels.url"};

    protected final Context context;
    protected RecyclerView recyclerView;
    /**
     * Every getItem moves this one cursor, so a cursor returned by getItem points at the right row
     * only until the next call.
     */
    private Cursor cursor;
    /** Cursor row of each position; drags reorder it. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Holds channel _ids rather than positions, so the selection is unaffected by drags that move
     * positions.
     */
    private final Set<Long> selectedIds = new HashSet<>();
    private ChannelClickListener clickListener;
    private ItemSelectionCallback selectionCallback;
    private ViewHolderSelector selector;
    /**
     * Set by createLoader; isDragEnabled needs Manual here, so drags stay off until a loader has
     * been created.
     */
    private AppSettings.SortMode sortMode;
    /**
     * Set by the screen; drags need this and a Manual sortMode together.
     */
    private boolean manualSortMode;
    /**
     * Set by onMove and cleared by saveOrder, so a drop with no move writes nothing.
     */
    private boolean moved;
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public int getDragDirs(RecyclerView rv, RecyclerView.ViewHolder holder) {
            // Zero drag directions disable dragging for every row while the mode forbids it.
            return isDragEnabled() ? super.getDragDirs(rv, holder) : 0;
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            int fromPosition = from.getBindingAdapterPosition();
            int toPosition = to.getBindingAdapterPosition();
            // Moves the cursor row index inside order: with order [0,1,2], a drag from 0 to 2
            // gives [1,2,0], so position 2 now shows cursor row 0.
            order.add(toPosition, order.remove(fromPosition));
            notifyItemMoved(fromPosition, toPosition);
            moved = true;
            return true;
        }

        // Swipe directions are 0 in the constructor, so there is nothing to handle here.
        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            // clearView runs when a drag ends, so the whole order is written once per drag rather
            // than on every step.
            if (moved) saveOrder();
        }
    });

    public ChannelAdapter(Context context) {
        this.context = context;
        // Ids come from the channel _id in getItemId, so RecyclerView can match holders to
        // channels across notifyDataSetChanged.
        setHasStableIds(true);
    }

    private static Uri preferencesUri() {
        return IptvContract.uris.channelPreferencesUri();
    }

    /**
     * Channels of the playlist (all playlists when negative), only favourites, of the category and
     * with the filter in their name when given, in the saved sort mode of that list.
     */
    public Loader<Cursor> createLoader(long playlistId, boolean favorites, String category,
                                       String filter, String[] projection) {
        AppSettings settings = AppSettings.get(context);
        sortMode = settings.getSortMode(favorites);
        // Starts with the always-true 1 so every filter appends as AND ...; args collects values
        // in the same order as the ? placeholders.
        StringBuilder where = new StringBuilder("1");
        List<String> args = new ArrayList<>();
        if (playlistId >= 0) {
            where.append(" AND channels.playlist_id=?");
            args.add(String.valueOf(playlistId));
        }
        if (favorites) where.append(" AND favorite=1");
        if (category != null) {
            where.append(" AND channels.category=?");
            args.add(category);
        }
        if (filter != null && !filter.isEmpty()) {
            where.append(" AND channels.name LIKE ?");
            // Example: filter news becomes %news%, matching any name containing it; an empty
            // filter adds no condition.
            args.add("%" + filter + "%");
        }
        // IFNULL counts channels with no parental_control value as unlocked, so they still show.
        if (settings.isHideParentalLockChannels()) where.append(" AND IFNULL(parental_control,0)=0");
        // The ORDER BY is picked by the sort mode's ordinal, so SORT_ORDERS must stay in
        // SortMode's declaration order.
        return new CursorLoader(context, IptvContract.uris.channelsUri(), projection, where.toString(),
                args.toArray(new String[0]), SORT_ORDERS[sortMode.ordinal()]);
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        order.clear();
        // Identity order: position i shows cursor row i until a drag moves entries; a null cursor
        // leaves the list empty.
        for (int i = 0; cursor != null && i < cursor.getCount(); i++) order.add(i);
        notifyDataSetChanged();
    }

    /** The cursor moved to the row at this position, or null when there is none. */
    public Cursor getItem(int position) {
        // Positions are checked against order, which after swapCursor has as many entries as the
        // cursor has rows.
        if (cursor == null || position < 0 || position >= order.size()) return null;
        cursor.moveToPosition(order.get(position));
        return cursor;
    }

    @Override
    public int getItemCount() {
        return order.size();
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getItem(position);
        return c == null ? RecyclerView.NO_ID : c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    public String getChannelName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("name"));
    }

    public Channel getChannel(Cursor cursor) {
        return Channel.fromCursor(cursor);
    }

    public PlaybackRequest createPlaybackRequest(String category, boolean favoritesOnly, Cursor cursor) {
        return new PlaybackRequest(getChannel(cursor), -1, DecoderMode.fromCursor(cursor), category, favoritesOnly);
    }

    private static boolean flag(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column counts as unflagged, so a projection without it shows no icon and adds
        // nothing to a state count.
        return index >= 0 && cursor.getInt(index) != 0;
    }

    private SelectionState state(List<Integer> positions, String column) {
        int flagged = 0;
        for (int position : positions) {
            Cursor c = getItem(position);
            if (c != null && flag(c, column)) flagged++;
        }
        // Positions with no row still count in the total, so they keep the state from reaching
        // FULL; e.g. two of three flagged gives PARTIAL.
        return SelectionState.of(flagged, positions.size());
    }

    public SelectionState getFavoritesState(List<Integer> positions) {
        return state(positions, "favorite");
    }

    public SelectionState getParentalControlState(List<Integer> positions) {
        return state(positions, "parental_control");
    }

    /** Unmarks the channels when all are favourites, else marks the others; new ones sort last. */
    public void toggleFavorites(List<Integer> positions) {
        // Example: of three channels two are favourites, so the state is PARTIAL, add is true and
        // only the third is updated; if all three were favourites, all three are unmarked.
        boolean add = getFavoritesState(positions) != SelectionState.FULL;
        for (int position : positions) {
            Cursor c = getItem(position);
            // Rows already in the wanted state are skipped, so their sort_id is left as it was.
            if (c == null || flag(c, "favorite") == add) continue;
            ContentValues values = new ContentValues();
            values.put("channel_name", getChannelName(c));
            values.put("channel_url", c.getString(c.getColumnIndexOrThrow("url")));
            values.put("favorite", add);
            // The current time in seconds is larger than the position indices saveOrder writes, so
            // a new favourite sorts after the existing ones in manual order.
            if (add) values.put("sort_id", (int) (System.currentTimeMillis() / 1000));
            context.getContentResolver().update(preferencesUri(), values, null, null);
        }
    }

    /** Unlocks the channels when all are locked, else locks the others. */
    public void toggleParentalControl(List<Integer> positions) {
        boolean add = getParentalControlState(positions) != SelectionState.FULL;
        for (int position : positions) {
            Cursor c = getItem(position);
            if (c == null || flag(c, "parental_control") == add) continue;
            String name = getChannelName(c);
            ContentValues values = new ContentValues();
            values.put("parental_control", add);
            // Updates the row matched by name first; when none matched, inserts one carrying the
            // name, so a channel without a preference row gets one.
            if (context.getContentResolver().update(preferencesUri(), values, "channel_name=?",
                    new String[]{name}) == 0) {
                values.put("channel_name", name);
                context.getContentResolver().insert(preferencesUri(), values);
            }
        }
    }

    private boolean isDragEnabled() {
        return manualSortMode && sortMode == AppSettings.SortMode.Manual;
    }

    /** Stores the dragged order as the rows' sort_id. */
    private void saveOrder() {
        moved = false;
        for (int i = 0; i < getItemCount(); i++) {
            Cursor c = getItem(i);
            ContentValues values = new ContentValues();
            // sort_id becomes the row's position after the drag, 0 for the top row, matching the
            // first key of the manual ORDER BY.
            values.put("sort_id", i);
            context.getContentResolver().update(preferencesUri(), values, null,
                    new String[]{getChannelName(c), c.getString(c.getColumnIndexOrThrow("url"))});
        }
    }

    public void setManualSortMode(boolean manualSortMode) {
        this.manualSortMode = manualSortMode;
    }

    /** Marks the rows of these channel ids as selected. */
    public void selectChannels(List<Long> channelIds) {
        // Replaces the previous selection rather than adding to it.
        selectedIds.clear();
        selectedIds.addAll(channelIds);
        notifyDataSetChanged();
    }

    protected boolean isSelected(long channelId) {
        return selectedIds.contains(channelId);
    }

    public void setChannelClickListener(ChannelClickListener listener) {
        clickListener = listener;
    }

    public void setItemSelectionCallback(ItemSelectionCallback callback) {
        selectionCallback = callback;
    }

    /** In TV mode rows take the d-pad focus, and the focused row is the selected one. */
    public void setTvMode(boolean tvMode) {
        // Turning TV mode on keeps an existing selector and its listener; turning it off drops it,
        // and rows bound afterwards are not focusable.
        selector = !tvMode ? null : selector != null ? selector : new ViewHolderSelector();
    }

    public ViewHolderSelector getViewHolderSelector() {
        return selector;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ChannelViewHolder holder = new ChannelViewHolder((TextView) LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_channel, parent, false));
        // The selection callback sees clicks first (multi-select), then the click listener.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // A holder with no adapter position ignores the click.
            if (position == RecyclerView.NO_POSITION
                    || selectionCallback != null && selectionCallback.onItemClick(holder, v)) return;
            if (clickListener != null) clickListener.onChannelClick(position, v);
        });
        holder.itemView.setOnLongClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            // While the rows can be dragged, a long press only starts the drag.
            if (isDragEnabled()
                    || clickListener != null && clickListener.onChannelLongClick(getItem(position), v))
                return true;
            // The selection callback gets the long press only when no drag and no click listener
            // took it.
            return selectionCallback != null && selectionCallback.onItemLongClick(holder);
        });
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus changes the selection only in TV mode: the focused row becomes the only
            // selected id and the selector moves its highlight there.
            if (hasFocus && selector != null) {
                selectedIds.clear();
                // getItemId is the stable channel _id, the same value isSelected checks when a row
                // is bound.
                selectedIds.add(holder.getItemId());
                selector.select(holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        Cursor c = getItem(position);
        // Number and name share the one text view, separated by two spaces.
        holder.text.setText(c.getInt(c.getColumnIndexOrThrow("number")) + "  " + getChannelName(c));
        // The lock goes to the start drawable and the star to the end; 0 leaves that side empty.
        holder.text.setCompoundDrawablesWithIntrinsicBounds(
                flag(c, "parental_control") ? R.drawable.ic_lock_close : 0, 0,
                flag(c, "favorite") ? R.drawable.ic_star : 0, 0);
        holder.itemView.setSelected(isSelected(getItemId(position)));
        // Rows take focus only while a selector exists, which setTvMode keeps to TV mode.
        holder.itemView.setFocusable(selector != null);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The touch helper follows the adapter's attachment, so drags act only on the list the
        // adapter is attached to.
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        touchHelper.attachToRecyclerView(null);
        this.recyclerView = null;
    }
}
