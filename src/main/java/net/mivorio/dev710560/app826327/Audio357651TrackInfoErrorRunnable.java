package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357651TrackInfoErrorRunnable
	implements Runnable
{
	private final Audio357651 activity;

	Audio357651TrackInfoErrorRunnable(Audio357651 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
