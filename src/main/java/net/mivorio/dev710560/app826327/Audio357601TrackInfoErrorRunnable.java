package net.mivorio.dev710560.app826327;

import android.widget.Toast;

/** Closes the progress dialog and tells the user the track info could not be retrieved. */
final class Audio357601TrackInfoErrorRunnable implements Runnable {

	final Audio357601 outer;
	
	Audio357601TrackInfoErrorRunnable(Audio357601 outer) {
    	super();
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
