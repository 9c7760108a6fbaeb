package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357989TrackInfoErrorRunnable implements Runnable {
	final Audio357989 owner;
	Audio357989TrackInfoErrorRunnable(Audio357989 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
	}
}
