/*
 * Binds each track of a Playlist to a row inflated from audio_list_item and passes taps and
 * long-press menu requests to the two listeners, along with the row's position. getItemCount and
 * every bind read the playlist field. setPlaylist swaps that field and rebinds every row. A null
 * playlist shows no rows, so onBindViewHolder is then never called with it.
 */
package com.mitedor.abksani;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, with the current track in bold and activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int itemIndex);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    /**
     * Holds the row's title view, found once per inflated row, so rebinding a recycled row does
     * not search its layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    /**
     * Assigning this field directly, rather than through setPlaylist, does not notify the
     * RecyclerView, so rows keep their old content until something else rebinds them.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size, titles and current
        // index.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is given so the layout's parameters apply, and attachToRoot is false because
        // RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Needs a non-null playlist, which holds whenever getItemCount returned more than zero.
        AudioItem item = playlist.getItem(position);

        // A track without a title shows its uri.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        holder.title.setText(title);

        boolean current = playlist.isCurrentIndex(position);
        // Both states are set on every bind, not only for the current track, because a recycled
        // holder keeps the typeface and activation of the track it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the position captured when the row was bound, not the holder's position
                // at the moment of the tap.
                clickListener.onItemClick(position);
            }

        });

        // A long press opens the window's context menu; the activity handles its items.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }

        });
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so binding never runs against a null playlist.
        return playlist == null ? 0 : playlist.size();
    }
}
