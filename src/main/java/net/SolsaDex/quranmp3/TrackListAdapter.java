/*
 * Adapter over a Playlist. It inflates rows from the layout given to the constructor, wraps each
 * in a TrackRowHolder with the same two listeners, and binds it from the playlist's AudioItem.
 * Taps and long presses go from the holder straight to the listeners, so the adapter handles only
 * the data side.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists a playlist's tracks, one row each with the title and the description, the current
 * track marked. {@link EpisodeAdapter} fills the rows its own way.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackRowHolder> {

    public interface OnTrackClickListener extends TrackListCallbacks.OnTrackClickListener {
    }

    public interface OnTrackMenuListener extends TrackListCallbacks.OnTrackContextMenuListener {
    }

    private final LayoutInflater inflater;
    private final TrackListCallbacks.OnTrackClickListener clickListener;
    private final TrackListCallbacks.OnTrackContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports zero rows, so onBindViewHolder is never asked to read
     * it.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackListCallbacks.OnTrackClickListener clickListener,
            TrackListCallbacks.OnTrackContextMenuListener menuListener, Playlist playlist,
            int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the size and the current track can change with a new
        // playlist.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View row = inflater.inflate(rowLayoutRes, parent, false);
        return new TrackRowHolder(row, clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(TrackRowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the file name.
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.fileName;
        holder.bind(title, item.description, playlist.isCurrentIndex(position));
    }
}
