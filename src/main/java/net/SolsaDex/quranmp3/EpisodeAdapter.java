/*
 * Binds each podcast row from the shared Playlist. onBindViewHolder reads the AudioItem at the
 * row's position and joins the non-empty parts of its text with line breaks through appendLine.
 * While a cache source is set, it also asks the source for the status and kept position of the
 * item's URL. Replacing the source through setCacheSource rebinds every row.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Lists a podcast's episodes: the title, then the publish date, the description and the
 * episode's cache status (with the position to resume at) in the row's text. The current
 * episode is marked.
 */
public class EpisodeAdapter extends TrackListAdapter {

    public interface OnItemClickListener extends TrackListCallbacks.OnTrackClickListener {
    }

    public interface OnItemContextMenuListener extends TrackListCallbacks.OnTrackContextMenuListener {
    }

    private final Context context;
    /**
     * Not final, because setCacheSource may replace it or clear it with null.
     */
    private AudioCacheSource cacheSource;

    public EpisodeAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist,
            AudioCacheSource cacheSource) {
        super(context, clickListener, menuListener, playlist, R.layout.podcast_list_row);
        this.context = context;
        this.cacheSource = cacheSource;
    }

    /** Null stops the rows from showing cache status. */
    public void setCacheSource(AudioCacheSource cacheSource) {
        this.cacheSource = cacheSource;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TrackRowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        StringBuilder text = new StringBuilder();
        if (item.publishDate != null && item.publishDate.length() > 0) {
            // Shown as in the episode screen: relative to now, or as given when unreadable.
            Date date = DateParser.parse(item.publishDate);
            // MINUTE_IN_MILLIS keeps the relative text at minutes or coarser, never seconds, and
            // the flags abbreviate month names and relative words.
            text.append((date != null) ?
                    DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH) :
                    item.publishDate);
        }
        appendLine(text, item.description);
        if (cacheSource != null && item.uri != null) {
            CacheItem.CacheStatus status = cacheSource.getStatus(item.uri);
            String statusText = (status != null) ? status.getDisplayText(context) : null;
            int progress = cacheSource.getProgress(item.uri);
            // A kept position is joined to the status text with a space. For example, status text
            // S with progress 90000 ms gives S, a space, then formatMillis(90000). A status with
            // no text, such as NONE, leaves only the time.
            if (progress > 0) {
                statusText = ((statusText != null && statusText.length() > 0) ?
                        statusText + " " : "") + TimeFormatter.formatMillis(progress);
            }
            appendLine(text, statusText);
        }
        holder.bind(item.title, text, playlist.isCurrentIndex(position));
    }

    private static void appendLine(StringBuilder text, String line) {
        // Null or empty parts are skipped, and a newline is added only between two parts, so the
        // row text never starts or ends with a blank line.
        if (line != null && line.length() > 0) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }
}
