package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357511TrackInfoErrorRunnable implements Runnable {

    final Audio357511 owner;

    Audio357511TrackInfoErrorRunnable(Audio357511 audiolist) {
        owner = audiolist;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
