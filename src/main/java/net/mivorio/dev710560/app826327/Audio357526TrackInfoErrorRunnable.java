package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357526TrackInfoErrorRunnable implements Runnable {
	final Audio357526 this_0;

	Audio357526TrackInfoErrorRunnable(Audio357526 activity) {
		this.this_0 = activity;
	}

	@Override
	public final void run() {
		this.this_0.removeDialog(3);
		Toast.makeText(this.this_0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
