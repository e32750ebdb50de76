package net.SolsaDex.quranmp3;

/** Receives the metadata lookup result for a track, and remembers the message of certain errors. */
final class Audioplayer_1598452094_500afccce9$16 implements CacheInfoTask.Listener {
	final Audioplayer_1598452094_500afccce9 owner;
	final AudioItem item;

	Audioplayer_1598452094_500afccce9$16(final Audioplayer_1598452094_500afccce9 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata meta) {
		Audioplayer_1598452094_500afccce9.applyTrackMetadata(owner, item, meta);
	}

	@Override
	public final void onError(final String message, final int position) {
		// Only positions -3 and -1 keep their message in streamError; other errors are dropped.
		if (position == -3 || position == -1) {
			owner.streamError = message;
		}
	}
}
