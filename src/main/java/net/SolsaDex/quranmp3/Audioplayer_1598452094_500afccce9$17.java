package net.SolsaDex.quranmp3;

/** Fills in the track details from the fetched info and shows dialog 2. */
final class Audioplayer_1598452094_500afccce9$17 implements TrackInfoTask.Callback {
	final Audioplayer_1598452094_500afccce9 owner;
	final AudioItem item;

	Audioplayer_1598452094_500afccce9$17(final Audioplayer_1598452094_500afccce9 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata track) {
		owner.removeDialog(3);
		Audioplayer_1598452094_500afccce9.dismissLoadingState(owner);
		owner.trackTitle = item.title;
		// A null track blanks these fields, so details of an earlier track are not shown with this
		// title.
		if (track != null) {
			owner.reciterName = track.reciterName;
			owner.album = track.album;
			owner.sourceUrl = track.sourceUrl;
		} else {
			owner.reciterName = "";
			owner.album = "";
			owner.sourceUrl = "";
		}
		owner.extra = "";
		owner.fileName = item.fileName;
		Audioplayer_1598452094_500afccce9.refreshDisplay(owner);
		// ready is set only after the display is refreshed, and playback is stopped before dialog
		// 2 opens.
		owner.ready = true;
		Audioplayer_1598452094_500afccce9.stopPlayback(owner);
		owner.showDialog(2);
	}
}
