package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357658TrackInfoErrorRunnable implements Runnable
{
	Audio357658TrackInfoErrorRunnable(Audio357658 activity)
	{
		audio = activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio357658 audio;
}
