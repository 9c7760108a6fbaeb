package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357536TrackInfoErrorRunnable implements Runnable {

    final Audio357536 activity;

    Audio357536TrackInfoErrorRunnable(Audio357536 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
