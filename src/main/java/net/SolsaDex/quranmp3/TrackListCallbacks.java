/*
 * Two single-method listener interfaces. The index they receive is the row's adapter position,
 * which the adapters use directly as the playlist index.
 */
package net.SolsaDex.quranmp3;

import android.view.ContextMenu;

/**
 * The callbacks a track list gives its screen. The adapters' and the row holder's listener
 * interfaces extend these, so a screen implements each method once.
 */
public interface TrackListCallbacks {

    interface OnTrackClickListener {
        /** A row was tapped; index is its position in the playlist. */
        void onTrackSelected(int index);
    }

    interface OnTrackContextMenuListener {
        /** A row was long pressed; fills the context menu for the track at index. */
        void buildTrackMenu(ContextMenu menu, int index);
    }
}
