package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357530TrackInfoErrorRunnable implements Runnable {

    final Audio357530 outer;

    Audio357530TrackInfoErrorRunnable(Audio357530 audio357530) {
        this.outer = audio357530;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(
            this.outer,
            net.mivorio.dev710560.app826327.R.string.unable_to_get_track_info,
            1
        ).show();
    }
}
