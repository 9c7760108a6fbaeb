package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357941TrackInfoErrorRunnable implements Runnable {
    final Audio357941 owner;

    Audio357941TrackInfoErrorRunnable(Audio357941 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
