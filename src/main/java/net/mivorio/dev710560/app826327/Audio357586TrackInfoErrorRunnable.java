package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357586TrackInfoErrorRunnable
    implements Runnable
{

    final Audio357586 activity;

    Audio357586TrackInfoErrorRunnable(Audio357586 audio357586)
    {
        activity = audio357586;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
