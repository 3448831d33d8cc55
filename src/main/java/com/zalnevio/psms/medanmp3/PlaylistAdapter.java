/*
 * The adapter binds the cache service and listens for its broadcasts only while its RecyclerView
 * is on a window, using the attach listener it installs in onAttachedToRecyclerView. A finished
 * connection and every broadcast both redraw all rows through notifyDataSetChanged. Each row reads
 * its track from the shared Playlist and its cache state from cacheService, falling back to NONE
 * while unbound. RowHolder turns a tap or a long press into the row's adapter position, passes it
 * to the screen's callbacks, and then appends the cache actions.
 */
package com.zalnevio.psms.medanmp3;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of an Audio screen's playlist: each shows its track, marks the current one and shows the
// track's state in the audio cache. A long press opens the row's context menu with the cache actions
// that fit that state; the screen handles them in onContextItemSelected (groups 11-19).
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The screen adds its own entries first; addCacheActions appends the cache actions after them
     * in the same menu.
     */
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Null whenever the service is unbound, disconnected or not yet connected, so every reader
     * must check it.
     */
    private AudioCacheService cacheService;
    /**
     * Set true only by a successful bindService; it also records that cacheReceiver is registered,
     * so detach undoes both together.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the cache service's ServiceBinder; if its weak reference is already
            // cleared, cacheService stays null and rows act as unbound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Rows bound before the connection showed NONE, so all of them are redrawn with the
            // real states.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // The rows follow the cache's state changes and a screen's index arriving
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    // The cache states are read from the cache service while the list is on screen
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // Guards against binding twice, since onAttachedToRecyclerView may call this directly
            // before a real window attach.
            if (!cacheBound) {
                cacheBound = context.bindService(new Intent(context, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
                IntentFilter filter = new IntentFilter("com.zalnevio.psms.medanmp3.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.zalnevio.psms.medanmp3.AudioCache.broadcast.LOADED");
                // A broadcast with no category or only the default category matches this filter.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                context.registerReceiver(cacheReceiver, filter);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Skipped when nothing is bound, so the second call from onDetachedFromRecyclerView
            // does nothing.
            if (cacheBound) {
                context.unbindService(cacheConnection);
                context.unregisterReceiver(cacheReceiver);
                cacheBound = false;
                // Cleared so rows bound while detached show NONE and long presses offer no cache
                // actions.
                cacheService = null;
            }
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener itemListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE keeps the marker's space, so title and description line up on every row.
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        CacheItem.CacheState state = (cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE);
        // The string array is indexed by the state's ordinal, so its entries must follow the
        // CacheState declaration order; the first state takes entry 0.
        holder.cacheState.setText(context.getResources().getStringArray(R.array.audio_cache_states)[state.ordinal()]);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // If the list is already on a window, its attach event has passed, so the handler runs
        // here to bind at once.
        if (ViewCompat.isAttachedToWindow(recyclerView))
            windowListener.onViewAttachedToWindow(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Run directly so the binding and receiver are released even when the RecyclerView itself
        // stays on screen.
        windowListener.onViewDetachedFromWindow(recyclerView);
    }

    // Adds the cache actions that fit the state of a cacheable track (a remote file, not a live stream)
    private void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // No actions when unbound or when there is no track at this position.
        if (cacheService == null || item == null || !item.isDownloadable() || item.trackType.isLiveStream())
            return;
        CacheItem cacheItem = cacheService.getItem(item.uri);
        // The group id names the action and the item id carries the row position, so the screen
        // can tell which track the chosen action applies to.
        switch (cacheItem.state) {
        case QUEUED:
            // the cache service starts it soon and can't cancel it yet
            break;
        case DOWNLOADING:
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            break;
        case PLAYING:
        case STREAMING:
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            break;
        case PAUSED:
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
            break;
        case STOPPED:
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
            break;
        // In the remaining states, a fully cached file can be played or deleted; otherwise it can
        // only be downloaded.
        default:
            if (cacheItem.complete) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            break;
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            cacheState = (TextView) row.findViewById(R.id.cache_status);
            nowPlaying = row.findViewById(R.id.now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position in the current data, not the position it
            // had when it was bound.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            menuCreator.onCreateItemContextMenu(menu, position);
            addCacheActions(menu, position);
        }
    }
}
