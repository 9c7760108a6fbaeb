package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357522TrackInfoErrorRunnable implements Runnable
{
    Audio357522TrackInfoErrorRunnable(final Audio357522 activity)
    {
		super();
		this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio357522 activity;
}
