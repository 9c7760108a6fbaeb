package net.mivorio.dev710560.app826327;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each from the screen's row layout, with the current
 * track's playback state and each track's download state. A tap on a row goes to the screen's
 * ItemClickListener; a long press builds the row's context menu: the screen's items, then the
 * playback and download items (groups 11 to 19) that the track's state allows, which the
 * screen handles in onContextItemSelected with the row's position as the item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    private static final String PREFIX = "net.mivorio.dev710560.app826327.";

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    // the rows show the tracks' state in the cache map that the screen has the audio cache service keep
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");

        filter.addAction(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PREFIX + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();

                menuListener.onCreateItemContextMenu(menu, position);
                addTrackActions(menu, position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(getStateText(item, position));
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    private String getStateText(AudioItem item, int position) {
        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Playing) {
            return context.getString(R.string.audio_row_playing);
        }

        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Paused) {
            return context.getString(R.string.audio_row_paused);
        }

        if (isDownloading(item)) {
            return context.getString(R.string.audio_row_downloading);
        }

        return isDownloaded(item) ? context.getString(R.string.audio_row_downloaded) : "";
    }

    private static AudioCacheMap cache() {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");

        return cache != null ? cache : AudioCacheMap.EMPTY;
    }

    private boolean isDownloaded(AudioItem item) {
        return cache().isCached(item.uri);
    }

    private boolean isDownloading(AudioItem item) {
        CacheItem.CacheState state = cache().getStatus(item.uri);

        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    // the playback and download items the track's state allows, with the row's position as their id
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        if (item == null) {
            return;
        }

        boolean current = playlist.isCurrentIndex(position);
        boolean playing = current && playlist.playerState == AudioService.PlaybackState.Playing;
        boolean paused = current && playlist.playerState == AudioService.PlaybackState.Paused;
        boolean kept = isDownloaded(item);

        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (item.isAsset() || kept) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
        }

        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

        if (item.isDownloadable()) {
            if (isDownloading(item)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (kept) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
            }
        }
    }
}
