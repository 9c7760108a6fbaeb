package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357555TrackInfoErrorRunnable implements Runnable {
	final Audio357555 activity;
	
	Audio357555TrackInfoErrorRunnable(Audio357555 activity) {
		super();
		this.activity = activity;
	}
	
	@Override public final void run() {
		// 3: progress dialog shown while fetching track info
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
