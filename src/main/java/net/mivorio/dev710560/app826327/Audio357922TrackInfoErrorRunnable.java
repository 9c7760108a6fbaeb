package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357922TrackInfoErrorRunnable implements Runnable {
    final Audio357922 owner;

    Audio357922TrackInfoErrorRunnable(final Audio357922 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
