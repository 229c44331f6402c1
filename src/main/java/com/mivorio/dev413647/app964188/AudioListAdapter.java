/*
 * Binds a Playlist to RecyclerView rows: each row shows its track title and a state line built
 * from the player state (current row only), the track's cache status and its saved progress.
 * Listeners are attached once per holder and read the holder's position when the event happens, so
 * reused rows report where they are now. setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev413647.app964188;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tracks of a playlist, one row each with the track's title and a line with the
 * player state on the current row and the track's record in the shared audio cache. A tap
 * reports the row to the ItemClickListener and a long press builds its context menu through the
 * ItemContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the two text views found once at creation, so each bind only sets text and does not
     * search the row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must contain the row_title and row_state views that
     * ViewHolder looks up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ItemContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Accepts null, which getItemCount turns into an empty list; notifyDataSetChanged redraws
     * every row because the new list may differ in size and content.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder gets rebound to other rows;
                // it is RecyclerView.NO_POSITION (-1) while the row has no adapter position.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        Resources res = holder.itemView.getResources();
        List<String> line = new ArrayList<String>();
        if (playlist.isCurrentIndex(position)) {
            // Indexed by the state's ordinal, so the array must list its entries in the enum's
            // declared order; for example, Playing (ordinal 1) takes the second entry.
            line.add(res.getStringArray(R.array.audio_row_player_states)[playlist.playerState.ordinal()]);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Without a cache, the shared empty record stands in: status NONE, not downloaded,
        // progress 0, so only the player state can appear.
        CacheItem record = (cache != null ? cache.getItem(item.uri) : CacheItem.empty());
        // The queued and downloading statuses win over the downloaded flag, so at most one cache
        // word is added.
        if (record.status == CacheItem.Status.QUEUED) {
            line.add(res.getString(R.string.audio_row_queued));
        } else if (record.status == CacheItem.Status.DOWNLOADING) {
            line.add(res.getString(R.string.status_downloading));
        } else if (record.downloaded) {
            line.add(res.getString(R.string.audio_row_downloaded));
        }
        if (record.progress > 0) {
            line.add(res.getString(R.string.audio_row_saved_position, TimeFormat.format(record.progress)));
        }
        // With all three parts present they join as "A, B, C"; an empty list hides the line with
        // GONE, so the row shrinks to its title.
        holder.state.setText(TextUtils.join(", ", line));
        holder.state.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
