package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357559TrackInfoErrorRunnable implements Runnable {

    final Audio357559 owner;

    Audio357559TrackInfoErrorRunnable(final Audio357559 audio357559) {
        owner = audio357559;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
