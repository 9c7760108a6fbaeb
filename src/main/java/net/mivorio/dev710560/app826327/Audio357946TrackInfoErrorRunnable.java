package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357946TrackInfoErrorRunnable
	implements Runnable
{
	final Audio357946 owner;

	Audio357946TrackInfoErrorRunnable(Audio357946 audio357946)
	{
		owner = audio357946;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
