package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357517TrackInfoErrorRunnable implements Runnable {
    final Audio357517 owner;

    Audio357517TrackInfoErrorRunnable(Audio357517 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
