package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357964TrackInfoErrorRunnable implements Runnable {
	final Audio357964 outer;

	Audio357964TrackInfoErrorRunnable(final Audio357964 outer_) {
		outer = outer_;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
