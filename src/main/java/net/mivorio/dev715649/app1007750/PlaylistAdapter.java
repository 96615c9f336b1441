/*
 * Binds a Playlist's AudioItems to the rows of a RecyclerView. The adapter answers the count and
 * item lookups from the playlist it currently holds, and a null playlist gives an empty list. Each
 * RowHolder wires its row's click and context-menu callbacks back to the two listeners, passing
 * the row's adapter position. setPlaylist swaps the playlist and rebinds every row. Whether a row
 * is activated is read from the playlist again on every bind, so it changes on screen only when
 * rows are rebound.
 */
package net.mivorio.dev715649.app1007750;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, inflated from the given row layout, which holds the TextViews
 * R.id.title and R.id.description. The current track's row is activated. A tap and a long press
 * (context menu) are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClicked(int position);
    }

    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; null means there are no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
                           OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length, in items and in its
        // current index.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so onBindViewHolder only runs while a playlist is
        // set.
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        holder.description.setText(item.description);
        // Text is set either way, so a recycled row never shows an older description; a null or
        // empty one also collapses the view so it takes no space.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Set on every bind, both ways, because holders are recycled and would otherwise keep the
        // activated state of the row they showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the data has changed without a new layout yet, so a listener can
                // receive -1.
                clickListener.onRowClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateRowContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
