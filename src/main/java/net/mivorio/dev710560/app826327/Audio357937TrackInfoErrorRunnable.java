package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357937TrackInfoErrorRunnable implements Runnable {
	final Audio357937 activity;

	Audio357937TrackInfoErrorRunnable(Audio357937 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
