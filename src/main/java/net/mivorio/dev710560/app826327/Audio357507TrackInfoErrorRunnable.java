package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357507TrackInfoErrorRunnable implements Runnable
{

	Audio357507TrackInfoErrorRunnable(Audio357507 activity)
	{
		super();
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio357507 owner;
}
