package net.SolsaDex.quranmp3;

import android.widget.Toast;

/** Closes the progress dialog and tells the user the track info could not be fetched. */
final class Audioplayer_1598452094_500afccce9$19 implements Runnable {
	final Audioplayer_1598452094_500afccce9 owner;

	Audioplayer_1598452094_500afccce9$19(final Audioplayer_1598452094_500afccce9 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed; the track fields and the ready flag keep their values.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
