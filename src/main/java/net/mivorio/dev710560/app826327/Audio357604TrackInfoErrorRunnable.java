package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357604TrackInfoErrorRunnable implements Runnable {
	final Audio357604 outer;

	Audio357604TrackInfoErrorRunnable(Audio357604 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
