package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357638TrackInfoErrorRunnable implements Runnable {
    final Audio357638 activity;

    Audio357638TrackInfoErrorRunnable(Audio357638 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
