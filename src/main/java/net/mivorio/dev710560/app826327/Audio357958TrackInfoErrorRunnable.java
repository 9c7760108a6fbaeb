package net.mivorio.dev710560.app826327;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched.
final class Audio357958TrackInfoErrorRunnable implements Runnable {
	final Audio357958 activity;

	Audio357958TrackInfoErrorRunnable(Audio357958 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
