package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357968TrackInfoErrorRunnable implements Runnable {
	final Audio357968 audio;

	 Audio357968TrackInfoErrorRunnable(Audio357968 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
