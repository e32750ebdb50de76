/*
 * Holds the views of one inflated row and acts as its own click and context-menu listener. Both
 * events read the holder's current adapter position and forward it to the listeners the adapter
 * passed in. bind is the only way text reaches the row.
 */
package net.SolsaDex.quranmp3;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of a track list: the title and a line of text. A tap selects the track, a long press
 * opens its context menu; both report the row's position.
 */
public class TrackRowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    public interface OnTrackClickListener extends TrackListCallbacks.OnTrackClickListener {
    }

    public interface OnTrackMenuListener extends TrackListCallbacks.OnTrackContextMenuListener {
    }

    private final TextView titleView;
    private final TextView textView;
    private final TrackListCallbacks.OnTrackClickListener clickListener;
    private final TrackListCallbacks.OnTrackContextMenuListener menuListener;

    public TrackRowHolder(View itemView, TrackListCallbacks.OnTrackClickListener clickListener,
            TrackListCallbacks.OnTrackContextMenuListener menuListener) {
        super(itemView);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        View title = itemView.findViewById(R.id.track_title);
        // Row layouts may name the title view track_title or title_text. track_title is tried
        // first, and one of the two must exist for bind to work.
        titleView = (TextView) (title != null ? title : itemView.findViewById(R.id.title_text));
        textView = (TextView) itemView.findViewById(R.id.track_text);
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);
    }

    /** Shows a track; the current track is activated and its title bold. */
    void bind(CharSequence title, CharSequence text, boolean current) {
        titleView.setText(title);
        // Set both ways because holders are reused: without NORMAL, a recycled row would stay bold
        // after showing the current track.
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        textView.setText(text);
        // Hides the second line for null or empty text, so the row shrinks to its title.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        itemView.setActivated(current);
    }

    @Override
    public void onClick(View view) {
        // NO_POSITION is returned while the row is being removed, or after the data changed but
        // before layout runs; the tap is dropped then.
        int position = getAdapterPosition();
        if (clickListener != null && position != RecyclerView.NO_POSITION) {
            clickListener.onTrackSelected(position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        int position = getAdapterPosition();
        if (menuListener != null && position != RecyclerView.NO_POSITION) {
            menuListener.buildTrackMenu(menu, position);
        }
    }
}
