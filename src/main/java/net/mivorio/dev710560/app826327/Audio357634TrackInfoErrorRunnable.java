package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357634TrackInfoErrorRunnable implements Runnable {
	final Audio357634 activity;

	Audio357634TrackInfoErrorRunnable(Audio357634 audioActivity) {
		activity = audioActivity;
	}

	@Override
	public final void run() {
		// dialog 3 is the wait dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
