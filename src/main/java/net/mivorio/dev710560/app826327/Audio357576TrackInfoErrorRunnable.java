package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357576TrackInfoErrorRunnable implements Runnable {

    Audio357576TrackInfoErrorRunnable(Audio357576 audio357576) {
        super();
        owner = audio357576;
    }

    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio357576 owner;
}
