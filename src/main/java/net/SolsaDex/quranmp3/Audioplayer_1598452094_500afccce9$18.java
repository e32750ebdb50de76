package net.SolsaDex.quranmp3;

/** Shows the track with only the title and file name of the item. */
final class Audioplayer_1598452094_500afccce9$18 implements Runnable {
	final Audioplayer_1598452094_500afccce9 owner;
	final AudioItem item;

	Audioplayer_1598452094_500afccce9$18(final Audioplayer_1598452094_500afccce9 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1598452094_500afccce9.dismissLoadingState(owner);
		// Ends in the same state as the track info callback with a null track, but here playback
		// is stopped before the fields change.
		Audioplayer_1598452094_500afccce9.stopPlayback(owner);
		owner.trackTitle = item.title;
		owner.reciterName = "";
		owner.album = "";
		owner.sourceUrl = "";
		owner.extra = "";
		owner.fileName = item.fileName;
		Audioplayer_1598452094_500afccce9.refreshDisplay(owner);
		owner.ready = true;
		owner.showDialog(2);
	}
}
