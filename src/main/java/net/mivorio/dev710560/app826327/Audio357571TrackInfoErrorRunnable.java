package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357571TrackInfoErrorRunnable implements
        Runnable {
    final Audio357571 owner;

    Audio357571TrackInfoErrorRunnable(Audio357571 activity) {
        super();
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
