/*
 * Rows read the adapter's playlist field on each bind, and setPlaylist swaps that field and
 * rebinds every row. Each ViewHolder registers itself as its row's click and context-menu
 * listener. It forwards the row's current adapter position to one of the two listeners given to
 * the constructor. Neither listener is checked for null before it is called, so both must be
 * supplied.
 */
package com.Wellano.newsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of title and description, the current track in bold. A tap on
 * a row goes to the ItemClickListener, and a long press opens the row's context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    interface ItemClickListener
    {
        void onItemClick(int position);
    }

    interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Package-private so other code can read the shown playlist directly; a null playlist shows as
     * an empty list.
     */
    Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener itemClickListener,
        ContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also moves the bold title to the new
     * playlist's current track.
     */
    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist gives zero rows, so onBindViewHolder is never reached for it.
        return (playlist != null)? playlist.getCount(): 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Only called for positions below getItemCount, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set on every bind because holders are reused; a row once bound as
        // current would otherwise stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position)? Typeface.BOLD: Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        ViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's position in the data now, not the one it was
            // bound at.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
