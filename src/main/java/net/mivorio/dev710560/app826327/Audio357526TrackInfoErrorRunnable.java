package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357526TrackInfoErrorRunnable implements Runnable {
	final Audio357526 activity;

	Audio357526TrackInfoErrorRunnable(Audio357526 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
