/*
 * Backs a RecyclerView with the tracks of a Playlist. getItemCount and getItem read the held
 * playlist. onCreateViewHolder inflates the layout given to the constructor, and onBindViewHolder
 * fills each RowHolder from the track at its position. Each RowHolder makes itself the row's click
 * and context-menu listener and passes its adapter position to the screen's two listener
 * interfaces. The current-track highlight is set only while binding, so it moves only when rows
 * are rebound, for instance through setPlaylist.
 */
package com.allarel.tahsin.audio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row layout per screen (title_text and description_text); the
 * current track's row is activated and its title bold. Taps and long presses go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; RowHolder looks up its two text views by id and
     * casts them to TextView.
     */
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then act as if the list were empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.get(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist can differ in length and in its current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Unlike getItem, there is no null check here: RecyclerView binds only positions below
        // getItemCount, which is 0 when playlist is null.
        AudioItem item = playlist.get(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden, so the row shows the title alone.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Both the bold title and the activated state are reset for non-current rows, because
        // holders are recycled between positions.
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing;
            // the listener receives that value unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
