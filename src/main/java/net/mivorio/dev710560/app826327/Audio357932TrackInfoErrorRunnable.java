package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357932TrackInfoErrorRunnable implements Runnable {
    final Audio357932 activity;

    Audio357932TrackInfoErrorRunnable(Audio357932 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
