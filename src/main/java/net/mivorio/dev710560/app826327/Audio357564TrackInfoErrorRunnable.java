package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357564TrackInfoErrorRunnable implements Runnable {

	final Audio357564 activity;
	
	Audio357564TrackInfoErrorRunnable(Audio357564 audio357564) {
		activity = audio357564;
	}

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
	}
}
